/*
 * Drives the real city picker, home screen, drawer, quick-order dialog, back prompt, subscription
 * check and logout under Robolectric, with TestServer started before each test and its background
 * tasks drained after each action. Shared preferences carry the state between screens: the helpers
 * write them to set up a signed-in user and read them back to check what a screen stored. Each
 * started screen is taken from the activity shadow's queue with getNextStartedActivity, which
 * consumes it, so every action that opens a screen is followed by one such read. The helpers other
 * than prefs, screen and pick are package-visible static methods.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract.Intents.Insert;
import android.provider.ContactsContract.PhoneLookup;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.lantenor.beans.BeanGsonCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** City selection, the home screen and its drawer, logout: the real screens against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * The application context, fetched in setUp after TestServer has started.
     */
    private Context app;

    @Before
    public void setUp() {
        // Runs before every test, so each test begins with TestServer started.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Takes alternating keys and values, so prefs("A", "1", "B", "2") writes A=1 and then B=2; an
     * odd count throws ArrayIndexOutOfBoundsException once the last key is read, because i + 1
     * runs past the end.
     */
    private static void prefs(String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            CommonUtil.setSharePreferenceString(RuntimeEnvironment.getApplication(), keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /**
     * Falls back to an empty string, so an unset key compares equal to "" in the assertions below.
     */
    static String pref(String key) {
        return CommonUtil.getSharePreferenceString(RuntimeEnvironment.getApplication(), key, "");
    }

    /**
     * Looks the id up under an Activity, a Dialog or otherwise a View; any other root fails the
     * cast to View, and an id that is absent or not a TextView fails with a NullPointerException
     * or ClassCastException.
     */
    static String text(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id)
                : root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The home screen of a signed-in user who has picked Pune. */
    static HomePageActivity home(String userId) {
        // City id 1 and Pune are stored before the screen is built, so this home screen starts
        // with a city already chosen and does not open the picker.
        prefs("SHARE_USER_ID", userId, "SHARE_USER_LEVEL", "2", "SHARE_CITY_ID", "1", "SHARE_CITY_NAME", "Pune");
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // Lets the loads the screen starts during setup finish before the caller asserts anything.
        TestServer.waitForTasks();
        return home;
    }

    /**
     * Clicks a drawer item by its menu id, drains the work it starts and returns the next intent
     * the home screen started, or null if there was none.
     */
    static Intent drawerItem(HomePageActivity home, int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        TestServer.waitForTasks();
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * An intent with no explicit component makes getComponent return null, and this call then
     * throws.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * Fails the test whenever TestServer.await returns false for the condition.
     */
    static void until(Callable<Boolean> condition) {
        assertTrue(TestServer.await(condition));
    }

    /**
     * An adapter appears only once the screen has bound its loaded data, so the grid returned here
     * is ready to read.
     */
    static GridView filled(Activity screen, int id) {
        final GridView grid = screen.findViewById(id);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return grid.getAdapter() != null;
            }
        });
        return grid;
    }

    /**
     * Builds each row afresh and clicks every row whose text1 equals the name; a duplicate name is
     * clicked twice, and a name with no match clicks nothing and reports no error.
     */
    private static void pick(GridView grid, String city) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            if (text(row, android.R.id.text1).equals(city)) {
                grid.performItemClick(row, i, i);
            }
        }
    }

    @Test
    public void signedInHomeAsksForACityThenEachCategoryOpensItsScreen() {
        // Level 1 and no stored city: the home screen is expected to open the city picker at once.
        prefs("SHARE_USER_ID", "1", "SHARE_USER_NAME", "Asha Kulkarni", "SHARE_USER_LEVEL", "1");
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        TestServer.waitForTasks();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertTrue(text(header, R.id.tvTitle).startsWith("Asha Kulkarni, Welcome"));

        // The picker request is kept in ask so that its result can be fed back to the home screen
        // twice below.
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectCityActivity.class.getName(), screen(ask));
        SelectCityActivity city = Robolectric.buildActivity(SelectCityActivity.class, ask).setup().get();
        pick(filled(city, R.id.cgvTest), "Mumbai");
        // Picking Mumbai stores city id 2, its name and its coordinates, and raises the user level
        // from 1 to 2.
        assertEquals("2 Mumbai 19.0760 72.8777 2", pref("SHARE_CITY_ID") + " " + pref("SHARE_CITY_NAME") + " "
                + pref("SHARE_LATITUTE") + " " + pref("SHARE_LONGITUTE") + " " + pref("SHARE_USER_LEVEL"));
        assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
        // Delivers the picker's result to the home screen as if the picker had returned, which
        // makes it reload for the stored city.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        TestServer.waitForTasks();
        assertEquals("Mumbai", text(home, R.id.tvCity));

        GridView grid = filled(home, R.id.cgvCategory);
        // types and screens are parallel arrays; a category's position in types gives both its
        // screen and its stored id. For example FINDDOCTOR is at index 5, so it opens
        // SearchOtherServicesActivity and stores SHARE_CATEGORY_ID "6". EMERGENCY and FINDDOCTOR
        // open the same screen.
        List<String> types = Arrays.asList("PHARMACY", "DIAGNOSTICS", "HEALTHPACKAGES", "HOMECARE", "EMERGENCY", "FINDDOCTOR", "STORAGE");
        String[] screens = {"SelectImage", "SearchTest", "Packages", "HomeCare", "SearchOtherServices", "SearchOtherServices", "MyStorage"};
        assertEquals(types.size(), grid.getAdapter().getCount());
        for (int i = 0; i < types.size(); i++) {
            View row = grid.getAdapter().getView(i, null, grid);
            assertNotNull(((ImageView) row.findViewById(R.id.ibImage)).getDrawable());
            // The type is taken from the grid item rather than from the loop index, so the server
            // may return the categories in any order; a type missing from the list gives -1 and
            // makes screens[-1] throw.
            int type = types.indexOf(((BeanGsonCategory.JsonArrayEntity) grid.getAdapter().getItem(i)).getType());
            grid.performItemClick(row, i, i);
            assertEquals("com.lantenor." + screens[type] + "Activity", screen(shadowOf(home).getNextStartedActivity()));
            assertEquals(String.valueOf(type + 1), pref("SHARE_CATEGORY_ID"));
        }

        // a reload that fails leaves an empty grid with the server's message
        prefs("SHARE_CITY_ID", "99");
        // The same request is replayed with the unknown city 99 stored, which makes the home
        // screen reload and fail.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        TestServer.waitForTasks();
        assertNull(grid.getAdapter());
        assertEquals("Unknown city 99", text(home, R.id.tvError));
    }

    /** Notes whether it is finishing already when it starts the test-list service, just before it sets its result. */
    public static class CityForResult extends SelectCityActivity {
        /**
         * Null until startService runs; if the service is never started it stays null and the
         * Boolean.FALSE check fails.
         */
        Boolean finishingBeforeResult;

        @Override
        public ComponentName startService(Intent service) {
            finishingBeforeResult = isFinishing();
            return super.startService(service);
        }
    }

    @Test
    public void backWithNoCityChosenReturnsTheFirstCityToTheCaller() {
        // The SHARE_RETURN extra opens the picker as a screen that hands its city back instead of
        // going on to the home screen.
        CityForResult city = Robolectric.buildActivity(CityForResult.class,
                new Intent(app, CityForResult.class).putExtra("SHARE_RETURN", true)).setup().get();
        // Waits for the city list, so that there is a first city to return.
        filled(city, R.id.cgvTest);
        city.onBackPressed();
        // the framework hands on the result that is set when the screen finishes
        assertEquals(Boolean.FALSE, city.finishingBeforeResult);
        assertTrue(city.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
        // Some city name was stored even though the user picked none.
        assertTrue(pref("SHARE_CITY_NAME").length() > 0);
    }

    @Test
    public void offlineTheCachedCitiesServeAndAFirstRunPickOpensHome() {
        // A first online load caches the city list as JSON in preferences, and the offline screen
        // below relies on that cache.
        filled(Robolectric.buildActivity(SelectCityActivity.class).setup().get(), R.id.cgvTest);
        assertTrue(pref("SHARE_CITY_JSON").contains("Mumbai"));

        // With no active network the app sees no connection, and this stays so for the rest of the
        // test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SelectCityActivity offline = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        // The offline screen shows the check-internet snackbar but still fills its grid from the
        // cache, which is why pick runs without waiting on filled.
        assertEquals(app.getString(R.string.text_check_internet), text(offline, android.support.design.R.id.snackbar_text));
        pick((GridView) offline.findViewById(R.id.cgvTest), "Mumbai");
        // With no SHARE_RETURN extra, a pick opens the home screen instead of returning a result.
        assertEquals(HomePageActivity.class.getName(), screen(shadowOf(offline).getNextStartedActivity()));

        HomePageActivity home = home("1");
        // The home screen is also built offline, so it shows the same snackbar.
        assertEquals(app.getString(R.string.text_check_internet), text(home, android.support.design.R.id.snackbar_text));
    }

    @Test
    public void drawerItemsOpenTheirScreensRateAndShareHandOff() {
        HomePageActivity home = home("1");
        // items and screens are parallel: each drawer item must open the class at the same index,
        // and nav_about opens ChangePasswordActivity.
        int[] items = {R.id.nav_profile, R.id.nav_my_orders, R.id.nav_address, R.id.nav_promotion, R.id.nav_about};
        Class<?>[] screens = {ProfileActivity.class, MyPlacedOrderList.class, SelectAddressActivity.class,
                PromocodeActivity.class, ChangePasswordActivity.class};
        for (int i = 0; i < items.length; i++) {
            assertEquals(screens[i].getName(), screen(drawerItem(home, items[i])));
        }
        assertEquals("market://details?id=com.lantenor", drawerItem(home, R.id.nav_rate).getDataString());
        // The share item starts a chooser, and the share intent itself travels inside it as
        // EXTRA_INTENT.
        Intent share = drawerItem(home, R.id.nav_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.lantenor"));
    }

    /**
     * Opens the quick-order dialog from the drawer, clicks the cell at position action in the
     * newest dialog's grid and returns the intent that click started; the newest dialog must
     * therefore be the quick-order one.
     */
    private static Intent quickOrder(HomePageActivity home, int action) {
        drawerItem(home, R.id.nav_quick_order);
        GridView actions = ShadowDialog.getLatestDialog().findViewById(R.id.lv);
        actions.performItemClick(actions.getAdapter().getView(action, null, actions), action, action);
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void quickOrderActionsHandOffWhatsappAsksToSaveTheContact() {
        HomePageActivity home = home("1");
        String number = app.getString(R.string.quick_contact_number);
        // Action 0 is WhatsApp; with no contact cursor registered the number is unknown, so a save
        // prompt appears instead of a hand-off.
        quickOrder(home, 0);
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.quick_whatsapp_message), text(save, android.R.id.message));
        // Accepting the prompt starts a contact insert that carries the quick-order number.
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitForTasks();
        assertEquals(number, shadowOf(home).getNextStartedActivity().getStringExtra(Insert.PHONE));

        // saved: the phone's contacts know the number
        RoboCursor contact = new RoboCursor();
        // A one-row cursor registered at the phone-lookup URI for the number makes the lookup find
        // a contact, so WhatsApp now opens directly.
        contact.setResults(new Object[][]{{1L}});
        shadowOf(app.getContentResolver()).setCursor(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), contact);
        Intent whatsapp = quickOrder(home, 0);
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("smsto:" + number, whatsapp.getDataString());
        // Actions 1 to 3 give mail, SMS and dial intents; each quickOrder call opens the dialog
        // afresh.
        assertEquals("mailto:" + app.getString(R.string.quick_contact_email) + " smsto:" + number + " tel:" + number, quickOrder(home, 1).getDataString() + " "
                + quickOrder(home, 2).getDataString() + " " + quickOrder(home, 3).getDataString());
    }

    @Test
    public void backAsksBeforeClosing() {
        HomePageActivity home = home("1");
        // The same screen is asked twice: first declined, so it must stay open, then accepted, so
        // it must finish.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            home.onBackPressed();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Do you wish to close this app?", text(ask, android.R.id.message));
            ask.getButton(button).performClick();
            TestServer.waitForTasks();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, home.isFinishing());
        }
    }

    @Test
    public void subscriptionReplySetsTheFlag() throws Exception {
        // User 8 starts with no subscription flag stored.
        home("8");
        assertEquals("", pref("SHARE_IS_SUBSCRIBED"));
        // Posts a subscription for user 8 straight through WebCommunicator; the next home screen
        // for that user is expected to store the flag "1", possibly after its load finishes, hence
        // the wait.
        WebCommunicator.setHttpPOSTCall("http://app.example/webapi/SubscribeStoragePlan",
                "consumer_user_id", "8", "subscription_id", "1");
        home("8");
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pref("SHARE_IS_SUBSCRIBED").equals("1");
            }
        });
    }

    @Test
    public void logoutEndsOnTheSignInFormAFailedOneStays() {
        // User 999 is unknown, so logout fails with a server message in a snackbar and the screen
        // must stay open.
        final HomePageActivity failed = home("999");
        drawerItem(failed, R.id.nav_logout);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Unknown user 999".equals(text(failed, android.support.design.R.id.snackbar_text));
            }
        });
        assertFalse(failed.isFinishing());

        final HomePageActivity left = home("1");
        ((NavigationView) left.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logout finishes the screen asynchronously, so the test waits for isFinishing before
        // reading the started intent.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return left.isFinishing();
            }
        });
        Intent out = shadowOf(left).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), screen(out));
        // Logout has cleared the city, the user's name and the level by the time the screen
        // finishes.
        assertEquals("", pref("SHARE_CITY_ID") + pref("SHARE_CITY_NAME") + pref("SHARE_USER_NAME") + pref("SHARE_USER_LEVEL"));
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, out).setup().get();
        // The user id is checked only after the sign-in screen is set up, so this covers the state
        // once that screen has started.
        assertEquals("", pref("SHARE_USER_ID"));
        assertTrue(signIn.findViewById(R.id.btSignIn).isShown());
    }
}
