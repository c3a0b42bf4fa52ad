package com.lantenor.utils;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.lantenor.R;
import com.lantenor.beans.BeanPrescription;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

// process-wide order state, endpoint names and small UI helpers
public class GlobalData {

    private static final String TAG = "GlobalData";
    private static final String SERVICE_BASE_URL = "http://app.pharmacy-service.example:1000/Services1/index.php/";
    private static final String PROFILE_PIC_URL = "http://app.example:1000/Services1/index.php/uploadConsumerProfilePic";
    private static final String DATE_FORMAT = "dd MMM,yyyy";

    public static final String SERVICE_GET_ALL_ADDRESS = "getAllAddress";
    public static final String SERVICE_SET_NEW_ADDRESS = "setNewAddress";
    public static final String SERVICE_GET_ALL_PROVIDER = "getAllProvider";
    public static final String SERVICE_GET_PACKAGE_DETAILS = "getPackageDetails";
    public static final String SERVICE_GET_PLACE_ORDER = "getPlaceOrder";
    public static final String SERVICE_GET_PLACE_ORDER_LIST = "getPlaceOrderList";
    public static final String SERVICE_APPLY_PROMO = "applyPromo";
    public static final String SERVICE_CANCEL_ORDER = "cancelOrder";
    public static final String SERVICE_PLACE_ORDER = "placeOrder";

    // items and prescriptions of the order being built, and the screens of the current flow
    public static LinkedList<BeanTest> listTest = new LinkedList<BeanTest>();
    public static LinkedList<BeanPrescription> listPrescription = new LinkedList<BeanPrescription>();
    public static LinkedList<Activity> activitiesList = new LinkedList<Activity>();

    public static Toolbar initToolBar(final AppCompatActivity activity, String title, boolean back) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(back);
        }
        if (back) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
        return toolbar;
    }

    // the storage screen's root drawer; its END drawer holds NavigationDrawerFragment
    public static DrawerLayout initRightFragment(AppCompatActivity activity) {
        return (DrawerLayout) activity.findViewById(R.id.drawer_layout);
    }

    public static void finishAll() {
        if (activitiesList == null) {
            activitiesList = new LinkedList<Activity>();
            return;
        }
        for (Activity activity : new ArrayList<Activity>(activitiesList)) {
            if (activity != null && !activity.isFinishing()) activity.finish();
        }
        activitiesList.clear();
    }

    public static void showSnackBar(View view, String message, boolean isError) {
        if (view == null) {
            Log.w(TAG, "no view for message: " + message);
            return;
        }
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        if (isError) {
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorRed));
        }
        snackbar.show();
    }

    public static void hideSoftKeyboard(Context context) {
        if (!(context instanceof Activity)) return;
        Activity activity = (Activity) context;
        View focus = activity.getCurrentFocus();
        if (focus == null) focus = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    // no analytics library: the screen name goes to the log
    public static void sendToGoogleAnalytics(Activity activity, String screenName) {
        Log.i(TAG, "screen: " + screenName + " (" + activity.getClass().getSimpleName() + ")");
    }

    public static String getCurrentAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "no package info", e);
            return "";
        }
    }

    public static void updateFromPlayStaore(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            startIntent(activity, new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + activity.getPackageName());
        startIntent(activity, Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    // chat with the quick-order number (WhatsApp needs it saved as a contact)
    public static void sendWhatsapp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + quickNumber(activity)));
        intent.setPackage("com.whatsapp");
        startIntent(activity, intent);
    }

    public static void sendMail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.quick_contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - Quick Order");
        startIntent(activity, intent);
    }

    public static void sendSMS(Activity activity) {
        startIntent(activity, new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + quickNumber(activity))));
    }

    public static void callLantenor(Activity activity) {
        startIntent(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + quickNumber(activity))));
    }

    public static void saveContact(Context context, String name, String number) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        startIntent(context, intent);
    }

    public static boolean contactExists(Context context, String number) {
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(lookup,
                    new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            Log.e(TAG, "contact lookup failed", e);
            return false;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    // static twin of AddAddressActivity.setAddressToDb: refreshes SHARE_ALL_ADDRESS, finishes nothing
    public static void setAddressToDb(final Context context) {
        String userId = CommonUtil.getSharePreferenceString(context, "SHARE_USER_ID", "1");
        String locId = CommonUtil.getSharePreferenceString(context, "SHARE_CITY_ID", "1");
        if (!CommonUtil.isNetworkAvailable(context)) return;
        new MyAsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String str = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
                try {
                    str = WebCommunicator.setHttpPOSTCall(SERVICE_BASE_URL + SERVICE_GET_ALL_ADDRESS, params);
                } catch (Exception e) {
                    Log.e(TAG, "address list failed", e);
                }
                return str;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                BeanUserAddress beanUA = null;
                try {
                    beanUA = new Gson().fromJson(s, BeanUserAddress.class);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
                if (beanUA != null && beanUA.getStatus() != null && beanUA.getStatus().equalsIgnoreCase("ok")) {
                    CommonUtil.setSharePreferenceString(context, "SHARE_ALL_ADDRESS", s);
                }
            }
        }.executeContent("id_user", "" + userId, "is_default", "1", "location_id", locId);
    }

    // blocking: call it off the main thread
    @SuppressWarnings("deprecation")
    public static void uploadFileProfile(String path, String userId) {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(PROFILE_PIC_URL);
        try {
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("id_user", new StringBody(userId == null ? "" : userId));
            entity.addPart("image", new FileBody(new File(path)));
            httppost.setEntity(entity);
            HttpResponse response = httpclient.execute(httppost);
            String reply = EntityUtils.toString(response.getEntity());
            Log.i(TAG, "profile picture upload: " + response.getStatusLine().getStatusCode() + " " + reply);
        } catch (IOException e) {
            Log.e(TAG, "profile picture upload failed", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    // futureOnly: true lets the user pick today or later, false today or earlier
    public static void showDatePicker(Activity activity, View view, boolean futureOnly) {
        final TextView textView = (TextView) view;
        Calendar cal = Calendar.getInstance();
        try {
            Date shown = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(textView.getText().toString());
            if (shown != null) cal.setTime(shown);
        } catch (ParseException e) {
            // keep today
        }
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar picked = Calendar.getInstance();
                picked.set(year, month, day);
                textView.setText(formatDate(picked.getTime(), DATE_FORMAT));
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        long now = System.currentTimeMillis();
        if (futureOnly) {
            dialog.getDatePicker().setMinDate(now - 1000);
        } else {
            dialog.getDatePicker().setMaxDate(now);
        }
        dialog.show();
    }

    public static LatLng getMiddlePoint(GoogleMap map) {
        return map.getCameraPosition().target;
    }

    public static String getCompleteAddressString(Context context, double latitude, double longitude) {
        StringBuilder sb = new StringBuilder();
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(address.getAddressLine(i));
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "reverse geocoding failed", e);
        }
        return sb.toString();
    }

    public static String formatDate(Date date, String pattern) {
        return CommonUtil.formatDate(date, pattern);
    }

    private static String quickNumber(Context context) {
        return context.getString(R.string.quick_contact_number).replace(" ", "");
    }

    private static void startIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "No application found to complete this action", Toast.LENGTH_LONG).show();
        }
    }
}
