/*
 * Lets the user ask for a password reset for a mobile number. The number field is filled from the
 * launching intent. The submit button checks connectivity, then validates the number and shows a
 * field error if it is rejected. A valid number is posted to the server by a background task that
 * shows a progress dialog. On an "ok" status the activity returns RESULT_OK with the number under
 * "MOBILE" and closes; otherwise the server's message or a generic error is shown.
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

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.Validator;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.utils.GlobalData;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    // UI references.
    private EditText mMobileView;
    private Button btSubmit;
    Toolbar toolbar;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        context = ForgotPasswordActivity.this;
        toolbar = GlobalData.initToolBar(this, getResources().getString(R.string.title_activity_forgot), true);
        initActivity();
    }

    private void initActivity(){
        mMobileView = (EditText) findViewById(R.id.mobile);

        try{
            // getExtras() returns null when the activity starts without extras; the resulting
            // exception is caught, so the field simply stays empty.
            String mob = getIntent().getExtras().getString("BUNDLE_MOBILE");
            mMobileView.setText(mob);
        }catch (Exception e){
            e.printStackTrace();
        }

        btSubmit = (Button) findViewById(R.id.forgotPassworrd);
        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitData(v);
            }
        });
    }

    private void submitData(View v){
        GlobalData.hideSoftKeyboard(context);
        if(!CommonUtil.isNetworkAvailable(context)){
            GlobalData.showSnackBar(v, "Can't connect to the Internet. Please check your mobile data or Wifi connection", false);
            return;
        }

        // Reset errors.
        mMobileView.setError(null);
        String mobile = mMobileView.getText().toString().trim();

        // 1 means the number is valid
        int check = Validator.validatePhoneNumber(mobile);
        // Only a result of 1 sends the request. -3 and 0 show the invalid-mobile error, -2 and -1
        // show the required-field error, and any other code returns with no message.
        if (check != 1) {
            switch (check){
                case -3:
                case 0:
                    mMobileView.setError(getString(R.string.error_invalid_mobile));
                    mMobileView.requestFocus();
                    break;
                case -2:
                case -1:
                    mMobileView.setError(getString(R.string.error_field_required));
                    mMobileView.requestFocus();
                    break;
                default:
                    break;
            }
        } else {
            // Show a progress spinner, and kick off a background task to
            // request the password reset on the remote server.
            if (CommonUtil.isNetworkAvailable(ForgotPasswordActivity.this))
                new ForgotPassword(v).executeContent("mobile", mobile+"");
            else
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    private class ForgotPassword extends MyAsyncTask<String, Void, String> {


        public ForgotPassword(View view) {
            super(view);
        }

        @Override
        protected String doInBackground(String... params) {
            // Fallback reply in the server's own shape: if the POST throws, this string is
            // returned, so onPostExecute takes the non-ok branch and shows its message as an
            // error.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://api.pharmacy-service.example:1000/Services1/index.php/forgotConsumerPassword",params);
            }
            catch (Exception e) {

            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Both "status" and "message" are required; a missing key or an unparseable reply
                // throws JSONException and ends in the generic error snackbar.
                JSONObject obj = new JSONObject(s);
                String status = obj.getString("status");
                String message = obj.getString("message");

                if(status.equalsIgnoreCase("ok")){
                    GlobalData.showSnackBar(view, message, false);
                    // The value is not kept, but a reply without "activationcode" throws here, so
                    // even an ok status then ends in the catch branch and the activity stays open.
                    obj.getString("activationcode");

                    Intent resultIntent = new Intent();
                    // The caller receives the field text untrimmed, as it is at completion time,
                    // while the request carried the trimmed value.
                    resultIntent.putExtra("MOBILE", mMobileView.getText().toString());
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }else {
                    GlobalData.showSnackBar(view, message, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                GlobalData.showSnackBar(view, "No response from server, Please try again or try after some time", true);
            }
            // Runs after both branches and after the catch, so the dialog from onPreExecute is
            // closed on every outcome.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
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
