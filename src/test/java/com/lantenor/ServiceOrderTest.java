/*
 * Drives the service ordering screens with helpers shared from PackageOrderTest. A category tap
 * opens a list screen, a selection goes on to SelectAddressActivity, then to
 * ShowOrderDetailsActivity, and placeOrder finishes the order. GlobalData.listTest holds the
 * selected items and GlobalData.activitiesList the opened screens; both are static and are reset
 * in setUp so nothing carries over between tests. items() turns the BeanOrderDetails extra passed
 * between screens into one string, so the selection and the chosen address are checked in a single
 * assertion.
 */
package com.lantenor;

import static com.lantenor.PackageOrderTest.click;
import static com.lantenor.PackageOrderTest.find;
import static com.lantenor.PackageOrderTest.newDefaultAddress;
import static com.lantenor.PackageOrderTest.open;
import static com.lantenor.PackageOrderTest.placeOrder;
import static com.lantenor.PackageOrderTest.row;
import static com.lantenor.PackageOrderTest.signedIn;
import static com.lantenor.PackageOrderTest.snackbar;
import static com.lantenor.PackageOrderTest.tapCategory;
import static com.lantenor.PackageOrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.jalribex.lib_project.CommonUtil;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.utils.GlobalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.LinkedList;

/** Home care, emergency services and doctors, and the selected list: through the address screen to the order status. */
@RunWith(RobolectricTestRunner.class)
public class ServiceOrderTest {

    @Before
    public void setUp() {
        TestServer.start();
        GlobalData.listTest = new LinkedList<BeanTest>();
        GlobalData.activitiesList.clear();
    }

    /** "id name, ..." of an intent's order, " at " its address id. */
    private static String items(Intent intent) {
        // The order travels between screens as a serializable extra under this key.
        BeanOrderDetails order = (BeanOrderDetails) intent.getSerializableExtra("BUNDLE_ORDER_DETAILS");
        StringBuilder sb = new StringBuilder();
        for (BeanTest t : order.getListTest()) {
            // The separator goes in only once something is written, so a single item has none.
            sb.append(sb.length() > 0 ? ", " : "").append(t.getId()).append(' ').append(t.getTestName());
        }
        // For item 302 named Female and address id X this gives "302 Female at X"; an order
        // without an address yields just the items.
        return sb + (order.getUserAddressBean() == null ? "" : " at " + order.getUserAddressBean().getId());
    }

    private static void search(SearchOtherServicesActivity screen, String key) {
        find(screen, R.id.etSearch).setText(key);
        click(screen, R.id.btSearch);
    }

