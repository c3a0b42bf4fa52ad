/*
 * Signs a user in with a mobile number and password, or skips the form when a user id is already
 * stored. onCreate installs the crash handler and clears the stored id and mobile when opened with
 * a logout extra. It then either jumps to the home screen or shows the form. attemptSignIn
 * validates the fields, sends the user to the terms screen once before the first request and
 * starts SignInTask. On a successful reply SignInTask saves the user's details in shared
 * preferences and replaces this screen with the home screen.
 */
package com.lantenor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.Validator;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.beans.BeanProfileDetails;
import com.lantenor.utils.CustomExceptionHandler;
import com.lantenor.utils.GlobalData;

public class SignInActivity extends AppCompatActivity {
    /**
     * Request codes that tell apart the results of the terms screen and the forgot-password screen
     * in onActivityResult.
     */
    private static final int REQUEST_TNC = 1;
    private static final int REQUEST_FORGOT = 2;

    Toolbar toolbar;
    private EditText etMobile;
    private EditText etPassword;
    private Button btSignIn;
    private Context context;
    /**
     * Non-null only from the start of a request until its reply or cancellation, and attemptSignIn
     * ignores taps during that time.
     */
    private SignInTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Crash traces go to a file under <external storage>/lantenor_crash, then on to the previous handler
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler("lantenor_crash", null));
        }

        // Arriving from logout: the session ends here
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("BUNDLE_LOGOUT_TYPE")) {
            // Clearing both values makes the user id check below fail, so the form is shown.
            CommonUtil.setSharePreferenceString(this, "SHARE_USER_ID", null);
            CommonUtil.setSharePreferenceString(this, "SHARE_USER_MOBILE", null);
        }

        String userId = CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "");
        // An empty id and "0" both mean no session.
        if (userId != null && userId.length() > 0 && !userId.equals("0")) {
            startActivity(new Intent(this, HomePageActivity.class));
            // Finishing removes sign-in from the back stack. The return skips setContentView, so
            // no form is ever built.
            finish();
            return;
        }

        setContentView(R.layout.activity_sign_in);
        toolbar = GlobalData.initToolBar(this, getString(R.string.signin_title), false);
        initActivity();
    }

    private void initActivity() {
        etMobile = (EditText) findViewById(R.id.etMobile);
        etPassword = (EditText) findViewById(R.id.etPassword);
        btSignIn = (Button) findViewById(R.id.btSignIn);
        btSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignIn(v);
            }
        });
        Button btForgotPassword = (Button) findViewById(R.id.btForgotPassword);
        btForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignInActivity.this, ForgotPasswordActivity.class);
                intent.putExtra("BUNDLE_MOBILE", etMobile.getText().toString().trim());
                startActivityForResult(intent, REQUEST_FORGOT);
            }
        });
    }

    private void attemptSignIn(View v) {
        GlobalData.hideSoftKeyboard(context);
        if (mAuthTask != null) {
            return;
        }
        etMobile.setError(null);
        etPassword.setError(null);

        String mobile = etMobile.getText().toString().trim();
        // Not trimmed, so leading or trailing spaces are sent exactly as typed.
        String password = etPassword.getText().toString();

        View focusView = null;
        // Password is checked before mobile. When both fail, focus ends on the mobile field.
        if (password.length() == 0) {
            etPassword.setError(getString(R.string.error_field_required));
            focusView = etPassword;
        }
        int check = Validator.validatePhoneNumber(mobile);
        // Result codes -3 and 0 get the invalid-number message and any other code apart from 1
        // gets the required-field message.
        if (check != 1) {
            switch (check) {
                case -3:
                case 0:
                    etMobile.setError(getString(R.string.error_invalid_mobile));
                    break;
                default:
                    etMobile.setError(getString(R.string.error_field_required));
                    break;
            }
            focusView = etMobile;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // The terms are agreed to once, before the first sign-in
        if (!CommonUtil.getSharePreferenceString(this, "SHARE_TNC_ACCEPTED", "0").equals("1")) {
            startActivityForResult(new Intent(this, ActivityTandC.class), REQUEST_TNC);
            return;
        }

        if (CommonUtil.isNetworkAvailable(this)) {
            mAuthTask = new SignInTask(v);
            // Form values are passed as name, value pairs, together with the device identifier
            // from CommonUtil.getIMEI.
            mAuthTask.executeContent("mobile", mobile, "password", password, "imei", CommonUtil.getIMEI(this));
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepting stores the flag and retries sign-in with the fields as they stand. Declining
        // only shows a hint, and the next tap opens the terms again.
        if (requestCode == REQUEST_TNC) {
            if (resultCode == Activity.RESULT_OK) {
                CommonUtil.setSharePreferenceString(this, "SHARE_TNC_ACCEPTED", "1");
                attemptSignIn(btSignIn);
            } else {
                GlobalData.showSnackBar(btSignIn, getString(R.string.signin_accept_terms), true);
            }
        } else if (requestCode == REQUEST_FORGOT && resultCode == Activity.RESULT_OK && data != null) {
            String mobile = data.getStringExtra("MOBILE");
            if (mobile != null) {
                etMobile.setText(mobile);
                etPassword.requestFocus();
            }
        }
    }

    private class SignInTask extends MyAsyncTask<String, Void, String> {

        public SignInTask(View view) {
            super(view);
        }

        @Override
        protected String doInBackground(String... params) {
            // Returned when the POST throws. Its message is what the failure branch shows.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://app.example:1000/Services1/index.php/loginConsumer", params);
            } catch (Exception e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Cleared first, so a new attempt is allowed whatever the outcome.
            mAuthTask = null;
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            BeanProfileDetails bean = null;
            try {
                bean = new Gson().fromJson(s, BeanProfileDetails.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            BeanProfileDetails.JsonArrayEntity user = null;
            // Success needs an ok status, at least one entry and a non-empty consumer id. Anything
            // else, including an unparsable reply, goes to the failure branch.
            if (bean != null && "ok".equalsIgnoreCase(bean.getStatus())
                    && bean.getJsonArray() != null && bean.getJsonArray().size() > 0) {
                user = bean.getJsonArray().get(0);
            }
            if (user != null && user.getConsumer_user_id() != null && user.getConsumer_user_id().length() > 0) {
                // The result is trimmed, so a missing last name leaves no trailing space.
                String name = ((user.getFname() == null ? "" : user.getFname()) + " "
                        + (user.getLname() == null ? "" : user.getLname())).trim();
                // Falls back to the number typed in the form when the reply has none.
                String mobile = user.getMobile() != null ? user.getMobile() : etMobile.getText().toString().trim();
                CommonUtil.setSharePreferenceString(context, "SHARE_USER_ID", user.getConsumer_user_id());
                CommonUtil.setSharePreferenceString(context, "SHARE_USER_NAME", name);
                CommonUtil.setSharePreferenceString(context, "SHARE_USER_EMAIL", user.getEmail() == null ? "" : user.getEmail());
                CommonUtil.setSharePreferenceString(context, "SHARE_USER_MOBILE", mobile);
                // Login type, user level and subscription flag are written as fixed values on this
                // path.
                CommonUtil.setSharePreferenceString(context, "SHARE_LOGIN_TYPE", "M");
                CommonUtil.setSharePreferenceString(context, "SHARE_USER_LEVEL", "1");
                CommonUtil.setSharePreferenceString(context, "SHARE_IS_SUBSCRIBED", "0");
                startActivity(new Intent(SignInActivity.this, HomePageActivity.class));
                finish();
            } else {
                // Uses the server's message when there is one, otherwise the same text as the
                // default reply.
                String message = bean != null && bean.getMessage() != null ? bean.getMessage()
                        : "No response from server, Please try again or try after some time";
                GlobalData.showSnackBar(view, message, true);
            }
        }

        @Override
        protected void onCancelled() {
            // Cleared here too, so a cancelled request does not block later attempts.
            mAuthTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(context, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }
}
