/*
 * Saves a new address for the address text and coordinates passed in through the intent extras,
 * then refreshes the locally cached address list. The Continue handler checks the name, the
 * address and the coordinates. It builds a JSON object from them plus stored user, contact and
 * city values, and posts it through AddCustomerAddressTask. When that post completes, the activity
 * result is set from the response status. setAddressToDb then fetches all addresses, stores the
 * raw response in shared preferences under SHARE_ALL_ADDRESS, and finishes the activity only after
 * that. lat and lng are shared by onCreate, onActivityResult and the Continue check.
 */
package com.lantenor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.Validator;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanRequestStatus;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult compares against before taking coordinates from a
     * returned intent.
     */
    private final int CODE = 101;
    Toolbar toolbar;
    private EditText etName;
    private EditText etHouseNumber;
    private EditText etBuilding;
    private EditText etAddress;
    private TextView tvContinue;
    private Context context;

    /**
     * Coordinates start at 0, and a pair that is still 0 and 0 when Continue is pressed blocks the
     * save.
     */
    double lat = 0;
    double lng = 0;

    CheckBox chkDefaultAddress;
    private TextView tvLat;
    private TextView tvLng;

    LinkedList<ContentValues> listAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_address);
        context = AddAddressActivity.this;

        //initialise toolbar
        toolbar = GlobalData.initToolBar(AddAddressActivity.this, getString(R.string.text_add_address), true);

        initActivity();

        //set present address
        Bundle b = getIntent().getExtras();
        // getExtras() is used without a null check, so the starting intent has to carry extras; a
        // missing LAT or LNG reads as 0.0 from the Bundle.
        etAddress.setText(b.getString("ADDRESS"));
        lat = b.getDouble("LAT");
        lng = b.getDouble("LNG");

        // Uses Java's default double-to-string conversion, so a latitude of 19.07 shows as Lat :
        // 19.07.
        tvLat.setText("Lat : " + lat);
        tvLng.setText("Lng : " + lng);
    }

    //initialise the activity elements
    private void initActivity() {

        //edit text
        etName = (EditText) findViewById(R.id.etName);
        etHouseNumber = (EditText) findViewById(R.id.etHouseNumber);
        etBuilding = (EditText) findViewById(R.id.btBuilding);

        etAddress = (EditText) findViewById(R.id.etAddress);

        //default address check
        chkDefaultAddress = (CheckBox) findViewById(R.id.chkDefaultAddress);
        tvContinue = (TextView) findViewById(R.id.tvContinue);

        tvLat = (TextView) findViewById(R.id.tvLat);
        tvLng = (TextView) findViewById(R.id.tvLong);

        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strName = etName.getText().toString();
                // Any result from checkForText other than 1 counts as invalid: the field shows an
                // error and the save stops there.
                if (Validator.checkForText(strName) != 1) {
                    etName.setError(getString(R.string.error_invalid_fname));
                    return;
                }

                // House number and building are not validated and go into the request as typed,
                // even when empty.
                String strHouseNo = etHouseNumber.getText().toString();
                String strBuilding = etBuilding.getText().toString();
                String strAddress = etAddress.getText().toString();
                if (Validator.checkForText(strAddress) != 1) {
                    etAddress.setError(getString(R.string.error_invalidate_address));
                    return;
                }

                // isdefault is sent as the string 1 when the box is checked and 0 otherwise.
                String strDefaultAdd = "";
                if (chkDefaultAddress.isChecked()) {
                    strDefaultAdd = "1";
                } else {
                    strDefaultAdd = "0";
                }
                // Rejected only when both values are exactly 0, so a pair such as 0 and 72.8
                // passes.
                if (lat == 0 && lng == 0){
                    tvLat.setError(getString(R.string.error_latitude));
                    tvLng.setError(getString(R.string.error_latitude));
                    return;
                }

                // Contact, user and city values come from shared preferences, with the given
                // defaults used when a key is absent.
                final String mobile = CommonUtil.getSharePreferenceString(AddAddressActivity.this, "SHARE_USER_MOBILE", "987654321");
                final String email = CommonUtil.getSharePreferenceString(AddAddressActivity.this, "SHARE_USER_EMAIL", "test_user@mail.example");
                String userId = CommonUtil.getSharePreferenceString(AddAddressActivity.this, "SHARE_USER_ID", "0");
                String locId = CommonUtil.getSharePreferenceString(AddAddressActivity.this, "SHARE_CITY_ID", "0");

                JSONObject obj = new JSONObject();
                try {
                    // id is left empty, and every value is put as a string, so a latitude of 19.07
                    // is sent as "19.07".
                    obj.put("id", "");
                    obj.put("id_user", userId);
                    obj.put("name", strName);
                    obj.put("house_number", strHouseNo);
                    obj.put("building", strBuilding);
                    obj.put("address", "" + strAddress);
                    obj.put("mobile", "" + mobile);
                    obj.put("email", "" + email);
                    obj.put("latitude", "" + lat);
                    obj.put("longitude", "" + lng);
                    obj.put("status", "1");
                    obj.put("isdefault", "" + strDefaultAdd);
                    obj.put("location_id", "" + locId);

                } catch (JSONException e) {
                    // A failed put is only logged, and the fields set up to that point are still
                    // sent.
                    e.printStackTrace();
                }
                if (CommonUtil.isNetworkAvailable(AddAddressActivity.this)) {
                    // The whole object travels as one string value under the parameter name json.
                    new AddCustomerAddressTask(null).executeContent("json", obj.toString());
                } else {
                    // Without a network the address is not sent and the screen stays open for
                    // another try.
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Posts the new address and then chains into setAddressToDb. The activity result is set before
     * that second call, so it is in place when the activity finishes.
     */
    private class AddCustomerAddressTask extends MyAsyncTask<String, Void, String> {
        public AddCustomerAddressTask(View view) {
            super(view);
        }

        @Override
        protected String doInBackground(String... params) {
            // Fallback returned when the POST throws; its fail status leads onPostExecute to
            // RESULT_CANCELED.
            String str = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                str = WebCommunicator.setHttpPOSTCall("http://app.pharmacy-service.example:1000/Services1/index.php/" + GlobalData.SERVICE_SET_NEW_ADDRESS, params);
            } catch (Exception e) {
            }
            return str;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Gson gson = new Gson();
            BeanRequestStatus bean = null;
            try {
                // A body that is not valid JSON leaves bean null, which is handled the same as a
                // failed status.
                bean = gson.fromJson(s, BeanRequestStatus.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (bean != null) {
                // Status is compared case-insensitively, so OK and ok both count as success.
                if (bean.getStatus() != null && bean.getStatus().equalsIgnoreCase("ok")) {
                    // address added to server successfully
                    AddAddressActivity.this.setResult(RESULT_OK);
                } else {
                    // address could not be added to server
                    AddAddressActivity.this.setResult(RESULT_CANCELED);
                }
            } else {
                AddAddressActivity.this.setResult(RESULT_CANCELED);
            }

            //update address in local storage from server.
            setAddressToDb(AddAddressActivity.this);
            // The refresh has already been started by setAddressToDb, whether the add succeeded or
            // failed; only this task's dialog is closed here.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(context, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }

    // method to update stored addresses from the server
    public void setAddressToDb(Context context) {
        // Reads the user and city ids fresh from shared preferences, using 1 for either when it is
        // absent.
        String userId = CommonUtil.getSharePreferenceString(context, "SHARE_USER_ID", "1");
        String locId = CommonUtil.getSharePreferenceString(context, "SHARE_CITY_ID", "1");

        // Without a network nothing is fetched and the activity stays open, with its result
        // already set.
        if (CommonUtil.isNetworkAvailable(AddAddressActivity.this)) {
            // Anonymous task built with the no-argument MyAsyncTask constructor. Its arguments are
            // name and value pairs: id_user, is_default fixed at 1, and location_id.
            new MyAsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String str = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
                    try {
                        str = WebCommunicator.setHttpPOSTCall("http://app.pharmacy-service.example:1000/Services1/index.php/" + GlobalData.SERVICE_GET_ALL_ADDRESS, params);
                    } catch (Exception e) {
                    }
                    return str;
                }

                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    // Parse the response here
                    Gson gson = new Gson();
                    BeanUserAddress beanUA = null;
                    try {
                        beanUA = gson.fromJson(s, BeanUserAddress.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // The cache is replaced only on an ok status, and then with the whole raw
                    // response string rather than the parsed bean.
                    if (beanUA != null && beanUA.getStatus() != null && beanUA.getStatus().equalsIgnoreCase("ok")) {
                        // store all addresses in shared preferences
                        CommonUtil.setSharePreferenceString(context, "SHARE_ALL_ADDRESS", s);
                    }
                    // Dismissal and finish run whatever the fetch returned. So the activity closes
                    // only after the refresh, handing back the result set by
                    // AddCustomerAddressTask.
                    if (pd != null) {
                        pd.dismiss();
                        pd = null;
                    }

                    //close current activity on finishing the api call
                    AddAddressActivity.this.finish();
                }

                @SuppressWarnings("deprecation")
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pd = new TransparentProgressDialog(context, R.drawable.progress);
                    pd.show();
                    pd.setCancelable(true);
                }
            }.executeContent("id_user", "" + userId, "is_default", "1", "location_id", locId);
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    // take over the coordinates returned with a successful result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coordinates are replaced only for this request code with RESULT_OK and a non-null
        // intent. A missing extra falls back to 0, which the Continue check rejects if both end up
        // 0.
        if (requestCode == CODE && resultCode == RESULT_OK && data != null) {
            lat = data.getDoubleExtra("LAT", 0);
            lng = data.getDoubleExtra("LNG", 0);
        }
    }
}
