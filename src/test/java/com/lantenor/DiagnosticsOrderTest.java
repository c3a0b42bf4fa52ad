/*
 * End-to-end Robolectric tests of booking diagnostic tests against TestServer: searching and
 * choosing tests, the preview, the upload-or-skip choice, the lab map and its sliding panel, the
 * order details and placing the order, plus the map's handling of a missing or out-of-city address
 * and the list screen's chosen tests. signedInInPune clears GlobalData's static lists, writes the
 * sign-in and city preferences and posts a default address at HOME. The package-visible helpers
 * chain the screens: next asserts the class of the activity just started, builds it from that
 * intent and waits for server tasks, and fromHome and placeOrder build on it. Each test depends on
 * the server's seeded tests, labs and prices for Pune.
 */
package com.lantenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.jalribex.lib_project.*;
import com.lantenor.beans.*;
import com.lantenor.utils.GlobalData;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.LinkedList;
import java.util.concurrent.Callable;

/** Diagnostic tests, from the home screen to the order's status. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsOrderTest {
    /**
     * API is where the address helpers post directly; STORAGE serves the storage plan and My
     * Storage calls.
     */
    static final String API = "http://app.example:1000/Services1/index.php/";
    static final String STORAGE = "http://www.pharmacare.example/webapi/";
    /**
     * The default address's position, where the map is expected to centre when it searches near
     * the user.
     */
    static final LatLng HOME = new LatLng(18.5308, 73.8475); // Shivaji Nagar, Pune

    @Before
    public void setUp() throws Exception {
        signedInInPune("10");
    }

    /** What sign-in and the city choice leave, and a new default address in Pune. */
    static void signedInInPune(String user) throws Exception {
        TestServer.start();
        // GlobalData's lists are static and outlive a test, so each test clears them.
        GlobalData.listTest.clear();
        GlobalData.listPrescription.clear();
        GlobalData.activitiesList.clear();
        // City 1 is Pune; its coordinates are the centre the map uses when searching in the city
        // instead of near the address.
        String[] prefs = {"SHARE_USER_ID", user, "SHARE_USER_LEVEL", "2", "SHARE_CITY_ID", "1", "SHARE_CITY_NAME", "Pune",
                "SHARE_LATITUTE", "18.5204", "SHARE_LONGITUTE", "73.8567", "SHARE_CATEGORY_ID", "2"};
        for (int i = 0; i < prefs.length; i += 2) {
            CommonUtil.setSharePreferenceString(RuntimeEnvironment.getApplication(), prefs[i], prefs[i + 1]);
        }
        address(user, "1", HOME);
    }

    static void address(String user, String city, LatLng at) throws Exception {
        // Coordinates go as strings, and isdefault "1" makes this the user's default address in
        // that city.
        JSONObject a = new JSONObject().put("id_user", user).put("name", "Home").put("address", "Lane 3").put("isdefault", "1")
                .put("latitude", "" + at.latitude).put("longitude", "" + at.longitude).put("location_id", city);
        // The server must answer ok, so a later failure cannot come from this setup.
        assertTrue(WebCommunicator.setHttpPOSTCall(API + "setNewAddress", "json", a.toString()).contains("\"ok\""));
    }

    /** Taps the home category at that place (seed order) and builds the screen it starts. */
    static <T extends Activity> T fromHome(int place, Class<T> screen) {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        TestServer.waitForTasks();
        // place is a position in the category grid, in the server's seed order; no row view is
        // passed.
        grid(home, R.id.cgvCategory).performItemClick(null, place, place);
        return next(home, screen);
    }

    static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class of the started screen is checked before building it, so a wrong step fails
        // with both class names.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        T t = Robolectric.buildActivity(screen, next).setup().get();
        TestServer.waitForTasks();
        return t;
    }

    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static GridView grid(Activity a, int id) {
        return a.findViewById(id);
    }

    static GoogleMap mapOf(MapsActivity maps) {
        // The map object lives in MapsActivity's private field mMap and is read by reflection.
        return ReflectionHelpers.getField(maps, "mMap");
    }

    static String provider(MapsActivity maps, int i) {
        return ((BeanProviderList.JsonArrayEntity) grid(maps, R.id.gridViewProvider).getItemAtPosition(i)).getName();
    }

    static OrderStatusActivity placeOrder(ShowOrderDetailsActivity order) {
        type(order, R.id.etPatientName, "Nikhil Gokhale");
        type(order, R.id.etPatientAge, "41");
        type(order, R.id.tvOrderDate, "25 Dec,2030");
        type(order, R.id.tvOrderTime, "09:30");
        click(order, R.id.btPlaceOrder);
        TestServer.waitForTasks();
        // Placing the order must open the status screen, which shows the new order as "Placed".
        OrderStatusActivity status = next(order, OrderStatusActivity.class);
        assertEquals("Placed", text(status, R.id.tvCurrentStatus));
        return status;
    }

    private static boolean selected(GridView grid, int row) {
        return ((BeanSearchedTest.JsonArrayEntity) grid.getItemAtPosition(row)).isSelected();
    }

    private static int search(SearchTestActivity search, String key) {
        type(search, R.id.etSearch, key);
        click(search, R.id.btSearch);
        TestServer.waitForTasks();
        // The grid count is read after the server's reply has been shown.
        return grid(search, R.id.cgvTest).getCount();
    }

    @Test
    public void testsChosenOnTheSearchScreenAreBookedAtALabFromTheMap() throws Exception {
        SearchTestActivity search = fromHome(1, SearchTestActivity.class);
        GridView grid = grid(search, R.id.cgvTest);
        assertEquals(6, grid.getCount()); // the tests offered in Pune

        // nothing chosen: Skip says so and goes nowhere
        click(search, R.id.btContinue);
        // The negative button is Skip; with nothing chosen the snackbar shows the error and no
        // screen starts.
        press(Dialog.BUTTON_NEGATIVE);
        assertEquals(search.getString(R.string.error_select_atleast_one), text(search, android.support.design.R.id.snackbar_text));
        assertNull(shadowOf(search).getNextStartedActivity());

        // typing filters; Search asks the server, whose reply the cache keeps
        type(search, R.id.etSearch, "PROFILE");
        final GridView tests = grid;
        // Typing filters the list while the user types; TestServer.await waits until two rows
        // remain.
        assertTrue(TestServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tests.getCount() == 2;
            }
        }));
        assertEquals(2, search(search, "PROFILE"));
        // After the search the stored list holds the server's reply without the blood tests; an
        // empty search brings back all six.
        assertFalse(CommonUtil.getSharePreferenceString(search, "SHARE_ALL_TEST", "").contains("Blood"));
        assertEquals(6, search(search, ""));

        // CBC, lipid and thyroid chosen, HbA1c chosen and dropped
        grid = grid(search, R.id.cgvTest);
        // Rows 0 to 3 are tapped and row 3 twice, which unticks it again, so three tests stay
        // chosen.
        for (int row : new int[]{0, 1, 2, 3, 3}) {
            grid.getAdapter().getView(row, null, grid).findViewById(R.id.llLayout).performClick();
        }

        // thyroid removed in the preview is unticked on the way back
        click(search, R.id.btShowPreview);
        Intent previewIntent = shadowOf(search).getNextStartedActivity();
        ShowSelectedTestActivity preview = Robolectric.buildActivity(ShowSelectedTestActivity.class, previewIntent).setup().get();
        GridView chosen = grid(preview, R.id.cgvTest);
        assertEquals(3, chosen.getCount());
        // Deletes row 2 of the preview, the thyroid test.
        chosen.getAdapter().getView(2, null, chosen).findViewById(R.id.imbDelete).performClick();

        // its Skip keeps in My Storage each prescription ticked to keep, not only those before the first unticked
        WebCommunicator.setHttpPOSTCall(STORAGE + "SubscribeStoragePlan", "consumer_user_id", "10", "subscription_id", "1");
        for (String title : new String[]{"Old 10a", "Kept 10b"}) {
            BeanPrescription p = new BeanPrescription();
            p.setTitle(title);
            p.setTags("blood");
            p.setDescription("");
            p.setPatient("Ravi Joshi");
            p.setUpload(title.startsWith("Kept"));
            // Each prescription gets a small file holding its title, so there is content to
            // upload.
            p.setOriginalImgPath(new File(preview.getCacheDir(), title).getPath());
            FileOutputStream out = new FileOutputStream(p.getOriginalImgPath());
            out.write(title.getBytes());
            out.close();
            GlobalData.listPrescription.add(p);
        }
        click(preview, R.id.btContinue);
        press(Dialog.BUTTON_NEGATIVE);
        TestServer.waitForTasks();
        // The server's storage list for user 10 is read directly to see which prescriptions were
        // saved.
        String stored = WebCommunicator.setHttpPOSTCall(STORAGE + "GetMyFilesFromStorage", "consumer_user_id", "10");
        assertTrue(stored, stored.contains("Kept 10b") && !stored.contains("Old 10a"));
        // Cleared so these prescriptions do not reach the later steps of the booking.
        GlobalData.listPrescription.clear();
        preview.onBackPressed();
        // The preview's result is passed back to the search screen, which then unticks the deleted
        // row.
        shadowOf(search).receiveResult(previewIntent, shadowOf(preview).getResultCode(), null);
        assertTrue(selected(grid, 0) && selected(grid, 1) && !selected(grid, 2));

        // Continue: Upload picks a prescription (no My Storage without a plan), Skip shows the labs
        click(search, R.id.btContinue);
        // The positive button is Upload, which opens the picture chooser.
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, next(search, SelectImageActivity.class).findViewById(R.id.btStorage).getVisibility());
        click(search, R.id.btContinue);
        press(Dialog.BUTTON_NEGATIVE);
        MapsActivity maps = next(search, MapsActivity.class);
        GridView labs = grid(maps, R.id.gridViewProvider);
        assertEquals(4, labs.getCount());
        assertEquals("Camp Clinical Laboratory", provider(maps, 0));
        // Lab row 1 lists the two tests it offers.
        assertEquals(2, ((LinearLayout) labs.getAdapter().getView(1, null, labs).findViewById(R.id.llTestItems)).getChildCount());
        assertEquals(5, mapOf(maps).getMarkers().size()); // home and four labs
        // The map starts near the address, Near Me switches it to the city centre, and the map
        // action switches it back.
        searchesNearHome(maps, true);
        click(maps, R.id.btNearMe);
        searchesNearHome(maps, false);
        shadowOf(maps).clickMenuItem(R.id.action_map);
        searchesNearHome(maps, true);
        // hide, show, anchor; Back collapses
        assertEquals(PanelState.HIDDEN, panel(maps, R.id.action_toggle));
        assertEquals(PanelState.COLLAPSED, panel(maps, R.id.action_toggle));
        assertEquals(PanelState.ANCHORED, panel(maps, R.id.action_anchor));
        maps.onBackPressed();
        // Item 0 clicks nothing and only runs the frames the Back press started.
        assertEquals(PanelState.COLLAPSED, panel(maps, 0));

        // Kothrud: the tap carries its prices, 300 and 650 less 10 %
        labs.performItemClick(null, 1, 1);
        ShowOrderDetailsActivity order = next(maps, ShowOrderDetailsActivity.class);
        // 300 + (650 − 65) = 885, so the 10 % comes off the 650 test only.
        assertEquals(order.getString(R.string.text_rupee) + " 885", text(order, R.id.tvTotalAmount));
        assertEquals("Sample Collection Date-Time:", text(placeOrder(order), R.id.tvDateLabel));
    }

    @Test
    public void theListScreenShowsTheChosenTestsOutsidePharmacy() {
        BeanTest cbc = new BeanTest();
        cbc.setTestName("Complete Blood Count");
        // A test already chosen makes the list screen show its tests section with one row.
        GlobalData.listTest.add(cbc);
        PrescriptionListActivity list = Robolectric.buildActivity(PrescriptionListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.llTest).getVisibility());
        GridView tests = grid(list, R.id.gridViewTest);
        assertEquals(1, tests.getCount());
        // The row's delete button removes the test from the grid.
        tests.getAdapter().getView(0, null, tests).findViewById(R.id.imbDelete).performClick();
        assertEquals(0, tests.getCount());
    }

    private static MapsActivity mapsFor(String testId) {
        // An order holding one test with the given id, passed to the map screen under
        // BUNDLE_ORDER_DETAILS.
        BeanOrderDetails order = new BeanOrderDetails();
        order.setListTest(new LinkedList<BeanTest>());
        order.getListTest().add(new BeanTest());
        order.getListTest().get(0).setId(testId);
        Bundle b = new Bundle();
        b.putSerializable("BUNDLE_ORDER_DETAILS", order);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class).putExtras(b)).setup().get();
        TestServer.waitForTasks();
        return maps;
    }

    private static void searchesNearHome(MapsActivity maps, boolean home) {
        TestServer.waitForTasks();
        // home true expects the title, the camera at HOME and an error line about the address;
        // false expects the city title and the city centre from preferences.
        assertEquals(home ? "Searching near me" : "Searching in Pune", maps.getSupportActionBar().getTitle().toString());
        assertEquals(home ? HOME : new LatLng(18.5204, 73.8567), mapOf(maps).getCameraPosition().target);
        assertTrue(text(maps, R.id.tvError).contains(home ? "near your address" : "in Pune"));
    }

    /** The panel slides on animation frames, which the host does not draw: run them. */
    private static PanelState panel(MapsActivity maps, int item) {
        SlidingUpPanelLayout panel = maps.findViewById(R.id.sliding_layout);
        if (item != 0) {
            shadowOf(maps).clickMenuItem(item);
        }
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            panel.computeScroll();
        }
        return panel.getPanelState();
    }

    @Test
    public void withoutAnAddressInTheCityTheMapAsksForOne() throws Exception {
        // no address: asks for one
        MapsActivity none = mapsFor("101");
        // With no address in the city, the dialog's positive button opens the map screen for
        // picking a place.
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(LatLngMapServiceActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());

        // a Mumbai address: asked for another, also on a lab tap
        address("10", "2", new LatLng(19.0596, 72.8400));
        CommonUtil.setSharePreferenceString(none, "SHARE_ALL_ADDRESS",
                WebCommunicator.setHttpPOSTCall(API + "getAllAddress", "id_user", "10", "is_default", "1", "location_id", "2"));
        MapsActivity maps = mapsFor("101");
        click(maps, R.id.btNearMe);
        TestServer.waitForTasks();
        grid(maps, R.id.gridViewProvider).performItemClick(null, 0, 0);
        // A lab tap starts nothing; it asks for an address in the city instead, and its positive
        // button opens the address list.
        assertNull(shadowOf(maps).getNextStartedActivity());
        press(Dialog.BUTTON_POSITIVE);
        Intent choose = shadowOf(maps).getNextStartedActivity();
        assertEquals(SelectAddressActivity.class.getName(), choose.getComponent().getClassName());

        // a Pune default chosen: the map searches around it
        GlobalData.setAddressToDb(maps);
        TestServer.waitForTasks();
        // An OK result with no data makes the map search again around the Pune default, finding
        // the four labs.
        shadowOf(maps).receiveResult(choose, Activity.RESULT_OK, null);
        searchesNearHome(maps, true);
        assertEquals(4, grid(maps, R.id.gridViewProvider).getCount());
    }
}
