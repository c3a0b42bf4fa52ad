/*
 * Signs in through SignInActivity and its terms and forgot-password screens against TestServer.
 * setUp starts TestServer and builds a new sign-in screen for each test. signIn fills both fields,
 * taps the button and waits for the background request. agreeToTerms then takes the terms screen
 * the sign-in started, taps a choice and hands its result code back, and the sign-in goes on only
 * after that. snackbarText returns null when no snackbar is shown.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.widget.EditText;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Start and sign in, terms, forgot password: through the real screens against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private SignInActivity activity;

    @Before
    public void setUp() {
        TestServer.start();
        activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    private void signIn(String mobile, String password) {
        ((EditText) activity.findViewById(R.id.etMobile)).setText(mobile);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        activity.findViewById(R.id.btSignIn).performClick();
        // The sign-in request runs as a background task, so this waits for it before anything is
        // checked.
        TestServer.waitForTasks();
    }

    private void agreeToTerms(boolean agree) {
        Intent tnc = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityTandC.class.getName(), tnc.getComponent().getClassName());
        ActivityTandC terms = Robolectric.buildActivity(ActivityTandC.class, tnc).setup().get();
        terms.findViewById(agree ? R.id.buttonAgree : R.id.buttonDisagree).performClick();
        // Hands the terms screen's own result code back to the sign-in screen as the system would
        // on return, then waits for the task that follows.
        shadowOf(activity).receiveResult(tnc, shadowOf(terms).getResultCode(), null);
        TestServer.waitForTasks();
    }

    private String snackbarText() {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // The snackbar text view exists only while a snackbar is shown, hence the null case.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void seededAccountSignsInAfterAgreeingToTermsAndLandsOnHome() {
        // the phone's last user had a storage plan: home asks again for this one
        CommonUtil.setSharePreferenceString(activity, "SHARE_IS_SUBSCRIBED", "1");
        signIn("9876543210", "secret123");
        agreeToTerms(true);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomePageActivity.class.getName(), home.getComponent().getClassName());
        // Sign-in closes itself after opening home, so back does not return to the form.
        assertTrue(activity.isFinishing());
        assertEquals("1", CommonUtil.getSharePreferenceString(activity, "SHARE_USER_ID", ""));
        assertEquals("1", CommonUtil.getSharePreferenceString(activity, "SHARE_USER_LEVEL", ""));
        assertEquals("9876543210", CommonUtil.getSharePreferenceString(activity, "SHARE_USER_MOBILE", ""));
        // The "1" set before signing in is replaced by the server's "0" for this account.
        assertEquals("0", CommonUtil.getSharePreferenceString(activity, "SHARE_IS_SUBSCRIBED", ""));
        // signed in already: the launcher goes straight on to the home screen
        SignInActivity again = Robolectric.buildActivity(SignInActivity.class).setup().get();
        assertEquals(HomePageActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeingToTermsStaysOnTheForm() {
        signIn("9876543210", "secret123");
        agreeToTerms(false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", CommonUtil.getSharePreferenceString(activity, "SHARE_USER_ID", ""));
        // Disagreeing stores no user and explains with a snackbar instead of moving on.
        assertEquals(activity.getString(R.string.signin_accept_terms), snackbarText());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndEmptyFieldsAreRefused() {
        // Marks terms as accepted up front, so this test checks only field checks and the server's
        // reply.
        CommonUtil.setSharePreferenceString(activity, "SHARE_TNC_ACCEPTED", "1");
        signIn("", "");
        EditText mobile = activity.findViewById(R.id.etMobile);
        assertEquals(activity.getString(R.string.error_field_required), mobile.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Five digits fail the mobile number check, giving a different error on the same field.
        signIn("98765", "x");
        assertEquals(activity.getString(R.string.error_invalid_mobile), mobile.getError().toString());

        signIn("9876543210", "wrong");
        // Waits until a snackbar appears before its text is read.
        assertTrue(TestServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return snackbarText() != null;
            }
        }));
        // Only the mention of the password is checked, not the server's exact wording.
        assertTrue(snackbarText().toLowerCase().contains("password"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", CommonUtil.getSharePreferenceString(activity, "SHARE_USER_ID", ""));
    }

    @Test
    public void forgotPasswordSendsTheNumberAndHandsItBack() {
        ((EditText) activity.findViewById(R.id.etMobile)).setText("9876543210");
        activity.findViewById(R.id.btForgotPassword).performClick();
        Intent forgot = shadowOf(activity).getNextStartedActivity();
        // The typed number goes along as BUNDLE_MOBILE and fills the forgot-password field.
        assertEquals("9876543210", forgot.getStringExtra("BUNDLE_MOBILE"));
        ForgotPasswordActivity screen = Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();
        assertEquals("9876543210", ((EditText) screen.findViewById(R.id.mobile)).getText().toString());
        screen.findViewById(R.id.forgotPassworrd).performClick();
        TestServer.waitForTasks();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        ((EditText) activity.findViewById(R.id.etMobile)).setText("");
        shadowOf(activity).receiveResult(forgot, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("9876543210", ((EditText) activity.findViewById(R.id.etMobile)).getText().toString());

        // an unknown number stays on the screen with the server's message
        ForgotPasswordActivity other = Robolectric.buildActivity(ForgotPasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class)).setup().get();
        ((EditText) other.findViewById(R.id.mobile)).setText("9000000000");
        other.findViewById(R.id.forgotPassworrd).performClick();
        TestServer.waitForTasks();
        // With an unknown number the screen stays open and shows a snackbar with the server's
        // message.
        assertTrue(!other.isFinishing());
        assertNotNull(other.findViewById(android.support.design.R.id.snackbar_text));
    }
}
