/*
 * Shows one health package, and the addresses where it can be booked, when the screen is opened
 * with the package-notification flag. In that case onCreate sends a request, and GetPackageDetails
 * parses the reply and passes the first package to showDetails. showDetails fills the price views
 * and attaches the address grid. Each address row's book button calls bookMyOrder. That method
 * needs the default address from the stored address JSON whose location matches the stored city.
 * On a mismatch it sends the user to SelectAddressActivity and retries from onActivityResult with
 * the saved position. Otherwise it builds a BeanOrderDetails holding a single package entry and
 * opens ShowOrderDetailsActivity.
 */
package com.lantenor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanPackageDetails;
import com.lantenor.beans.BeanProviderList;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class PackageNotificationDetailsActivity extends AppCompatActivity {
    Toolbar toolbar;

    private TextView tvPackageName, tvPrice, tvDetails, tvDescription, tvDiscount, tvCurrentPrice;

    private GridViewScrollable gvsAddress;
    /**
     * Request code for the address-selection round trip in bookMyOrder.
     */
    public static final int DEFAULT_CODE = 101;
    BeanPackageDetails beanPackageDetails;
    /**
     * Package currently shown; set only after a successful fetch and read by showDetails,
     * bookMyOrder and the adapter.
     */
    BeanPackageDetails.PackageArrayEntity bean;
    ProgressBar pb;
    boolean notiFlag = false;
    /**
     * Stays "0" when the extras are missing; with no extras, reading them throws and the catch
     * below keeps these defaults.
     */
    String packageId = "0";
    BeanUserAddress beanUser;
    BeanProviderList.JsonArrayEntity beanProvider;
    private BeanOrderDetails beanOrderDetails;
    /**
     * Address row to book again once SelectAddressActivity returns.
     */
    int bookPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_details);
        toolbar = GlobalData.initToolBar(this, "Package Details", true);
        Bundle b = getIntent().getExtras();
        try {
            notiFlag = b.getBoolean("BUNDLE_PACKAGE_NOTIFICATION");
            packageId = b.getString("BUNDLE_PACKAGE_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        initActivity();
        // Without the flag no request is sent, so bean stays null and the address grid gets no
        // adapter.
        if (notiFlag) {
            CommonUtil.setSharePreferenceString(this, "SHARE_CATEGORY_ID", "3"); // its order is a health package order
            String cityId = CommonUtil.getSharePreferenceString(this, "SHARE_CITY_ID", "0");
            String lat = CommonUtil.getSharePreferenceString(this, "SHARE_LATITUTE", "0.0");
            String lng = CommonUtil.getSharePreferenceString(this, "SHARE_LONGITUTE", "0.0");
            // Request values follow their names in order: cityId after "key", packageId after
            // "id", the stored latitude after "lat" and longitude after "lon".
            new GetPackageDetails().executeContent("key", cityId, "id", String.valueOf(packageId), "lat", lat, "lon", lng);
        }
    }

    private void initActivity() {
        tvPackageName = (TextView) findViewById(R.id.tvPackageName);
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        tvDetails = (TextView) findViewById(R.id.tvDetails);
        tvDescription = (TextView) findViewById(R.id.tvDescription);
        tvDiscount = (TextView) findViewById(R.id.tvDiscount);
        tvCurrentPrice = (TextView) findViewById(R.id.tvCurrentPrice);
        gvsAddress = (GridViewScrollable) findViewById(R.id.cgvAddress);
    }

    private void showDetails(BeanPackageDetails.PackageArrayEntity bean) {
        tvPackageName.setText(bean.getProvider_package());
        // This first price text puts the rupee string after the amount; each branch below replaces
        // it with the rupee string in front, unless parsing fails there.
        tvPrice.setText(bean.getPrice() + getString(R.string.text_rupee));
        // With no package detail, the package name fills the details view and the description is
        // cleared.
        if (bean.getPackage_detail() != null && !bean.getPackage_detail().equals("")) {
            tvDetails.setText(bean.getPackage_detail());
            tvDescription.setText(bean.getPackage_description());
        } else {
            tvDetails.setText(bean.getProvider_package());
            tvDescription.setText("");
        }
        // A discount takes priority over md_discount. With discount "20", new_price "800" and
        // price "1000.4", the views show the rupee string and 800, "Discount : 20%", and 1000
        // struck through.
        if (bean.getDiscount() != null && bean.getDiscount().length() > 0) {
            try {
                tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getNew_price())));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                tvDiscount.setText("Discount : " + Math.round(Double.parseDouble(bean.getDiscount())) + "%");
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                tvCurrentPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getPrice())));
                // The strike-through flag is OR-ed in, so the text's other paint flags stay as
                // they were.
                tvCurrentPrice.setPaintFlags(tvCurrentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (bean.getMd_discount() != null && bean.getMd_discount().length() > 0) {
            try {
                tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getMd_price())));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                tvDiscount.setText("Discount : " + Math.round(Double.parseDouble(bean.getMd_discount())) + "%");
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                tvCurrentPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getPrice())));
                tvCurrentPrice.setPaintFlags(tvCurrentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            try {
                tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getPrice())));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Without any discount only the rounded price is shown, and the discount and old-price
            // views are hidden.
            tvDiscount.setVisibility(View.GONE);
            tvCurrentPrice.setVisibility(View.GONE);
        }
        // The adapter reads bean directly, so the grid must be set only after bean is assigned.
        gvsAddress.setAdapter(new PackageListAdapter());
        gvsAddress.setExpanded(true);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DEFAULT_CODE && resultCode == RESULT_OK) {
            // Returning with RESULT_OK retries the booking for the row saved before the address
            // screen opened; other results drop it.
            bookMyOrder(bookPosition);
        }
    }

    private void bookMyOrder(int position) {
        BeanUserAddress.JsonArrayEntity obj = null;
        obj = getDefaultAddress();

        // No default address (no stored JSON, a parse failure, status not "ok", or no entry marked
        // "1") leads to the add-address prompt.
        if (obj == null) {
            openAlert();
        } else {


            String cityId = CommonUtil.getSharePreferenceString(PackageNotificationDetailsActivity.this, "SHARE_CITY_ID", "0");
            try {
                // When the default address lies outside the stored city, the row is saved and the
                // user picks an address first. An exception here, for example from a missing
                // location id, is caught and booking continues with the default address.
                if (!cityId.equalsIgnoreCase(obj.getLocation_id())) {
                    bookPosition = position;
                    startActivityForResult(new Intent(PackageNotificationDetailsActivity.this, SelectAddressActivity.class), DEFAULT_CODE);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // One order bean is reused across bookings; each booking overwrites its provider,
            // address and test list.
            if (beanOrderDetails == null)
                beanOrderDetails = new BeanOrderDetails();
            BeanPackageDetails.PackageArrayEntity.AddressArrayEntity addressBean = bean.getAddressArray().get(position);
            // Provider details come from the package and the chosen address row. Distance is left
            // empty.
            beanProvider = new BeanProviderList.JsonArrayEntity();

            beanProvider.setName(bean.getProvider_name());
            beanProvider.setDetails(addressBean.getDetails());
            beanProvider.setProvider_category_id(bean.getProvider_category_id());
            beanProvider.setProvider_address_id(addressBean.getProvider_address_id());
            beanProvider.setDistance("");

            LinkedList<BeanTest> list = new LinkedList<BeanTest>();
            BeanTest test = new BeanTest();
            test.setTestName(bean.getProvider_package());
            test.setTestPrice(bean.getPrice());
            // Example: discount "20" and price "1000" give 1000 - (20/100) * 1000 = 800.0, stored
            // as "800.0". An unparsable value leaves the new price unset here.
            if (bean.getDiscount() != null && bean.getDiscount().length() > 0) {
                try {
                    double disPer = Double.parseDouble(bean.getDiscount());
                    double amt = Double.parseDouble(bean.getPrice());
                    double disAmt = amt - ((disPer / 100) * amt);
                    test.setNewTestPrice(String.valueOf(disAmt));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else {
                test.setNewTestPrice(bean.getPrice());
            }
            // This chain always sets the new price, so the result is new_price, md_price or the
            // plain price, matching the order of checks in showDetails.
            if (bean.getDiscount() != null && bean.getDiscount().length() > 0) {
                test.setNewTestPrice(bean.getNew_price());
            } else if (bean.getMd_discount() != null && bean.getMd_discount().length() > 0) {
                test.setNewTestPrice(bean.getMd_price());
            } else {
                test.setNewTestPrice(bean.getPrice());
            }

            test.setId(bean.getPackages_id());
            list.add(test);

            beanOrderDetails.setProviderBean(beanProvider);
            beanOrderDetails.setUserAddressBean(obj);
            // The package travels as a one-entry test list whose id is the package id.
            beanOrderDetails.setListTest(list);

            Bundle b = new Bundle();
            b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);


            startActivity(new Intent(PackageNotificationDetailsActivity.this, ShowOrderDetailsActivity.class).putExtras(b));
        }
    }

    private BeanUserAddress.JsonArrayEntity getDefaultAddress() {
        // The addresses are read from shared preferences as JSON, not fetched here.
        String addressJson = CommonUtil.getSharePreferenceString(this, "SHARE_ALL_ADDRESS", "");
        Gson gson = new Gson();
        try {
            beanUser = gson.fromJson(addressJson, BeanUserAddress.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            beanUser = null;
        }

        if (beanUser != null && beanUser.getStatus() != null && beanUser.getStatus().equalsIgnoreCase("ok")) {
            if (beanUser.getJsonArray() != null && beanUser.getJsonArray().size() > 0) {
                for (int i = 0; i < beanUser.getJsonArray().size(); i++) {
                    // The first entry marked "1" wins; entries after it are not checked.
                    if (beanUser.getJsonArray().get(i).getIsdefault().equals("1")) {
                        return beanUser.getJsonArray().get(i);
                    }
                }
            } else {
                // The empty-list toast appears only when the status is "ok"; the method still
                // returns null.
                Toast.makeText(this, getString(R.string.text_no_address_found), Toast.LENGTH_LONG).show();
            }
        }
        return null;
    }

    private void openAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // set title
        alertDialogBuilder.setTitle("Address");
        // set dialog message
        alertDialogBuilder.setMessage("Address not found. Please add your address");
        // The only button opens LatLngMapServiceActivity to add an address; this screen stays
        // underneath.
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(PackageNotificationDetailsActivity.this,
                                LatLngMapServiceActivity.class));
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Lists the package's provider addresses. getCount reads bean, so it relies on showDetails
     * having set it.
     */
    class PackageListAdapter extends BaseAdapter {


        @Override
        public int getCount() {
            return bean.getAddressArray().size();
        }

        @Override
        public Object getItem(int position) {
            return bean.getAddressArray().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final ViewHolder holder;

            if (row == null) {
                row = getLayoutInflater().inflate(
                        R.layout.provider_address_list_adapter, parent, false);
                holder = new ViewHolder();
                holder.tvDistance = (TextView) row.findViewById(R.id.tvDistance);
                holder.tvProvider = (TextView) row.findViewById(R.id.tvProviderName);
                holder.tvAddress = (TextView) row.findViewById(R.id.tvAddress);
                holder.btBook = (TextView) row.findViewById(R.id.btBook);


                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            BeanPackageDetails.PackageArrayEntity.AddressArrayEntity beanPack = bean.getAddressArray().get(position);
            holder.tvProvider.setText(bean.getProvider_name());
            holder.tvAddress.setText(beanPack.getDetails());
            try {
                // Distance is rounded to whole km, so "3.6" shows "4 km"; an unparsable value
                // shows blank.
                holder.tvDistance.setText(Math.round(Double.parseDouble(beanPack.getDistance())) + " km");
            } catch (NumberFormatException e) {
                e.printStackTrace();
                holder.tvDistance.setText("");
            }
            holder.btBook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each bind sets a new listener for the row's current position, so recycled
                    // rows book the right address.
                    bookMyOrder(position);

                }
            });
            return row;
        }

        class ViewHolder {
            TextView tvDistance, tvProvider, tvAddress, btBook;
        }
    }


    class GetPackageDetails extends MyAsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Returned as is when the POST throws, so onPostExecute can show its message in a
            // toast.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator
                        .setHttpPOSTCall("http://app.example:1000/Services1/index.php/" + GlobalData.SERVICE_GET_PACKAGE_DETAILS, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        protected void onPostExecute(String json) {
            super.onPostExecute(json);
            Gson gson = new Gson();
            try {
                // A reply that is not valid JSON leaves beanPackageDetails null, and no toast is
                // shown.
                beanPackageDetails = gson.fromJson(json, BeanPackageDetails.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                beanPackageDetails = null;
            }
            if (beanPackageDetails != null && beanPackageDetails.getPackageArray() != null && beanPackageDetails.getPackageArray().size() > 0) {
                // Only the first package in the reply is shown and booked.
                bean = beanPackageDetails.getPackageArray().get(0);
                showDetails(bean);
            } else if (beanPackageDetails != null) {
                Toast.makeText(PackageNotificationDetailsActivity.this, beanPackageDetails.getMessage(), Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed in every outcome, and clearing the field stops a second
            // dismiss.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog shows before the request, and the user can cancel it without
            // stopping the task.
            pd = new TransparentProgressDialog(PackageNotificationDetailsActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }


}