    @Test
    public void homeCareOrderKeepsItsItemAndGoesOnWithTheChosenAddressToOrderStatus() throws Exception {
        signedIn("2");
        // Of the two addresses added, Andheri ends up as the default, the only row the address
        // screen first shows.
        String bandra = newDefaultAddress("Bandra flat", "2", "19.0596", "72.8295");
        String andheri = newDefaultAddress("Andheri office", "2", "19.1136", "72.8697");
        HomeCareActivity homeCare = open(HomeCareActivity.class, tapCategory("Home Care"));
        AdapterView<?> grid = homeCare.findViewById(R.id.cgvCategory);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Female Attendant", text(row(grid, 1), R.id.tvTitle));
        // Tapping position 1 orders that item alone, which goes straight to the address screen as
        // item 302.
        grid.performItemClick(row(grid, 1), 1, 1);
        Intent toAddress = shadowOf(homeCare).getNextStartedActivity();
        assertEquals("302 Female", items(toAddress));

        // the kept default only; adding one fetches all, another is chosen
        SelectAddressActivity address = open(SelectAddressActivity.class, toAddress);
        AdapterView<?> addresses = address.findViewById(R.id.gridViewAddress);
        assertEquals(1, addresses.getAdapter().getCount());
        assertEquals(andheri, ((BeanUserAddress.JsonArrayEntity) addresses.getAdapter().getItem(0)).getId());
        click(address, R.id.btAddNewAddress);
        // Returning RESULT_OK from the add-address screen makes the address screen fetch the full
        // list; waitForTasks waits for that request.
        shadowOf(address).receiveResult(shadowOf(address).getNextStartedActivity(), Activity.RESULT_OK, null);
        TestServer.waitForTasks();
        // Finds the Bandra row by id rather than position, then checks and clicks its radio button
        // as a tap would.
        for (int i = 0; i < addresses.getAdapter().getCount(); i++) {
            if (((BeanUserAddress.JsonArrayEntity) addresses.getAdapter().getItem(i)).getId().equals(bandra)) {
                RadioButton pick = row(addresses, i).findViewById(R.id.rbtAddress);
                pick.setChecked(true);
                pick.performClick();
                TestServer.waitForTasks();
            }
        }
        click(address, R.id.btContinue);
        ShowOrderDetailsActivity details = open(ShowOrderDetailsActivity.class, shadowOf(address).getNextStartedActivity());
        assertEquals("Bandra flat, 7, Lotus, Bandra flat Road", text(details, R.id.tvDeliveryAddress));
        assertEquals("302 Female at " + bandra, items(details.getIntent()));
        // 950 is the price of that single item.
        assertEquals(details.getString(R.string.text_rupee) + " 950", text(details, R.id.tvTotalAmount));
        placeOrder(details);
    }

    @Test
    public void emergencyBookingOfTwoServicesRunsFromHomeToOrderStatus() throws Exception {
        signedIn("1");
        String home = newDefaultAddress("Shivaji Nagar home", "1", "18.5308", "73.8475");
        SearchOtherServicesActivity search = open(SearchOtherServicesActivity.class, tapCategory("Emergency Services"));
        AdapterView<?> list = search.findViewById(R.id.cgvTest);
        assertEquals(4, list.getAdapter().getCount());
        // Continuing with nothing ticked only shows a snackbar and opens no screen.
        click(search, R.id.btContinue);
        assertEquals(search.getString(R.string.error_select_atleast_one), snackbar(search));
        assertNull(shadowOf(search).getNextStartedActivity());

        // The key narrows the four services to the two ambulances, which are both ticked.
        search(search, "Ambulance");
        assertEquals(2, list.getAdapter().getCount());
        ((CheckBox) row(list, 0).findViewById(R.id.cbTest)).setChecked(true);
        ((CheckBox) row(list, 1).findViewById(R.id.cbTest)).setChecked(true);
        click(search, R.id.btContinue);
        Intent toAddress = shadowOf(search).getNextStartedActivity();

        SelectAddressActivity address = open(SelectAddressActivity.class, toAddress);
        // Continuing without choosing keeps the default address, so the order carries the Shivaji
        // Nagar id.
        click(address, R.id.btContinue);
        ShowOrderDetailsActivity details = open(ShowOrderDetailsActivity.class, shadowOf(address).getNextStartedActivity());
        assertEquals("401 Basic Ambulance, 402 Cardiac Ambulance at " + home, items(details.getIntent()));
        // 4700 is the sum of the two ambulance prices.
        assertEquals(details.getString(R.string.text_rupee) + " 4700", text(details, R.id.tvTotalAmount));
        placeOrder(details);
    }

