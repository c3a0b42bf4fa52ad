/*
 * Checks that the change-password screen, reached from the home screen's drawer, and the order
 * details screen refuse a submit with missing fields. Each missing field shows the required-field
 * error, no dialog appears, no screen starts and the screen stays open. setUp starts the test
 * server and writes the user, level and city into shared preferences before any screen is built.
 * clickRefused holds that shared check.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalribex.lib_project.CommonUtil;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanProviderList;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedList;

/** The change-password and order screens refuse what is missing on the screen and send nothing. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    /**
     * The application context, used for preferences, string resources and intents.
     */
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so each screen reads them when it is created.
        CommonUtil.setSharePreferenceString(app, "SHARE_USER_ID", "1");
        CommonUtil.setSharePreferenceString(app, "SHARE_USER_LEVEL", "2");
        CommonUtil.setSharePreferenceString(app, "SHARE_CITY_ID", "1");
        CommonUtil.setSharePreferenceString(app, "SHARE_CITY_NAME", "Pune");
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field has no error, so assertNull can show that a field passed.
     */
    private static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Clicks; nothing may be sent: no progress dialog shows, nothing starts, the screen stays. */
    private static void clickRefused(Activity a, int button) {
        // A progress dialog shown by the click would become the latest recorded dialog. The
        // identity check therefore proves that no new dialog appeared.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(button).performClick();
        // Lets any background task the click started run before nothing-happened is asserted.
        TestServer.waitForTasks();
        assertSame(before, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    @Test
    public void changePasswordFromTheDrawerRefusesEmptyFields() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        TestServer.waitForTasks();
        // Each call removes one started intent; the loop drains those the home screen started
        // itself, so the next one read comes from the drawer.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home screen started on its own
        }
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_about, 0);
        // The nav_about item is the one that must start ChangePasswordActivity, as the next line
        // checks.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built from the intent the drawer produced, so it gets whatever extras that
        // intent carries.
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
        String required = app.getString(R.string.error_field_required);

        // All three fields are empty, and each must get the required-field error.
        clickRefused(screen, R.id.btChangePassword);
        assertEquals(required, error(screen, R.id.etOldPassword));
        assertEquals(required, error(screen, R.id.etNewPassword));
        assertEquals(required, error(screen, R.id.etConfirmPassword));

        // a mismatch is refused in AccountJobsTest
    }

    @Test
    public void orderScreenRefusesEmptyPatientFields() {
        // as MapsActivity builds it: the tests with the chosen provider's prices, the provider, the default address
        BeanTest test = new BeanTest();
        test.setId("101");
        test.setTestName("Blood Sugar");
        test.setTestPrice("200");
        test.setNewTestPrice("150");
        LinkedList<BeanTest> tests = new LinkedList<BeanTest>();
        tests.add(test);
        BeanProviderList.JsonArrayEntity provider = new BeanProviderList.JsonArrayEntity();
        provider.setName("City Lab");
        BeanOrderDetails order = new BeanOrderDetails();
        order.setListTest(tests);
        order.setProviderBean(provider);
        order.setUserAddressBean(new Gson().fromJson("{\"id\":\"5\",\"name\":\"Asha\",\"address\":\"Karve Road\",\"isdefault\":\"1\"}",
                BeanUserAddress.JsonArrayEntity.class));
        // The order goes in as a serializable extra under BUNDLE_ORDER_DETAILS, the key the screen
        // reads.
        Intent intent = new Intent(app, ShowOrderDetailsActivity.class).putExtra("BUNDLE_ORDER_DETAILS", order);
        ShowOrderDetailsActivity screen = Robolectric.buildActivity(ShowOrderDetailsActivity.class, intent).setup().get();
        // what it shows and the order it sends are tested in OrderJobsTest
        String required = app.getString(R.string.error_field_required);
        clickRefused(screen, R.id.btPlaceOrder);
        // With every field empty, all four fields are flagged at once.
        for (int field : new int[]{R.id.etPatientName, R.id.etPatientAge, R.id.tvOrderDate, R.id.tvOrderTime}) {
            assertEquals(required, error(screen, field));
        }
        // name and age alone are not enough: the date and the time are asked for too
        type(screen, R.id.etPatientName, "Asha Kulkarni");
        type(screen, R.id.etPatientAge, "41");
        clickRefused(screen, R.id.btPlaceOrder);
        // Typing a value clears that field's error; the date and the time stay flagged.
        assertNull(error(screen, R.id.etPatientName));
        assertEquals(required, error(screen, R.id.tvOrderDate));
        assertEquals(required, error(screen, R.id.tvOrderTime));
    }
}
