/*
 * Robolectric tests of the address screens and the promo-code screen, run against TestServer.
 * setUp stores user 9, city 2 and that city's coordinates in shared preferences. fromDrawer starts
 * the home screen, waits for its requests, selects a drawer item and builds the screen it starts.
 * The Places shadow makes every Geocoder lookup return the static KNOWN list, which the address
 * test fills before typing in the map's place search. row and radio read one address row by
 * building the grid adapter's view for that position.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.lantenor.beans.BeanPromocode;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.databases.TablePromocode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/** Addresses (from the drawer) and promo codes, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressPromoTest.Places.class)
public class AddressPromoTest {
    /**
     * A bare activity, never set up, used only as a Context for reading and writing preferences.
     */
    private Activity app;

    /** The places the geocoder finds (Robolectric's ShadowGeocoder answers per instance). */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so it is shared by every Geocoder and outlives a single test; the address test
         * clears it before adding its place.
         */
        static final List<Address> KNOWN = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Both lookups ignore their arguments and return this same list object, so a search by
            // name and a lookup of the map's centre give the same places.
            return KNOWN;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return KNOWN;
        }
    }

    @Before
    public void setUp() {
        TestServer.start();
        app = Robolectric.buildActivity(Activity.class).get();
        // Read as key/value pairs, two at a time; the coordinates are where the map is expected to
        // centre when it opens.
        String[] prefs = {"SHARE_USER_ID", "9", "SHARE_CITY_ID", "2", "SHARE_LATITUTE", "19.076", "SHARE_LONGITUTE", "72.8777"};
        for (int i = 0; i < prefs.length; i += 2) {
            CommonUtil.setSharePreferenceString(app, prefs[i], prefs[i + 1]);
        }
    }

    /** Starts the home screen, picks a drawer item and builds the screen it starts. */
    private <T extends Activity> T fromDrawer(int item, Class<T> type) {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The home screen's first-start requests must finish before the drawer is used; the
        // address test relies on the default address they store.
        TestServer.waitForTasks();
        // Calls the drawer's selection handler directly with the menu item a tap would deliver.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(item));
        T screen = Robolectric.buildActivity(type, shadowOf(home).getNextStartedActivity()).setup().get();
        TestServer.waitForTasks();
        return screen;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String row(GridView grid, int i) {
        // getView with no view to reuse builds a new row, so its text and radio state come from
        // the adapter's data alone.
        return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.tvAddress)).getText().toString();
    }

    private static RadioButton radio(GridView grid, int i) {
        return grid.getAdapter().getView(i, null, grid).findViewById(R.id.rbtAddress);
    }

    @Test
    public void addressesListAddThroughTheMapAndMoveTheDefault() throws Exception {
        // Stores a "Home" address for user 9 in city 2 directly on the server before any screen
        // starts.
        WebCommunicator.setHttpPOSTCall("http://app.example:1000/Services1/index.php/setNewAddress", "json",
                "{\"id_user\":\"9\",\"name\":\"Home\",\"address\":\"Hill Road\",\"latitude\":\"19.05\",\"longitude\":\"72.83\",\"location_id\":\"2\"}");
        SelectAddressActivity select = fromDrawer(R.id.nav_address, SelectAddressActivity.class);
        // home's first start stored the default address; the drawer's screen lists and marks it
        assertTrue(CommonUtil.getSharePreferenceString(app, "SHARE_ALL_ADDRESS", "").contains("Home"));
        GridView grid = select.findViewById(R.id.gridViewAddress);
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(row(grid, 0).startsWith("Home") && radio(grid, 0).isChecked());

        // add: the map is centred on the city, the place search moves it, its button geocodes the centre
        select.findViewById(R.id.btAddNewAddress).performClick();
        Intent mapIntent = shadowOf(select).getNextStartedActivity();
        LatLngMapServiceActivity map = Robolectric.buildActivity(LatLngMapServiceActivity.class, mapIntent).setup().get();
        // A one-element array, because the anonymous callback cannot assign a local variable.
        final GoogleMap[] gm = new GoogleMap[1];
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                gm[0] = googleMap;
            }
        });
        // Running the main looper delivers the getMapAsync callback, so gm[0] is set before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(19.076, 72.8777), gm[0].getCameraPosition().target);
        Address place = new Address(Locale.ENGLISH);
        place.setAddressLine(0, "Linking Road, Bandra");
        place.setLatitude(19.065);
        place.setLongitude(72.834);
        // Cleared first because KNOWN is static and may still hold places from another test.
        Places.KNOWN.clear();
        Places.KNOWN.add(place);
        final AutoCompleteTextView search = map.findViewById(R.id.geo_autocomplete);
        search.setText("Linking");
        // Advancing the main looper by one second runs whatever the search posted after the text
        // change; the suggestion count is then waited for with TestServer.await.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(TestServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return search.getAdapter().getCount() == 1;
            }
        }));
        // The item listener is called with a ListView that shares the search's adapter as its
        // parent, choosing the only place at position 0.
        ListView dropDown = new ListView(map);
        dropDown.setAdapter(search.getAdapter());
        search.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        // Choosing the place moves the camera from the city centre to the place's coordinates.
        assertEquals(new LatLng(19.065, 72.834), gm[0].getCameraPosition().target);
        map.findViewById(R.id.btAddress).performClick();
        Intent addIntent = shadowOf(map).getNextStartedActivity();

        AddAddressActivity add = Robolectric.buildActivity(AddAddressActivity.class, addIntent).setup().get();
        EditText name = add.findViewById(R.id.etName);
        EditText address = add.findViewById(R.id.etAddress);
        // The centre is looked up through the same shadow, so the address field receives KNOWN's
        // first line.
        assertEquals("Linking Road, Bandra", address.getText().toString());
        // a required field left empty is refused
        add.findViewById(R.id.tvContinue).performClick();
        assertEquals(add.getString(R.string.error_invalid_fname), name.getError().toString());
        name.setText("Office");
        add.findViewById(R.id.tvContinue).performClick();
        TestServer.waitForTasks();
        assertTrue(add.isFinishing());

        // Results are passed back up the chain: the add screen's code to the map, then the map's
        // code to the address list; the data intents are null, so only the result codes carry on.
        shadowOf(map).receiveResult(addIntent, shadowOf(add).getResultCode(), null);
        shadowOf(select).receiveResult(mapIntent, shadowOf(map).getResultCode(), null);
        TestServer.waitForTasks();
        // The new address is expected in the last row; mine >= 1 because "Home" stays at row 0.
        int mine = grid.getAdapter().getCount() - 1;
        assertTrue(mine >= 1 && row(grid, mine).startsWith("Office") && !radio(grid, mine).isChecked());

        // the radio button moves the default; Continue keeps the list and returns
        radio(grid, mine).performClick();
        select.findViewById(R.id.btContinue).performClick();
        assertTrue(select.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        BeanUserAddress saved = new Gson().fromJson(CommonUtil.getSharePreferenceString(app, "SHARE_ALL_ADDRESS", ""), BeanUserAddress.class);
        // After Continue, the stored list marks Home "0" and the new row "1", so exactly the
        // default has moved.
        assertEquals("0", saved.getJsonArray().get(0).getIsdefault());
        assertEquals("1", saved.getJsonArray().get(mine).getIsdefault());
    }

    /**
     * Types the code, taps Apply and waits for any request to be answered.
     */
    private static void apply(PromocodeActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.tvPromocode)).setText(code);
        screen.findViewById(R.id.bt_promo_apply).performClick();
        TestServer.waitForTasks();
    }

    @Test
    public void promoCodesCheckedByTheServerAndKept() {
        PromocodeActivity screen = fromDrawer(R.id.nav_promotion, PromocodeActivity.class);
        EditText code = screen.findViewById(R.id.tvPromocode);
        apply(screen, "");
        assertEquals(screen.getString(R.string.error_promocode_empty), code.getError().toString());
        // A code with a hyphen is refused with a field error rather than a message from the
        // server.
        apply(screen, "FLAT-100");
        assertEquals(screen.getString(R.string.error_promocode), code.getError().toString());
        // Unknown and expired codes get the server's message in the details text.
        apply(screen, "NOSUCH7");
        assertTrue(text(screen, R.id.tvDetails).contains("Invalid promo code NOSUCH7"));
        apply(screen, "SUMMER15");
        assertTrue(text(screen, R.id.tvDetails).contains("expired"));
        // the request names the signed-in user: an unknown account is refused
        CommonUtil.setSharePreferenceString(screen, "SHARE_USER_ID", "4040");
        apply(screen, "FLAT100");
        assertTrue(text(screen, R.id.tvDetails).contains("Unknown user 4040"));
        // A refused code is not kept in the local promo-code table.
        assertTrue(new TablePromocode(screen).selectAll().isEmpty());

        CommonUtil.setSharePreferenceString(screen, "SHARE_USER_ID", "9");
        apply(screen, "FLAT100");
        // The details text is "Current Promo Code : " + code + "\nDetails : " + the server's
        // description.
        assertEquals("Current Promo Code : FLAT100\nDetails : Rs 100 off on your order", text(screen, R.id.tvDetails));
        BeanPromocode kept = new TablePromocode(screen).selectPromo("FLAT100").get(0);
        // The kept row holds the discount type and amount from the reply and is not yet marked
        // used.
        assertTrue("flat".equals(kept.getDiscountType()) && kept.getDiscount() == 100 && kept.getIsUsed() == 0);
    }
}
