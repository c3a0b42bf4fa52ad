/*
 * Follows health-package orders from the home screen's category grid through the package tabs, the
 * package details and the provider addresses to the order details and the order status. It also
 * covers a package opened by id from a notification, a recycled list row, a default address in
 * another city, and booking with no address kept. The static helpers sign in through shared
 * preferences, create addresses through the server, open screens after checking their intent's
 * target, and read or click views in either an Activity or a row View. click and open both wait
 * for server tasks, so each assertion reads a settled screen. setUp resets the static GlobalData
 * lists before every test.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.lantenor.beans.BeanGsonPackages;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanTest;
import com.lantenor.utils.GlobalData;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedList;

/** Health packages (tabs, details, by id) ordered from the home screen to the order status. */
@RunWith(RobolectricTestRunner.class)
public class PackageOrderTest {
    /**
     * The rupee sign, as the screens print prices.
     */
    static final String RS = "\u20B9";

    @Before
    public void setUp() {
        TestServer.start();
        // GlobalData's lists are static, so each test starts with an empty test list and an empty
        // activity list.
        GlobalData.listTest = new LinkedList<BeanTest>();
        GlobalData.activitiesList.clear();
    }

    /** The seeded user signed in, in city 1 (Pune) or 2 (Mumbai). */
    static void signedIn(String cityId) {
        // Any city id other than "1" gets the Mumbai coordinates.
        boolean pune = cityId.equals("1");
        // Keys and values alternate, so the loop steps by two.
        String[] prefs = {"SHARE_USER_ID", "1", "SHARE_USER_LEVEL", "2", "SHARE_CITY_ID", cityId,
                "SHARE_LATITUTE", pune ? "18.5204" : "19.0760", "SHARE_LONGITUTE", pune ? "73.8567" : "72.8777"};
        for (int i = 0; i < prefs.length; i += 2) {
            CommonUtil.setSharePreferenceString(RuntimeEnvironment.getApplication(), prefs[i], prefs[i + 1]);
        }
    }

    /** A new default address of the seeded user, through the server; its id. */
    static String newDefaultAddress(String name, String cityId, String lat, String lng) throws Exception {
        // isdefault "1" makes the new address the user's default.
        JSONObject j = new JSONObject().put("id_user", "1").put("name", name).put("house_number", "7").put("building", "Lotus")
                .put("address", name + " Road").put("latitude", lat).put("longitude", lng).put("location_id", cityId).put("isdefault", "1");
        // The server's reply carries the new address's id, which is returned.
        return new JSONObject(WebCommunicator.setHttpPOSTCall("http://app.example:1000/Services1/index.php/setNewAddress",
                "json", j.toString())).getString("id");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Fails at once if the intent targets a different screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestServer.waitForTasks();
        return activity;
    }