    @Test
    public void doctorsAreListedAndAKeyNothingMatchesEmptiesTheList() {
        signedIn("1");
        SearchOtherServicesActivity search = open(SearchOtherServicesActivity.class, tapCategory("Find a Doctor"));
        AdapterView<?> list = search.findViewById(R.id.cgvTest);
        // Title and row count are joined into one string: the speciality search lists five
        // doctors.
        assertEquals("Search Speciality 5", ((Toolbar) search.findViewById(R.id.toolbar)).getTitle() + " " + list.getAdapter().getCount());
        search(search, "xyz");
        // Laying the list out again after the search checks it copes with the empty result.
        list.requestLayout(); // laid out again without failing
        TestServer.waitForTasks();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void aPackageKeyNothingMatchesEmptiesTheListAndSaysSo() {
        signedIn("1");
        // The category comes from this preference, not from the intent; with "3" the screen lists
        // five packages.
        CommonUtil.setSharePreferenceString(RuntimeEnvironment.getApplication(), "SHARE_CATEGORY_ID", "3");
        SearchOtherServicesActivity search = open(SearchOtherServicesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchOtherServicesActivity.class));
        AdapterView<?> list = search.findViewById(R.id.cgvTest);
        assertEquals(5, list.getCount());
        search(search, "xyz");
        // Typing again filters the list at once without a new search; the snackbar still names the
        // searched key "xyz".
        find(search, R.id.etSearch).setText("xy"); // typing after it filters the list again
        assertEquals(0, list.getCount());
        assertEquals("No package matches \"xyz\"", snackbar(search));
    }

    @Test
    public void selectedListShowsRemovesAddsAndChecksOutUnderItsCategory() {
        // Ids and names alternate, so the loop steps by two.
        String[] names = {"501", "General Physician", "502", "Paediatrician", "503", "Cardiologist", "504", "Dermatologist"};
        for (int i = 0; i < names.length; i += 2) {
            BeanTest test = new BeanTest();
            test.setId(names[i]);
            test.setTestName(names[i + 1]);
            GlobalData.listTest.add(test);
        }
        // Dermatologist (504) is taken out here and put back later as if the search screen had
        // added it.
        BeanTest added = GlobalData.listTest.removeLast();
        // Category ids alternate with the titles shown; every opening adds a screen to
        // activitiesList, so getLast below is the one for category 6.
        String[] titles = {"3", "Package", "5", "Emergency Service", "6", "Doctor"};
        for (int i = 0; i < titles.length; i += 2) {
            CommonUtil.setSharePreferenceString(RuntimeEnvironment.getApplication(), "SHARE_CATEGORY_ID", titles[i]);
            PackageListActivity selected = open(PackageListActivity.class, new Intent(RuntimeEnvironment.getApplication(), PackageListActivity.class));
            // Subtitle and button text are joined, e.g. "Doctor List Add Doctor".
            assertEquals(titles[i + 1] + " List Add " + titles[i + 1], text(selected, R.id.tvSubTitle) + " " + text(selected, R.id.btAddTest));
        }
        PackageListActivity selected = (PackageListActivity) GlobalData.activitiesList.getLast();
        AdapterView<?> list = selected.findViewById(R.id.gridViewTest);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Paediatrician", text(row(list, 1), R.id.tvTestName));
        // Deleting row 1 removes Paediatrician, leaving 501 and 503.
        click(row(list, 1), R.id.imbDelete);
        assertEquals(2, list.getAdapter().getCount());

        click(selected, R.id.btAddTest);
        ShadowActivity.IntentForResult add = shadowOf(selected).getNextStartedActivityForResult();
        // The add button opens the search screen for a result with request code 1.
        assertEquals(SearchTestActivity.class.getName() + " 1", add.intent.getComponent().getClassName() + " " + add.requestCode);
        // The search screen is simulated by adding the item to the shared list before the result
        // returns; the list screen rebuilds from it and shows three again.
        GlobalData.listTest.add(added);
        shadowOf(selected).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertEquals(3, ((AdapterView<?>) selected.findViewById(R.id.gridViewTest)).getAdapter().getCount());

        click(selected, R.id.btCheckout);
        Intent checkout = shadowOf(selected).getNextStartedActivity();
        assertEquals(SelectAddressActivity.class.getName(), checkout.getComponent().getClassName());
        // Checkout passes the remaining items in list order, with 504 last because it was added
        // last.
        assertEquals("501 General Physician, 503 Cardiologist, 504 Dermatologist", items(checkout));
    }
}
