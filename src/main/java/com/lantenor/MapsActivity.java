/*
 * Shows a map and a scrollable grid of providers for the current order, fetched from a web service
 * around either the user's default saved address or the stored city centre. onCreate reads the
 * order and provider extras, wires the near-me button, checks the default address's city and
 * requests the map; onMapReady then calls setMyDefaultAddressOnMap, which clears the map, drops a
 * home marker and starts GetProviderTask. The task's onPostExecute replaces the shared bean field,
 * rebuilds the adapter, pins providers and attaches the panel listener. Tapping a grid row copies
 * that provider's test ids, prices and names into beanOrderDetails and opens the order details
 * screen, unless an address check first sends the user to pick an address.
 */
package com.lantenor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanProviderList;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.utils.GlobalData;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the shared state between the map callbacks, the background request and the adapter; all of
 * it is touched on the main thread except the POST inside doInBackground.
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "DemoActivity";
    /**
     * Null until onMapReady delivers the map; the ACTIVITY_CODE result path checks it before
     * drawing.
     */
    private GoogleMap mMap;

    GridViewScrollable gridViewProvider;
    ProviderListAdapter adapter;
    /**
     * catId is re-read from preferences on every getProviders call; the value "1" sends no product
     * ids and hides totals and test rows in the grid, any other value sends the order's test ids.
     */
    String catId, webServiceName;
    Context context;
    Button btNearMe;
    Toolbar toolbar;
    /**
     * Arrives through the intent extras; startNewActivity creates an empty one if it is still null
     * when a row is tapped.
     */
    private BeanOrderDetails beanOrderDetails;

    /**
     * Shared by the adapter, showPinOnMap and startNewActivity, and replaced by every provider
     * response; it becomes null when the response cannot be parsed.
     */
    BeanProviderList bean;
    /**
     * Request code for the location picker opened from openAlert.
     */
    private static final int ACTIVITY_CODE = 101;

    /**
     * Request code for the address picker opened when the default address belongs to another city.
     */
    public static final int DEFAULT_CODE = 222;
    /**
     * True means the next search uses the default address with addr_flag "1"; false means the
     * stored city centre with addr_flag "0". The button and the menu item both flip it.
     */
    private boolean isNearMe = true;
    private TextView tvSelect;
    /**
     * Set true in onCreate and cleared the first time the panel expands.
     */
    private boolean flag = true;
    /**
     * Stays null until the first successful provider response, so the menu actions and back
     * handling check it before use.
     */
    private SlidingUpPanelLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        // Registers this screen in the shared GlobalData.activitiesList.
        GlobalData.activitiesList.add(this);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        context = this;
        flag = true;
        toolbar = GlobalData.initToolBar(this, "Providers", true);


        Bundle b = getIntent().getExtras();
        // The order details extra is read without a guard, so an intent with no extras fails here
        // before anything else runs.
        beanOrderDetails = (BeanOrderDetails) b.getSerializable("BUNDLE_ORDER_DETAILS");

        try {
            // A provider list of another type makes the cast throw; the catch then leaves bean
            // null so getCount reports an empty grid.
            bean = (BeanProviderList) b.getSerializable("BUNDLE_PROVIDER_LIST");

        } catch (Exception e) {
            bean = null;
        }


        // Views must be looked up before checkCityAddress or the map callback can use them.
        initActivity();
        // The result is ignored here: a city mismatch only shows the dialog, and the map is still
        // requested below.
        checkCityAddress();

        Toast.makeText(this, getString(R.string.help_select_provider), Toast.LENGTH_LONG).show();

        // onMapReady arrives later on the main thread and starts the first provider search.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers return a different code and leave the screen as it was.
        if (resultCode == RESULT_OK) {

            // Select Location
            if (requestCode == ACTIVITY_CODE) {
                if (mMap != null) {

                    // After picking a location the search returns to near-me mode, so the button
                    // background is reset to match.
                    if (!isNearMe) {
                        isNearMe = true;
                        btNearMe.setBackgroundResource(R.drawable.gps_selected);
                    }
                    
                    setMyDefaultAddressOnMap();
                }
            } else if (requestCode == DEFAULT_CODE) {
                // Re-runs the city check after the address picker; a still-mismatched city reopens
                // the dialog and skips the search.
                if (checkCityAddress()) {
                    setMyDefaultAddressOnMap();
                }
            }
        }

    }

    /**
     * Compares the stored city id (default "0") with the default address's location_id, ignoring
     * case, and opens the city dialog on mismatch. With no default address the call on obj throws
     * inside the try and is caught, so the method returns true and callers rely on their own null
     * checks.
     */
    private boolean checkCityAddress() {

        BeanUserAddress.JsonArrayEntity obj = getDefaultAddress();

        String cityId = CommonUtil.getSharePreferenceString(this, "SHARE_CITY_ID", "0");

        try {

            if (!cityId.equalsIgnoreCase(obj.getLocation_id())) {
                openAlertForDefaultCity();
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;

    }

    /**
     * Builds the request as alternating key/value strings for GetProviderTask. Both branches call
     * the same service name; they differ only in the productids and count values. Without a
     * network connection only a Snackbar is shown and no task starts.
     */
    private void getProviders(String lat, String lng, String locationId, String addr_flag) {
        catId = CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0");


        // For category "1" no tests are sent: productids is empty and count is "0".
        if (catId.equals("1")) {
            webServiceName = GlobalData.SERVICE_GET_ALL_PROVIDER;

            if (CommonUtil.isNetworkAvailable(this)) {
                new GetProviderTask().executeContent(new String[]{"catgory_id", catId, "lat", lat, "lon", lng
                        , "productids", "", "count", "0", "location_id", locationId, "addr_flag", addr_flag
                });
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
            }
        } else {
            // The other categories need the order's test list; it must be non-null here.
            LinkedList<BeanTest> list = beanOrderDetails.getListTest();
            // Joins the test ids with commas: ids 4, 9 and 12 give "4,9,12" and a count of "3".
            String csvStr = "";
            for (int i = 0; i < list.size(); i++) {
                if (i == 0) {
                    csvStr += list.get(i).getId();
                } else {
                    csvStr += "," + list.get(i).getId();
                }
            }

            webServiceName = GlobalData.SERVICE_GET_ALL_PROVIDER;

            if (CommonUtil.isNetworkAvailable(this)) {
                new GetProviderTask().executeContent(new String[]{"catgory_id", catId, "lat", lat, "lon", lng
                        , "productids", csvStr, "count", "" + list.size(), "location_id", locationId, "addr_flag", addr_flag
                });
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
            }
        }


    }

    private void initActivity() {
        gridViewProvider = (GridViewScrollable) findViewById(R.id.gridViewProvider);
        // tvError is shown in place of the grid whenever the adapter reports zero rows.
        gridViewProvider.setEmptyView(findViewById(R.id.tvError));
        btNearMe = (Button) findViewById(R.id.btNearMe);

        btNearMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to the opposite search mode and updates the background so it shows the
                // mode now in use.
                if (isNearMe) {
                    showCityLocation();
                    isNearMe = false;
                    btNearMe.setBackgroundResource(R.drawable.gps_not_selected);
                } else {
                    setMyDefaultAddressOnMap();
                    isNearMe = true;
                    btNearMe.setBackgroundResource(R.drawable.gps_selected);
                }
            }
        });
    }

    /**
     * Called once the map is available: clears it and shows the user's default address
     * together with the providers around it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first so the drawing methods called from here on have a map to work with.
        mMap = googleMap;
        mMap.clear();


        setMyDefaultAddressOnMap();

    }

    /**
     * Searches around the city centre saved in preferences, using addr_flag "0". Missing
     * coordinates default to "0.0", which places the marker at latitude and longitude 0;
     * non-numeric strings make parseDouble throw.
     */
    private void showCityLocation() {
        String city = CommonUtil.getSharePreferenceString(this, "SHARE_CITY_NAME", "");
        String latStr = CommonUtil.getSharePreferenceString(this, "SHARE_LATITUTE", "0.0");
        String lngStr = CommonUtil.getSharePreferenceString(this, "SHARE_LONGITUTE", "0.0");
        LatLng myloc = new LatLng(Double.parseDouble(latStr), Double.parseDouble(lngStr));
        if (myloc != null) {

            toolbar.setTitle("Searching in " + city);

            // Clearing first removes the old pins and home marker before the new response adds its
            // own.
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(myloc).title("Your Location City : " + city).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myloc));
            // moveCamera centres the map at once; animateCamera then zooms to level 13 on the same
            // point.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, 13));
            getProviders(myloc.latitude + "", myloc.longitude + "", CommonUtil.getSharePreferenceString(MapsActivity.this, "SHARE_CITY_ID", "0"), "0");
        }
    }


    /**
     * Offers only a positive button; its result returns to onActivityResult under DEFAULT_CODE.
     */
    private void openAlertForDefaultCity() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(" Change Address");
        alertDialogBuilder.setMessage("Your selected address is from different city. Please choose another address");
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivityForResult(new Intent(MapsActivity.this, SelectAddressActivity.class), DEFAULT_CODE);


            }
        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Asks the user to place an address on a map; the picker's result returns under ACTIVITY_CODE.
     */
    private void openAlert() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Address");
        alertDialogBuilder.setMessage("Please share address details, by clicking your address location on the map");
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivityForResult(new Intent(MapsActivity.this, LatLngMapServiceActivity.class), ACTIVITY_CODE);


            }
        });


        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Adds a red marker for each provider in the current response, titled with the name and
     * details.
     */
    private void showPinOnMap() {
        List<BeanProviderList.JsonArrayEntity> list = bean.getJsonArray();

        for (int i = 0; i < list.size(); i++) {

            try {

                // This local shadows the bean field for the rest of the loop body.
                BeanProviderList.JsonArrayEntity bean = list.get(i);

                // Entries without coordinates are skipped; unparseable coordinates throw and are
                // caught for that entry alone, so the remaining providers are still pinned.
                if (bean.getLat() != null && bean.getLng() != null) {
                    LatLng myloc = new LatLng(Double.parseDouble(bean.getLat()), Double.parseDouble(bean.getLng()));
                    mMap.addMarker(new MarkerOptions().position(myloc).title(bean.getName()).snippet(bean.getDetails()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the parameters built by getProviders and applies the response on the main thread. pd,
     * declared outside this class, holds the progress dialog shown in onPreExecute and dismissed
     * at the end of onPostExecute.
     */
    private class GetProviderTask extends MyAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Returned when the POST throws, so onPostExecute parses a "fail" status and shows
            // this message in tvError instead of crashing on a missing body.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                // webServiceName is read when the task runs, not when it is created.
                data = WebCommunicator.setHttpPOSTCall("http://api.example:1000/Services1/index.php/" + webServiceName, params);
            } catch (Exception e) {

            }

            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Gson gson = new Gson();
            try {
                // Overwrites the field the adapter reads, so the grid shows whatever this response
                // contains.
                bean = gson.fromJson(s, BeanProviderList.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                bean = null;
            }

            // A usable response needs status "ok" in any letter case and at least one provider;
            // only then are pins drawn and the panel listener attached.
            if (bean != null && bean.getStatus() != null && bean.getStatus().equalsIgnoreCase("ok") && bean.getJsonArray().size() > 0) {

                adapter = new ProviderListAdapter();
                gridViewProvider.setAdapter(adapter);
                gridViewProvider.setOnItemClickListener(adapter);

                showPinOnMap();

                handleSlidingLayout();

            } else {
                // On failure the existing adapter is refreshed; getCount returns 0 for a null
                // bean, so the empty view appears.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new ProviderListAdapter();
                    gridViewProvider.setAdapter(adapter);
                    gridViewProvider.setOnItemClickListener(adapter);
                }
            }


            try {

                TextView tv = (TextView) findViewById(R.id.tvError);
                // With a null bean this throws, the catch logs it, and tvError keeps its earlier
                // text.
                tv.setText(bean.getMessage());
                gridViewProvider.setEmptyView(tv);
            } catch (Exception e) {
                e.printStackTrace();
            }
            BeanUserAddress.JsonArrayEntity obj = getDefaultAddress();

            // After each response, a user with no default address is asked to pick a location.
            if (obj == null) {
                openAlert();
            }

            // The progress dialog is dismissed last, after the grid, pins and dialogs are set up.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(MapsActivity.this, R.drawable.progress);
            pd.show();
            // Not cancelable, so the screen stays blocked until onPostExecute runs.
            pd.setCancelable(false);
        }
    }

    /**
     * Reads the outer bean field on every call, so replacing bean and calling notifyDataSetChanged
     * is enough to refresh the rows; it also handles row taps.
     */
    class ProviderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            // The only null-safe accessor here; getItem and getView assume bean and its array
            // exist.
            return bean != null && bean.getJsonArray() != null ? bean.getJsonArray().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return bean.getJsonArray().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // New rows are inflated and their views cached in a ViewHolder tag; recycled rows
            // reuse the tag.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.adapter_provider_list, parent, false);
                holder = new ViewHolder();
                holder.tvName = (TextView) row.findViewById(R.id.tvName);
                holder.tvDistance = (TextView) row.findViewById(R.id.tvDistance);
                holder.tvAddress = (TextView) row.findViewById(R.id.tvAddress);
                holder.tvTotal = (TextView) row.findViewById(R.id.tvTotal);
                holder.llTestItems = (LinearLayout) row.findViewById(R.id.llTestItems);
                holder.tvLine = (TextView) row.findViewById(R.id.tvLine);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            BeanProviderList.JsonArrayEntity beanArray = bean.getJsonArray().get(position);
            holder.tvName.setText(beanArray.getName());

            try {

                // Rounds the distance to whole kilometres, e.g. "3.6" becomes "4 km"; a
                // non-numeric value leaves the field empty.
                holder.tvDistance.setText(Math.round(Double.parseDouble(beanArray.getDistance())) + " km");

            } catch (NumberFormatException e) {
                e.printStackTrace();

                holder.tvDistance.setText("");
            }

            holder.tvAddress.setText("Address : " + beanArray.getDetails());

            // Category "1" rows show only name, distance and address.
            if (catId.equals("1")) {

                holder.tvTotal.setVisibility(View.GONE);
                holder.llTestItems.setVisibility(View.GONE);
                holder.tvLine.setVisibility(View.GONE);

            } else {

                // The total comes from addPrice, which also fills the test rows of this holder,
                // e.g. 349.6 is shown as 350 followed by the rupee string.
                holder.tvTotal.setText("Total : \t" + Math.round(addPrice(beanArray, holder)) + getString(R.string.text_rupee));
            }

            return row;
        }

        /**
         * Splits the '#'-separated id, price and name fields, which are aligned by index. If a
         * discount field is present the total sums the discounted prices, otherwise the base
         * prices. Example: prices "200#150" with no discount give 350; with discounted prices
         * "180#150" and discounts "10#0" the total is 330.
         */
        private double addPrice(BeanProviderList.JsonArrayEntity bean, ViewHolder holder) {


            String[] id = bean.getTest_ids().split("#");
            String[] price = bean.getTest_price().split("#");
            // If reading the names throws, medicine stays empty and addViewToLayout adds no test
            // rows.
            String[] medicine = new String[0];
            try {
                medicine = bean.getTest_name().split("#");
            } catch (Exception e) {
                e.printStackTrace();
            }

            double totalValue = 0;


            if (bean.getTest_md_discount() != null && bean.getTest_md_discount().length() > 0) {

                String[] discount = bean.getTest_md_discount().split("#");
                String[] priceDiscount = bean.getTest_md_price().split("#");
                addViewToLayout(holder, bean, id, price, medicine, priceDiscount, discount);

                for (int i = 0; i < priceDiscount.length; i++) {
                    totalValue += Double.parseDouble(priceDiscount[i]);
                }
            } else {
                // Copies the base prices so addViewToLayout shows each base price as the current
                // price.
                String[] priceDiscount = new String[price.length];

                for (int i = 0; i < price.length; i++) {
                    priceDiscount[i] = price[i];
                    totalValue += Double.parseDouble(price[i]);
                }

                addViewToLayout(holder, bean, id, price, medicine, priceDiscount, null);
            }

            return totalValue;
        }

        /**
         * Adds one inflated row per test to the holder's container. The loop stops at the shortest
         * of price, id and medicine; priceDiscount and discount are indexed by the same position.
         */
        private void addViewToLayout(ViewHolder holder, BeanProviderList.JsonArrayEntity bean, String[] id, String[] price, String[] medicine, String[] priceDiscount, String[] discount) {
            View view;
            TextView tvMedicine, tvPrice, tvDiscount, tvCurrentPrice;
            // Recycled rows still hold the previous provider's test rows, so the container is
            // emptied first.
            holder.llTestItems.removeAllViews();

            for (int i = 0; i < price.length && i < id.length && i < medicine.length; i++) {
                view = LayoutInflater.from(context).inflate(R.layout.adapter_price_list, null);
                tvMedicine = (TextView) view.findViewById(R.id.tvMedicine);
                tvPrice = (TextView) view.findViewById(R.id.tvPrice);
                tvDiscount = (TextView) view.findViewById(R.id.tvDiscount);
                tvCurrentPrice = (TextView) view.findViewById(R.id.tvCurrentPrice);

                tvMedicine.setText(medicine[i]);

                // A missing discount or a discount of "0" shows only the price and hides the
                // discount and struck-through fields.
                if (discount != null && discount.length > i && !discount[i].equalsIgnoreCase("0")) {
                    // got discount

                    tvPrice.setText(Math.round(Double.parseDouble(priceDiscount[i])) + context.getString(R.string.text_rupee));
                    tvDiscount.setText("Discount : " + Math.round(Double.parseDouble(discount[i])) + "%");
                    tvCurrentPrice.setText(Math.round(Double.parseDouble(price[i])) + context.getString(R.string.text_rupee));
                    // ORs the strike-through flag onto the existing flags so other paint settings
                    // are kept.
                    tvCurrentPrice.setPaintFlags(tvCurrentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                } else {

                    tvPrice.setText(Math.round(Double.parseDouble(priceDiscount[i])) + context.getString(R.string.text_rupee));
                    tvDiscount.setVisibility(View.INVISIBLE);
                    tvCurrentPrice.setVisibility(View.INVISIBLE);
                }

                holder.llTestItems.addView(view);
            }
        }

        /**
         * Caches the row's views so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tvName;
            TextView tvDistance;
            TextView tvAddress;
            TextView tvTotal;
            LinearLayout llTestItems;
            TextView tvLine;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reports a label chosen by category through GlobalData before opening the order.
            if (catId.equalsIgnoreCase("1")) {
                GlobalData.sendToGoogleAnalytics(MapsActivity.this, "PROVIDER-PHAMA");
            } else {
                GlobalData.sendToGoogleAnalytics(MapsActivity.this, "PROVIDER-LAB");
            }

            startNewActivity(position);
        }


    }

    /**
     * The price copy may fail; it is only logged, so the provider is still stored. Without a
     * default address the user is sent to openAlert; a city mismatch opens the city dialog; only
     * when both checks pass is the order bundled and ShowOrderDetailsActivity started.
     */
    private void startNewActivity(int position) {

        if (beanOrderDetails == null)
            beanOrderDetails = new BeanOrderDetails();

        try {
            addPrice(position);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Set before the address checks, so the chosen provider stays on beanOrderDetails even
        // when navigation is blocked.
        beanOrderDetails.setProviderBean(bean.getJsonArray().get(position));

        BeanUserAddress.JsonArrayEntity obj = getDefaultAddress();
        if (obj == null) {
            openAlert();
        } else {

            if (checkCityAddress()) {
                beanOrderDetails.setUserAddressBean(obj);

                Bundle b = new Bundle();
                b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
                startActivity(new Intent(MapsActivity.this, ShowOrderDetailsActivity.class).putExtras(b));
            }

        }


    }

    /**
     * Overwrites the id, base price, new price and name of the order's existing tests by index, up
     * to the smaller of the provider's id count and the list size. Example: ids "7#8#9" with two
     * tests in the order update only those two, to ids 7 and 8. Any array shorter than that bound
     * throws to startNewActivity, leaving the earlier entries updated.
     */
    private void addPrice(int position) throws Exception {

        String[] id = bean.getJsonArray().get(position).getTest_ids().split("#");
        String[] price = bean.getJsonArray().get(position).getTest_price().split("#");
        String[] medicine = bean.getJsonArray().get(position).getTest_name().split("#");

        String[] discount, priceDiscount;


        if (bean.getJsonArray().get(position).getTest_md_discount() != null && bean.getJsonArray().get(position).getTest_md_discount().length() > 0) {

            discount = bean.getJsonArray().get(position).getTest_md_discount().split("#");
            priceDiscount = bean.getJsonArray().get(position).getTest_md_price().split("#");

        } else {
            // Without discounts each new price equals its base price.
            priceDiscount = new String[price.length];

            for (int i = 0; i < price.length; i++) {
                priceDiscount[i] = price[i];
            }

            discount = null;
        }


        // A freshly created BeanOrderDetails may have no test list, in which case nothing is
        // copied.
        if (beanOrderDetails.getListTest() != null) {
            for (int j = 0; j < id.length && j < beanOrderDetails.getListTest().size(); j++) {
                beanOrderDetails.getListTest().get(j).setId(id[j]);
                beanOrderDetails.getListTest().get(j).setTestPrice(price[j]);
                beanOrderDetails.getListTest().get(j).setNewTestPrice(priceDiscount[j]);
                beanOrderDetails.getListTest().get(j).setTestName(medicine[j]);
            }
        }

    }

    /**
     * Attaches a new listener after every successful response; it logs panel events and clears
     * flag on the first expansion.
     */
    private void handleSlidingLayout() {

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                Log.i(TAG, "onPanelSlide, offset " + slideOffset);

            }

            @Override
            public void onPanelExpanded(View panel) {
                Log.i(TAG, "onPanelExpanded");
                if (flag) {
                    flag = false;
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {
                Log.i(TAG, "onPanelCollapsed");
            }

            @Override
            public void onPanelAnchored(View panel) {
                Log.i(TAG, "onPanelAnchored");
            }

            @Override
            public void onPanelHidden(View panel) {
                Log.i(TAG, "onPanelHidden");
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean result = true;
        switch (item.getItemId()) {

            case R.id.action_anchor:
                if (mLayout != null) {
                    // An anchor point of 1.0 means no anchor; the item toggles between that and
                    // 0.7 and retitles itself with the next action.
                    if (mLayout.getAnchorPoint() == 1.0f) {
                        mLayout.setAnchorPoint(0.7f);
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                        item.setTitle(R.string.action_anchor_disable);
                    } else {
                        mLayout.setAnchorPoint(1.0f);
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        item.setTitle(R.string.action_anchor_enable);
                    }
                }
                break;
            case R.id.action_toggle:
                if (mLayout != null) {
                    // Hides a visible panel or brings a hidden one back collapsed, retitling the
                    // item to match.
                    if (mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN) {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
                        item.setTitle(R.string.action_show);
                    } else {
                        mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                        item.setTitle(R.string.action_hide);
                    }
                }
                break;
            case R.id.action_map:

                // Same mode switch as the near-me button; both share isNearMe, but this path
                // changes the menu icon rather than the button background.
                if (isNearMe) {
                    showCityLocation();
                    isNearMe = false;
                    item.setIcon(getResources().getDrawable(R.drawable.gps_not_selected));
                } else {
                    setMyDefaultAddressOnMap();
                    isNearMe = true;
                    item.setIcon(getResources().getDrawable(R.drawable.gps_selected));
                }


                break;
            default:
                // Items not handled here, such as toolbar navigation, go to the default handling.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // An expanded or anchored panel is collapsed first; back leaves the screen only when the
        // panel is collapsed or hidden.
        if (mLayout != null &&
                (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED
                        || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Without a default address it only prompts. Otherwise it clears the map, starts the near-me
     * search with addr_flag "1" and draws the home marker; the provider pins arrive later in
     * onPostExecute, after this clear. Non-numeric coordinates make parseDouble throw.
     */
    private void setMyDefaultAddressOnMap() {
        BeanUserAddress.JsonArrayEntity obj = getDefaultAddress();
        if (obj == null) {
            openAlert();
        } else {

            toolbar.setTitle("Searching near me");

            mMap.clear();
            getProviders(obj.getLatitude(), obj.getLongitude(), CommonUtil.getSharePreferenceString(this, "SHARE_CITY_ID", "0"), "1");

            LatLng myloc = new LatLng(Double.parseDouble(obj.getLatitude()), Double.parseDouble(obj.getLongitude()));
            mMap.addMarker(new MarkerOptions().position(myloc).title("Your Location").icon(BitmapDescriptorFactory.fromResource(R.drawable.loc_home)));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(myloc));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myloc, 13));
        }
    }

    /**
     * Holds the most recently parsed address list; each getDefaultAddress call replaces it.
     */
    BeanUserAddress beanUser;

    /**
     * Parses the saved address JSON on every call and returns the first entry whose isdefault is
     * "1". Unparseable JSON or a non-"ok" status returns null silently; an "ok" status with no
     * entries also shows a toast; entries with no default return null.
     */
    private BeanUserAddress.JsonArrayEntity getDefaultAddress() {
        BeanUserAddress.JsonArrayEntity obj = null;
        String s = CommonUtil.getSharePreferenceString(this, "SHARE_ALL_ADDRESS", "");

        Gson gson = new Gson();
        try {
            beanUser = gson.fromJson(s, BeanUserAddress.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            beanUser = null;
        }


        if (beanUser != null && beanUser.getStatus() != null && beanUser.getStatus().equalsIgnoreCase("ok")) {
            if (beanUser.getJsonArray() != null && beanUser.getJsonArray().size() > 0) {
                for (int i = 0; i < beanUser.getJsonArray().size(); i++) {
                    if (beanUser.getJsonArray().get(i).getIsdefault().equals("1")) {
                        obj = beanUser.getJsonArray().get(i);
                        break;
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.text_no_address_found), Toast.LENGTH_LONG).show();
            }

        }

        return obj;
    }
}