    /** The home screen (fetching the default address), a tap on the category titled so: the intent it starts. */
    static Intent tapCategory(String title) {
        HomePageActivity home = open(HomePageActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomePageActivity.class));
        AdapterView<?> grid = home.findViewById(R.id.cgvCategory);
        // The loop has no end condition; it returns only when a row's title matches.
        for (int i = 0; ; i++) {
            if (text(row(grid, i), R.id.tvTitle).equals(title)) {
                // The row view, its position and the position as its id are passed, as a real tap
                // would pass them.
                grid.performItemClick(row(grid, i), i, i);
                return shadowOf(home).getNextStartedActivity();
            }
        }
    }

    /**
     * Builds a fresh view for the position with no recycled view, so rows can be read without
     * laying out the list.
     */
    static View row(AdapterView<?> grid, int position) {
        return grid.getAdapter().getView(position, null, (ViewGroup) grid);
    }

    static View view(Object in, int id) {
        return in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
    }

    static TextView find(Object in, int id) {
        return (TextView) view(in, id);
    }

    static String text(Object in, int id) {
        return find(in, id).getText().toString();
    }

    /**
     * Waiting after the click lets any server call it started finish before the caller asserts.
     */
    static void click(Object in, int id) {
        view(in, id).performClick();
        TestServer.waitForTasks();
    }

    static String snackbar(Activity activity) {
        TextView bar = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is shown; placeOrder uses it as a failure message.
        return bar == null ? null : bar.getText().toString();
    }

    static String items(ShowOrderDetailsActivity order) {
        LinearLayout list = order.findViewById(R.id.llOrderItems);
        // Gives the item count, then the first item's name and price: for example "1 Cardiac Risk
        // Profile ₹ 1799".
        return list.getChildCount() + " " + text(list.getChildAt(0), R.id.tvItemName) + " " + text(list.getChildAt(0), R.id.tvItemPrice);
    }

    /** Patient and slot, the age forgotten first (refused); the order placed, its status shown. */
    static void placeOrder(ShowOrderDetailsActivity order) {
        // The age is left empty on purpose, so the first attempt must be refused.
        find(order, R.id.etPatientName).setText("Asha Kulkarni");
        find(order, R.id.tvOrderDate).setText("28 Dec,2099");
        find(order, R.id.tvOrderTime).setText("09:30");
        click(order, R.id.btPlaceOrder);
        assertEquals(order.getString(R.string.error_field_required), find(order, R.id.etPatientAge).getError().toString());
        assertNull(shadowOf(order).getNextStartedActivity());
        find(order, R.id.etPatientAge).setText("41");
        click(order, R.id.btPlaceOrder);
        Intent next = shadowOf(order).getNextStartedActivity();
        // The snackbar text is the failure message, so a refused order shows why.
        assertNotNull(snackbar(order), next);
        OrderStatusActivity status = open(OrderStatusActivity.class, next);
        assertEquals("Placed", text(status, R.id.tvCurrentStatus));
        assertEquals("28 Dec,2099 09:30", text(status, R.id.tvDate));
    }

    private static AdapterView<?> tab(PackagesActivity activity, String name) {
        // Fragments whose view is not yet created are skipped; each page's arguments carry the
        // package section it shows.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            Object section = f.getArguments().getSerializable("BUNDLE_PACKAGE_DETAILS");
            if (((BeanGsonPackages.JsonArrayEntity) section).getName().equals(name) && f.getView() != null) {
                return f.getView().findViewById(R.id.cgvPackage);
            }
        }
        throw new AssertionError("no page " + name);
    }

    @Test
    public void packageOrderRunsFromHomeThroughTabsAndDetailsToOrderStatus() throws Exception {
        signedIn("1");
        // The id is kept to check that the booking carries this address.
        String addressId = newDefaultAddress("Aundh home", "1", "18.5600", "73.8080");
        PackagesActivity packages = open(PackagesActivity.class, tapCategory("Health Packages"));
        // The tab views sit in the first child of the tabs layout; there must be three.
        ViewGroup strip = (ViewGroup) ((ViewGroup) packages.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        assertEquals("Heart and Diabetes", ((TextView) strip.getChildAt(1)).getText().toString());
        strip.getChildAt(1).performClick();
        TestServer.waitForTasks();
        // Clicking the second tab moves the pager to page 1.
        assertEquals(1, ((ViewPager) packages.findViewById(R.id.container)).getCurrentItem());
        AdapterView<?> list = tab(packages, "Heart and Diabetes");
        View cardiac = row(list, 0);
        assertEquals("Cardiac Risk Profile", text(cardiac, R.id.tvPackageName));
        assertEquals("Aundh Diagnostics Centre", text(cardiac, R.id.tvProvider));
        // Joins the discounted price, the old price and the discount, each shown in its own view.
        assertEquals(RS + "1799 " + RS + "1999 Discount : 10%", text(cardiac, R.id.tvPrice) + " "
                + text(cardiac, R.id.tvCurrentPrice) + " " + text(cardiac, R.id.tvDiscount));

        click(cardiac, R.id.btBook);
        PackageDetailsActivity details = open(PackageDetailsActivity.class, shadowOf(packages).getNextStartedActivity());
        assertEquals("Lipid profile, hs-CRP, homocysteine and ECG", text(details, R.id.tvDetails));
        AdapterView<?> addresses = details.findViewById(R.id.cgvAddress);
        assertEquals("0 km", text(row(addresses, 0), R.id.tvDistance));
        View hadapsar = row(addresses, 1);
        assertEquals("Magarpatta Road, Hadapsar, Pune 411028 14 km", text(hadapsar, R.id.tvAddress) + " " + text(hadapsar, R.id.tvDistance));
        click(hadapsar, R.id.btBook);
        ShowOrderDetailsActivity order = open(ShowOrderDetailsActivity.class, shadowOf(details).getNextStartedActivity());
        BeanOrderDetails sent = (BeanOrderDetails) order.getIntent().getSerializableExtra("BUNDLE_ORDER_DETAILS");
        // The booking must carry provider address 105, the one chosen, and the new default
        // address.
        assertEquals("105 " + addressId, sent.getProviderBean().getProvider_address_id() + " " + sent.getUserAddressBean().getId());
        assertEquals("1 Cardiac Risk Profile " + RS + " 1799", items(order));
        placeOrder(order);
    }

    @Test
    public void packageByIdFromANotificationIsShownAndOrderedAndAnUnknownIdGetsTheServersMessage() throws Exception {
        signedIn("1");
        CommonUtil.setSharePreferenceString(RuntimeEnvironment.getApplication(), "SHARE_CATEGORY_ID", "2");
        newDefaultAddress("Camp flat", "1", "18.5158", "73.8791");
        // A P_NOTF notification with an id makes the home screen start the package notification
        // details for that package.
        Intent home = new Intent(RuntimeEnvironment.getApplication(), HomePageActivity.class)
                .putExtra("GCM_NOTIFICATION", "{\"order_id\":\"205\",\"type\":\"P_NOTF\"}");
        HomePageActivity notified = open(HomePageActivity.class, home);
        PackageNotificationDetailsActivity details = open(PackageNotificationDetailsActivity.class,
                shadowOf(notified).getNextStartedActivity());
        assertEquals("Diabetes Care Package " + RS + "1299", text(details, R.id.tvPackageName) + " " + text(details, R.id.tvPrice));
        View camp = row((AdapterView<?>) details.findViewById(R.id.cgvAddress), 0);
        assertEquals("Camp Clinical Laboratory 2 km", text(camp, R.id.tvProviderName) + " " + text(camp, R.id.tvDistance));
        click(camp, R.id.btBook);
        ShowOrderDetailsActivity order = open(ShowOrderDetailsActivity.class, shadowOf(details).getNextStartedActivity());
        assertEquals("1 Diabetes Care Package " + RS + " 1299", items(order));
        placeOrder(order);

        // The extras name a package id the server does not know.
        Intent unknown = new Intent(details, PackageNotificationDetailsActivity.class)
                .putExtra("BUNDLE_PACKAGE_NOTIFICATION", true).putExtra("BUNDLE_PACKAGE_ID", "999");
        PackageNotificationDetailsActivity none = open(PackageNotificationDetailsActivity.class, unknown);
        assertEquals("", text(none, R.id.tvPackageName));
        // No address adapter is set, and the toast carries the unknown id.
        assertNull(((AdapterView<?>) none.findViewById(R.id.cgvAddress)).getAdapter());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("999"));
    }

    @Test
    public void aRecycledRowShowsItsDiscountAndATextDiscountStillBooksAtTheOfferPrice() throws Exception {
        signedIn("1");
        newDefaultAddress("Camp flat", "1", "18.5158", "73.8791");
        // The default address is stored locally before the packages screen opens.
        GlobalData.setAddressToDb(RuntimeEnvironment.getApplication());
        PackagesActivity packages = open(PackagesActivity.class, new Intent(RuntimeEnvironment.getApplication(), PackagesActivity.class));
        AdapterView<?> list = tab(packages, "Full Body");
        View plain = row(list, 2);
        // Row 2 has no discount, so its discount view is GONE.
        assertEquals("Advanced Full Body Checkup " + View.GONE, text(plain, R.id.tvPackageName) + " " + view(plain, R.id.tvDiscount).getVisibility());
        for (int i = 0; i < 2; i++) { // a discount, then a member discount, drawn into the row without one
            // Rows 0 and 1 are drawn into row 2's recycled view; the adapter must make both the
            // discount and the current price visible again.
            View reused = list.getAdapter().getView(i, plain, (ViewGroup) list);
            assertEquals(View.VISIBLE + " " + View.VISIBLE, view(reused, R.id.tvDiscount).getVisibility() + " " + view(reused, R.id.tvCurrentPrice).getVisibility());
        }

        click(row(list, 0), R.id.btBook);
        Intent toDetails = shadowOf(packages).getNextStartedActivity();
        ((BeanGsonPackages.JsonArrayEntity.PackageArrayEntity) toDetails.getSerializableExtra("BUNDLE_PACKAGE_DETAILS")).setDiscount("20%");
        PackageDetailsActivity details = open(PackageDetailsActivity.class, toDetails);
        click(row((AdapterView<?>) details.findViewById(R.id.cgvAddress), 0), R.id.btBook);
        BeanOrderDetails sent = (BeanOrderDetails) shadowOf(details).getNextStartedActivity().getSerializableExtra("BUNDLE_ORDER_DETAILS");
        assertEquals("Basic Full Body Checkup 1199", sent.getListTest().get(0).getTestName() + " " + sent.getListTest().get(0).getNewTestPrice());
    }

    @Test
    public void aDefaultAddressInAnotherCityIsChangedAndTheBookingGoesOn() throws Exception {
        // The default address is saved in Mumbai; then the user switches to Pune before booking.
        signedIn("2");
        newDefaultAddress("Bandra flat", "2", "19.0596", "72.8295");
        GlobalData.setAddressToDb(RuntimeEnvironment.getApplication());
        TestServer.waitForTasks();
        signedIn("1");
        PackagesActivity packages = open(PackagesActivity.class, new Intent(RuntimeEnvironment.getApplication(), PackagesActivity.class));
        click(row(tab(packages, "Full Body"), 0), R.id.btBook);
        PackageDetailsActivity details = open(PackageDetailsActivity.class, shadowOf(packages).getNextStartedActivity());
        click(row((AdapterView<?>) details.findViewById(R.id.cgvAddress), 0), R.id.btBook);
        // The Mumbai default does not fit a Pune booking, so the details screen starts address
        // selection instead of the order.
        Intent choose = shadowOf(details).getNextStartedActivity();

        // A Pune default is created before the selection screen opens and loads the address list.
        String aundh = newDefaultAddress("Aundh home", "1", "18.5600", "73.8080");
        SelectAddressActivity select = open(SelectAddressActivity.class, choose);
        click(select, R.id.btAddNewAddress);
        // RESULT_OK with no data, as if the new-address screen had saved one.
        shadowOf(select).receiveResult(shadowOf(select).getNextStartedActivity(), Activity.RESULT_OK, null);
        TestServer.waitForTasks();
        click(select, R.id.btContinue);
        // The selection screen's result code is handed back to the details screen under the intent
        // it started, after which it starts the order with the Pune address.
        shadowOf(details).receiveResult(choose, shadowOf(select).getResultCode(), null);
        Intent next = shadowOf(details).getNextStartedActivity();
        assertEquals(ShowOrderDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(aundh, ((BeanOrderDetails) next.getSerializableExtra("BUNDLE_ORDER_DETAILS")).getUserAddressBean().getId());
    }

    @Test
    public void bookingWithNoAddressKeptAsksForOneFirst() {
        // Mumbai with no address kept: booking opens a dialog, and its positive button must start
        // LatLngMapServiceActivity.
        signedIn("2");
        PackagesActivity packages = open(PackagesActivity.class, new Intent(RuntimeEnvironment.getApplication(), PackagesActivity.class));
        View bandra = row(tab(packages, "Full Body"), 0);
        click(bandra, R.id.btBook);
        PackageDetailsActivity details = open(PackageDetailsActivity.class, shadowOf(packages).getNextStartedActivity());
        click(row((AdapterView<?>) details.findViewById(R.id.cgvAddress), 0), R.id.btBook);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitForTasks();
        assertEquals(LatLngMapServiceActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }
}
