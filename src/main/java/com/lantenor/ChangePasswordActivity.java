/*
 * Change-password screen. submitData clears old errors, checks that all three fields are filled
 * and that the confirmation matches, and, when a network is available, starts ChangePasswordTask
 * with the stored user id and both passwords. The task shows a spinning dialog, posts in the
 * background and falls back to a fixed failure JSON on any exception. It then dismisses the dialog
 * and passes the reply to JSONParser.parseResult. The activity closes only when that returns true.
 */
package com.lantenor;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.parser.JSONParser;
import com.lantenor.utils.GlobalData;

public class ChangePasswordActivity extends AppCompatActivity {
    Toolbar toolbar;
    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    /**
     * Holds the activity itself; the inner task uses it for the dialog and for parsing the reply.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        context = this;
        toolbar = GlobalData.initToolBar(this, getString(R.string.change_password_title), true);

        etOldPassword = (EditText) findViewById(R.id.etOldPassword);
        etNewPassword = (EditText) findViewById(R.id.etNewPassword);
        etConfirmPassword = (EditText) findViewById(R.id.etConfirmPassword);
        Button btChangePassword = (Button) findViewById(R.id.btChangePassword);
        btChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitData(v);
            }
        });
    }

    private void submitData(View v) {
        GlobalData.hideSoftKeyboard(context);
        // Errors from an earlier attempt are cleared, so only the current problems are shown.
        etOldPassword.setError(null);
        etNewPassword.setError(null);
        etConfirmPassword.setError(null);

        String oldPassword = etOldPassword.getText().toString();
        String newPassword = etNewPassword.getText().toString();
        String confirmPassword = etConfirmPassword.getText().toString();

        // The checks run from the bottom field upward, and each later one overwrites focusView, so
        // focus lands on the topmost field with an error. Example: empty old and confirm fields
        // put focus on the old-password field.
        EditText focusView = null;
        if (confirmPassword.length() == 0) {
            etConfirmPassword.setError(getString(R.string.error_field_required));
            focusView = etConfirmPassword;
        } else if (!confirmPassword.equals(newPassword)) {
            etConfirmPassword.setError(getString(R.string.change_password_mismatch));
            focusView = etConfirmPassword;
        }
        if (newPassword.length() == 0) {
            etNewPassword.setError(getString(R.string.error_field_required));
            focusView = etNewPassword;
        }
        if (oldPassword.length() == 0) {
            etOldPassword.setError(getString(R.string.error_field_required));
            focusView = etOldPassword;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        if (CommonUtil.isNetworkAvailable(context)) {
            // "0" is sent when no user id is stored.
            String userId = CommonUtil.getSharePreferenceString(context, "SHARE_USER_ID", "0");
            // The arguments alternate name, value, as setHttpPOSTCall expects.
            new ChangePasswordTask(v).executeContent("id_user", userId, "old_password", oldPassword, "new_password", newPassword);
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    private class ChangePasswordTask extends MyAsyncTask<String, Void, String> {

        public ChangePasswordTask(View view) {
            super(view);
        }

        @Override
        protected String doInBackground(String... params) {
            // This reply is returned when the call throws, so onPostExecute always gets a JSON
            // string, with status "fail" in this case.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://app.example:1000/Services1/index.php/changeConsumerPassword", params);
            } catch (Exception e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // pd is set in onPreExecute, but the check still guards against a dialog that was
            // never created or was already dismissed.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            if (JSONParser.parseResult(context, s)) {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created on the UI thread before doInBackground starts, and stored in
            // the pd field inherited from MyAsyncTask.
            pd = new TransparentProgressDialog(context, R.drawable.progress);
            pd.show();
            // This overrides the dialog's non-cancelable default, so the back key can close it;
            // closing it does not stop the request.
            pd.setCancelable(true);
        }
    }
}
