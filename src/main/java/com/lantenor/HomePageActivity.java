/*
 * Runs the app's home screen: it routes an incoming push-notification payload to a detail screen,
 * builds a navigation drawer, loads a grid of service categories for the stored city, and
 * registers the device for push messages. Network work runs in MyAsyncTask subclasses whose
 * onPostExecute updates the activity's fields and views on the main thread. Shared preferences
 * carry state across screens: the city id picked in SelectCityActivity drives the category
 * request, a category tap stores SHARE_CATEGORY_ID, and logout blanks the user keys. initActivity
 * must run before showCity and onResume, since both write into views it looks up.
 */
package com.lantenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanGsonCategory;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.image.SmartImageView;
import com.lantenor.parser.JSONParser;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePageActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    Toolbar toolbar;
    ConnectionDetector cd;
    NavigationView navigationView;

    /**
     * Holds the server-registration task started by initGCM; it is set back to null when that task
     * finishes, so onDestroy only cancels one still running.
     */
    AsyncTask<String, Void, Void> mRegisterTask;

    /**
     * Registered in initGCM, and only when a connection is found, for broadcasts with the action
     * com.lantenor.DISPLAY_MESSAGE. It reads the message extra, then acquires and at once releases
     * the wake lock through WakeLocker.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getExtras().getString("message");
            // Waking up mobile if it is sleeping
            WakeLocker.acquire(getApplicationContext());
            WakeLocker.release();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_page);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        GlobalData.sendToGoogleAnalytics(HomePageActivity.this, "HOME_PAGE");
        // Stored for Logouttask, which later finishes the task stack and starts the sign-in screen
        // through this field.
        context = this;

        Bundle b = getIntent().getExtras();

        // A launch from a push notification carries its JSON payload under GCM_NOTIFICATION; the
        // payload's type picks the screen opened on top of this one, while the home page still
        // finishes setting itself up below it. For example {"type":"G_NOTF","order_id":"12"}
        // copies "12" into BUNDLE_ORDER_ID and opens NotificationActivity with the whole bundle.
        if (b != null && b.containsKey("GCM_NOTIFICATION")) {
            JSONObject jsonobj = new JSONObject();
            String type = null;
            // If the payload is not valid JSON or lacks type, type stays null and none of the
            // branches below match, so no screen is opened. A missing order_id fails after type
            // was already read, so the routing still happens without BUNDLE_ORDER_ID.
            try {
                jsonobj = new JSONObject(b.getString("GCM_NOTIFICATION"));
                type = jsonobj.getString("type");
                b.putString("BUNDLE_ORDER_ID", jsonobj.getString("order_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if ("P_NOTF".equalsIgnoreCase(type)) {
                try {
                    // Package notifications reuse order_id as the package id, falling back to "0"
                    // when it cannot be read.
                    b.putString("BUNDLE_PACKAGE_ID", jsonobj.getString("order_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    b.putString("BUNDLE_PACKAGE_ID", "0");
                }
                b.putBoolean("BUNDLE_PACKAGE_NOTIFICATION", true);
                startActivity(new Intent(HomePageActivity.this, PackageNotificationDetailsActivity.class)
                        .putExtras(b));

            } else if ("G_NOTF".equalsIgnoreCase(type)) {
                startActivity(new Intent(HomePageActivity.this, NotificationActivity.class)
                        .putExtras(b));
            } else if ("NEW_MESSAGE".equalsIgnoreCase(type)) {
                startActivity(new Intent(HomePageActivity.this, MyPlacedOrderDetailsActivity.class)
                        .putExtras(b));
            } else if ("O_NOTF".equalsIgnoreCase(type)) {
                startActivity(new Intent(HomePageActivity.this, MyStorageActivity.class)
                        .putExtras(b));
            }
        }

        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's menu button to the drawer; syncState shows the icon
        // matching the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // initActivity uses navigationView for the header title, so it must follow the lookup
        // above, and showCity needs the tvCity that initActivity assigns.
        initActivity();

        showCity();

        if (CommonUtil.isNetworkAvailable(HomePageActivity.this)) {
            // The category request sends location_id with the stored city id, or "1" when no city
            // has been saved yet; the strings are laid out as a name followed by its value.
            new GetCategory().executeContent(new String[]
                    {"location_id", CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_CITY_ID", "1")});

        } else {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.text_check_internet),
                    Snackbar.LENGTH_LONG).show();
        }

        // An empty address cache, as on first run or after logout, makes GlobalData fill it again.
        if (CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_ALL_ADDRESS", "")
                .equalsIgnoreCase("")) {
            GlobalData.setAddressToDb(HomePageActivity.this);
        }

        initGCM();

        // For Select location
        if (CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_USER_LEVEL", "0")
                .equalsIgnoreCase("1")) {
            // Users whose stored level is "1" are sent to the city picker straight away; its
            // result comes back through onActivityResult with RETIRN_ID.
            selectLocation();
        }


        // Subscription is checked only until the flag has been stored as "1";
        // CheckSubscriptionTask sets it, and neither this class nor logout sets it back.
        if (!CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_IS_SUBSCRIBED", "0")
                .equalsIgnoreCase("1")) {
            String userId = CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_USER_ID", "0");
            new CheckSubscriptionTask().executeContent("consumer_user_id", userId);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so a name changed elsewhere shows in the drawer
        // header; an empty name gives the greeting without a name.
        String name = CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_USER_NAME", "");
        if (name.equals("")) {
            tvTitle.setText("Welcome to PharmaCare.");
        } else {
            tvTitle.setText(name + ", Welcome to PharmaCare.");
        }

        // Each visit to the home page empties the shared activitiesList, creating it the first
        // time when it is still null.
        if (GlobalData.activitiesList != null) {
            GlobalData.activitiesList.clear();
        } else {
            GlobalData.activitiesList = new LinkedList<>();
        }

    }

    TextView tvCity, tvTitle;
    private GridViewScrollable gvsGrid;

    /**
     * Looks up the grid and city label and hooks tapping the city to the city picker. The title
     * view lives in the drawer header, so it is found through the header view at index 0, not
     * through findViewById on the activity.
     */
    private void initActivity() {
        gvsGrid = (GridViewScrollable) findViewById(R.id.cgvCategory);

        gvsGrid.setExpanded(true);


        tvCity = (TextView) findViewById(R.id.tvCity);
        tvCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLocation();
            }
        });

        tvTitle = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvTitle);

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer; only when the drawer is already closed does it ask
        // whether to leave.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            openAlert();
        }
    }

    /**
     * Yes finishes only this activity, not others still in the task; No just closes the dialog.
     */
    private void openAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomePageActivity.this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder
                .setMessage("Do you wish to close this app?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                        HomePageActivity.this.finish();
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Each item opens a screen, shares or rates the app, shows the quick-order dialog or logs
        // out; whatever was chosen, the drawer is closed and true is returned so the item is shown
        // as selected.
        switch (id) {
            case R.id.nav_profile:
                startActivity(new Intent(HomePageActivity.this, ProfileActivity.class));

                break;

            case R.id.nav_my_orders:
                startActivity(new Intent(HomePageActivity.this, MyPlacedOrderList.class));

                break;

            case R.id.nav_address:
                startActivity(new Intent(HomePageActivity.this, SelectAddressActivity.class));

                break;

            case R.id.nav_quick_order:
                GlobalData.sendToGoogleAnalytics(HomePageActivity.this, "QUICK_ORDER");
                showDialog();
                break;

            case R.id.nav_promotion:
                startActivity(new Intent(HomePageActivity.this, PromocodeActivity.class));

                break;

            case R.id.nav_rate:
                GlobalData.sendToGoogleAnalytics(HomePageActivity.this, "RATE_APP");
                GlobalData.updateFromPlayStaore(HomePageActivity.this);

                break;

            case R.id.nav_share:
                GlobalData.sendToGoogleAnalytics(HomePageActivity.this, "SHARE_APP");
                GlobalData.shareApp(HomePageActivity.this);
                break;

            case R.id.nav_about:
                startActivity(new Intent(HomePageActivity.this, ChangePasswordActivity.class));
                break;

            case R.id.nav_logout:
                logOut();
                break;

        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends the stored user id (or "0") and the device IMEI to the server, with the toolbar as the
     * view for result messages; without a network only a snackbar appears and nothing is cleared.
     */
    private void logOut() {
        String id_user = CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_USER_ID", "0");
        String imei = CommonUtil.getIMEI(HomePageActivity.this);

        if (CommonUtil.isNetworkAvailable(HomePageActivity.this)) {
            new Logouttask(toolbar).executeContent("id_user", id_user + "", "imei", imei + "");
        } else {
            Snackbar.make(findViewById(android.R.id.content),
                    getString(R.string.text_check_internet),
                    Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the category list for one city and shows it in the grid. A progress dialog is opened
     * in onPreExecute and dismissed at the end of onPostExecute, whatever the result.
     */
    private class GetCategory extends MyAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // A call that throws leaves this fallback in place, so onPostExecute still gets JSON
            // with status fail and a message to show instead of the grid.
            String jsonresult = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                jsonresult = WebCommunicator.setHttpPOSTCall("http://app.pharmacare.example:1000/Services1/index.php/getCategory", params);
            } catch (Exception e) {
            }


            return jsonresult;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Gson gson = new Gson();
            try {
                // A body that is not valid JSON for BeanGsonCategory sets beanCategory to null,
                // which leads to the empty-grid branch.
                beanCategory = gson.fromJson(s, BeanGsonCategory.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                beanCategory = null;
            }

            // The adapter is only built when the server said ok and sent at least one category,
            // which lets ProductCatAdapter read the list without null checks. The same adapter
            // object also handles taps.
            if (beanCategory != null && beanCategory.getStatus() != null &&
                    beanCategory.getStatus().equalsIgnoreCase("ok") &&
                    beanCategory.getJsonArray() != null &&
                    beanCategory.getJsonArray().size() > 0) {

                adapter = new ProductCatAdapter();
                gvsGrid.setAdapter(adapter);
                gvsGrid.setOnItemClickListener(adapter);

            } else {
                // Removing the adapter drops categories from an earlier city so the empty view
                // below can show.
                gvsGrid.setAdapter(null);
            }

            // tvError gets the server's message and becomes the grid's empty view, so it appears
            // only while the grid has no items. When beanCategory is null the exception is caught
            // here and the label keeps its earlier text.
            try {
                TextView tv = (TextView) findViewById(R.id.tvError);
                tv.setText(beanCategory.getMessage());
                gvsGrid.setEmptyView(tv);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(HomePageActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }

    /**
     * Latest parsed category response. GetCategory replaces it and then either attaches a new
     * adapter or removes the old one in the same main-thread call, so the grid never draws from a
     * failed result.
     */
    BeanGsonCategory beanCategory;
    private Context context;
    ProductCatAdapter adapter;

    /**
     * Shows each category as an image and a name, and also handles taps on the grid.
     */
    class ProductCatAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            // Relies on GetCategory attaching this adapter only after checking that the list is
            // present and non-empty.
            return beanCategory.getJsonArray().size();
        }

        @Override
        public Object getItem(int position) {
            return beanCategory.getJsonArray().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // Rows are inflated once and reused; the ViewHolder kept in the tag saves repeated
            // findViewById calls on recycled rows.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();

                row = inflater.inflate(R.layout.adapter_category, parent, false);
                holder = new ViewHolder();

                holder.ibImage = (SmartImageView) row.findViewById(R.id.ibImage);
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
                holder.flLayout = (FrameLayout) row.findViewById(R.id.flLayout);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            BeanGsonCategory.JsonArrayEntity bean = beanCategory.getJsonArray().get(position);

            // The image is picked from the category type; a type not listed here sets no image, so
            // a reused row keeps the picture it had before.
            switch (bean.getType()) {
                case "PHARMACY":
                    holder.ibImage.setImageResource(R.drawable.bg_medicine);
                    break;
                case "DIAGNOSTICS":
                    holder.ibImage.setImageResource(R.drawable.bg_diagnostics);
                    break;
                case "HEALTHPACKAGES":
                    holder.ibImage.setImageResource(R.drawable.bg_package);
                    break;
                case "HOMECARE":
                    holder.ibImage.setImageResource(R.drawable.home_care);
                    break;
                case "EMERGENCY":
                    holder.ibImage.setImageResource(R.drawable.emergency_services);
                    break;
                case "FINDDOCTOR":
                    holder.ibImage.setImageResource(R.drawable.find_doctor);
                    break;
                case "STORAGE":
                    holder.ibImage.setImageResource(R.drawable.bg_storage);
                    break;
            }
            holder.tvTitle.setText(bean.getName());


            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Both shared lists are replaced with new empty ones before any category opens, so
            // entries from an earlier visit are not kept.
            GlobalData.listTest = new LinkedList<>();
            GlobalData.listPrescription = new LinkedList<>();
            // Each known type stores its own SHARE_CATEGORY_ID, "1" to "7", before opening its
            // screen. EMERGENCY and FINDDOCTOR open the same SearchOtherServicesActivity, so the
            // stored id, "5" or "6", is what differs between them. Types not listed reach the
            // default and show a snackbar instead.
            switch (beanCategory.getJsonArray().get(position).getType()) {
                case "PHARMACY":
                    GlobalData.sendToGoogleAnalytics(HomePageActivity.this, "MEDICINE");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CATEGORY_ID", "1");
                    startActivity(new Intent(HomePageActivity.this, SelectImageActivity.class));
                    break;
                case "DIAGNOSTICS":
                    // Unlike PHARMACY, which logs the fixed name MEDICINE, these cases log the
                    // type text itself; HOMECARE and the later types log nothing.
                    GlobalData.sendToGoogleAnalytics(HomePageActivity.this,
                            beanCategory.getJsonArray().get(position).getType());
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CATEGORY_ID", "2");
                    startActivity(new Intent(HomePageActivity.this, SearchTestActivity.class));
                    break;
                case "HEALTHPACKAGES":
                    GlobalData.sendToGoogleAnalytics(HomePageActivity.this,
                            beanCategory.getJsonArray().get(position).getType());
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CATEGORY_ID", "3");
                    startActivity(new Intent(HomePageActivity.this, PackagesActivity.class));
                    break;
                case "HOMECARE":
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CATEGORY_ID", "4");
                    startActivity(new Intent(HomePageActivity.this, HomeCareActivity.class));
                    break;
                case "EMERGENCY":
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CATEGORY_ID", "5");
                    startActivity(new Intent(HomePageActivity.this, SearchOtherServicesActivity.class));
                    break;
                case "FINDDOCTOR":
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CATEGORY_ID", "6");
                    startActivity(new Intent(HomePageActivity.this, SearchOtherServicesActivity.class));
                    break;
                case "STORAGE":
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CATEGORY_ID", "7");
                    startActivity(new Intent(HomePageActivity.this, MyStorageActivity.class));
                    break;
                default:
                    Snackbar.make(view, "This module is not ready yet, please wait for some time", Snackbar.LENGTH_LONG).show();
                    break;
            }

        }

        class ViewHolder {

            FrameLayout flLayout;
            SmartImageView ibImage;
            TextView tvTitle;

        }

    }

    /**
     * Asks the server whether the user is subscribed and, when JSONParser.parseIsSubscribed
     * reports true, stores SHARE_IS_SUBSCRIBED as "1" so onCreate skips the check next time. Any
     * other answer leaves the preference unchanged. A call that throws returns null, which is
     * handed to the parser as it is.
     */
    class CheckSubscriptionTask extends MyAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String response = null;
            try {
                response = WebCommunicator.setHttpPOSTCall("http://www.pharmacare.example/webapi/IsSubscribed", params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (JSONParser.parseIsSubscribed(HomePageActivity.this, s)) {
                CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_IS_SUBSCRIBED", "1");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }


    /**
     * Logs the user out on the server and, on status ok, clears the stored user data and restarts
     * at the sign-in screen. The view given to the constructor is the one passed to its snackbars.
     */
    private class Logouttask extends MyAsyncTask<String, Void, String> {

        public Logouttask(View view) {
            super(view);
        }

        @Override
        protected String doInBackground(String... params) {

            String jsonresult = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";

            try {
                jsonresult = WebCommunicator.setHttpPOSTCall("http://app.pharmacare.example:1000/Services1/index.php/logoutConsumer", params);
            } catch (Exception e) {
            }

            return jsonresult;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // A reply that is not JSON or lacks status or message is only logged; nothing is
                // cleared and the user stays signed in.
                JSONObject obj = new JSONObject(s);

                String status = obj.getString("status");
                String message = obj.getString("message");

                if (status.equalsIgnoreCase("ok")) {

                    GlobalData.showSnackBar(view, message, false);

                    // Keys not in this list, such as SHARE_USER_ID, SHARE_LOGIN_TYPE and
                    // SHARE_IS_SUBSCRIBED, keep their values.
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_ALL_ADDRESS", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CATEGORY_ID", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CITY_ID", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CITY_NAME", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_CITY_JSON", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_LONGITUTE", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_LATITUTE", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_USER_LEVEL", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_USER_EMAIL", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_USER_NAME", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_USER_SOCIAL_ID", "");
                    CommonUtil.setSharePreferenceString(HomePageActivity.this, "SHARE_USER_SOCIAL_IMAGE", "");

                    // finishAffinity closes this activity and those below it in the same task, so
                    // the sign-in screen started next is what remains; context is this activity,
                    // saved in onCreate.
                    ActivityCompat.finishAffinity(((Activity) context));

                    Intent intent = new Intent(context, SignInActivity.class);
                    Bundle b = new Bundle();

                    // The login type survives the clearing above, so it is passed on to the
                    // sign-in screen, defaulting to "M" when none was stored.
                    b.putString("BUNDLE_LOGOUT_TYPE",
                            CommonUtil.getSharePreferenceString(HomePageActivity.this,
                                    "SHARE_LOGIN_TYPE", "M"));

                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent.putExtras(b));
                } else {
                    GlobalData.showSnackBar(view, message, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The progress dialog is dismissed on every path, including a JSON failure.
            if (pd != null && pd.isShowing()) pd.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new TransparentProgressDialog(HomePageActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }

    /**
     * Request code that ties the city picker's result back to onActivityResult.
     */
    private static final int RETIRN_ID = 101;

    /**
     * Opens the city picker with SHARE_RETURN set and waits for a result; called on start for
     * users at level "1" and when the city label is tapped.
     */
    public void selectLocation() {
        Bundle b = new Bundle();
        b.putBoolean("SHARE_RETURN", true);
        startActivityForResult(new Intent(HomePageActivity.this, SelectCityActivity.class).putExtras(b), RETIRN_ID);

    }

    /**
     * Leaves the label's current text when no city name is stored or it is empty, as after logout.
     */
    private void showCity() {
        String city = CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_CITY_NAME", null);
        if (city != null && city.length() > 0) {
            tvCity.setText(city);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The city label and categories are reloaded whatever the result code, so backing out of
        // the picker still repeats the request for the stored city.
        if (requestCode == RETIRN_ID) {
            showCity();
            if (CommonUtil.isNetworkAvailable(HomePageActivity.this)) {
                new GetCategory().executeContent(new String[]{"location_id", CommonUtil.getSharePreferenceString(HomePageActivity.this, "SHARE_CITY_ID", "1")});
            } else {
                Snackbar.make(findViewById(android.R.id.content),
                        getString(R.string.text_check_internet),
                        Snackbar.LENGTH_LONG).show();
            }

        }

    }


    /**
     * Registers the device for push messages only when a connection is present. With no stored
     * registration id it asks GCM for one; with an id already present it reports it to the server
     * on a background task, sending the IMEI, the id, fixed user and device type values, and the
     * app version.
     */
    private void initGCM() {
        // Connection detector
        cd = new ConnectionDetector(getApplicationContext());

        // Check if Internet present
        if (cd.isConnectingToInternet()) {

            // checkManifest fails early when the manifest lacks the entries GCM needs.
            GCMRegistrar.checkManifest(this);

            registerReceiver(mHandleMessageReceiver,
                    new IntentFilter("com.lantenor.DISPLAY_MESSAGE"));

            // Get GCM registration id
            final String regId = GCMRegistrar.getRegistrationId(this);

            // Check if regid already presents
            if (regId.equals("")) {
                // Registration is not present, register now with GCM
                GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
            } else {
                // Register on our server off the UI thread; the task is cancelled in onDestroy()
                final Context context = this;
                mRegisterTask = new AsyncTask<String, Void, Void>() {

                    @Override
                    protected Void doInBackground(String... params) {
                        ServerUtilities.register(context, params);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Clearing the field here means onDestroy will not try to cancel a task
                        // that has already finished.
                        mRegisterTask = null;
                    }

                };

                String ver = GlobalData.getCurrentAppVersion(HomePageActivity.this);
                mRegisterTask.execute("imei", CommonUtil.getIMEI(HomePageActivity.this), "gcm_key", regId, "user_type", "1", "device_type", "1", "version", ver);

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering sits in a try because the receiver is only registered when initGCM found a
        // connection, and unregisterReceiver throws for a receiver that was never registered.
        if (mRegisterTask != null) {
            mRegisterTask.cancel(true);
        }
        try {
            unregisterReceiver(mHandleMessageReceiver);
            GCMRegistrar.onDestroy(this);
        } catch (Exception e) {
            Log.e("UnRegister Receiver", "> " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Labels and icons for the quick-order grid, matched by index; QuickOrderAdapter counts by
     * imageRes and indexes actionList with the same position, so both arrays must keep the same
     * length.
     */
    String[] actionList = {"Whatsapp", "Email", "SMS", "Call"};
    int[] imageRes = {R.drawable.quick_whatsapp, R.drawable.quick_email, R.drawable.quick_sms, R.drawable.quick_call};


    /**
     * Shows the quick-order choices in a grid dialog. Positions 0 to 3 follow the array order:
     * messaging, email, SMS and call. The dialog is closed after any choice.
     */
    private void showDialog() {
        final Dialog dialog = new Dialog(HomePageActivity.this, R.style.Theme_Dialog);
        dialog.setContentView(R.layout.custom_grid);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        GridView lv = (GridView) dialog.findViewById(R.id.lv);

        QuickOrderAdapter adapter = new QuickOrderAdapter();
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // The first action messages the quick-order number only if it is already
                        // in the phone's contacts; otherwise the user is asked to save it, and no
                        // message goes out on that tap.
                        boolean flag = GlobalData.contactExists(HomePageActivity.this, getString(R.string.quick_contact_number));
                        if (flag) {
                            GlobalData.sendWhatsapp(HomePageActivity.this);
                        } else {
                            openWhatsappAlert();
                        }
                        break;

                    case 1:
                        GlobalData.sendMail(HomePageActivity.this);
                        break;

                    case 2:
                        GlobalData.sendSMS(HomePageActivity.this);
                        break;

                    case 3:
                        GlobalData.callLantenor(HomePageActivity.this);
                        break;
                }
                dialog.cancel();
            }
        });


        tvTitle.setText(getString(R.string.button__quick_order));
        dialog.show();
    }

    /**
     * Save stores the quick-order number as a contact named after the app; Dismiss just closes the
     * alert. Either way nothing is sent, so the user taps the action again afterwards.
     */
    private void openWhatsappAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomePageActivity.this);
        alertDialogBuilder
                .setMessage(getString(R.string.quick_whatsapp_message))
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        GlobalData.saveContact(HomePageActivity.this, HomePageActivity.this.getString(R.string.app_name), HomePageActivity.this.getString(R.string.quick_contact_number));
                        dialog.cancel();
                    }
                })

                .setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Feeds the quick-order grid from actionList and imageRes; getItem returns the label at that
     * index and getItemId the position itself.
     */
    class QuickOrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageRes.length;
        }

        @Override
        public Object getItem(int position) {
            return actionList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();

                // Rows are inflated once and reused through the ViewHolder in the tag, as in
                // ProductCatAdapter.
                row = inflater.inflate(R.layout.adapter_quick_order, parent, false);
                holder = new ViewHolder();

                holder.ibImage = (SmartImageView) row.findViewById(R.id.ibImage);
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.ibImage.setImageResource(imageRes[position]);
            holder.tvTitle.setText(actionList[position]);

            return row;
        }

        class ViewHolder {

            SmartImageView ibImage;
            TextView tvTitle;
        }

    }
}
