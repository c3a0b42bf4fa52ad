/*
 * Lets the user choose one saved address as the default from a grid of radio-button rows. The list
 * is first drawn from the JSON cached under SHARE_ALL_ADDRESS. After LatLngMapServiceActivity
 * returns RESULT_OK, the list is fetched again through GetUserAddressTask. Both paths go through
 * showInAdapter, which replaces the shared bean field that the adapter reads on every call. The
 * position field follows the row flagged isdefault "1", and the adapter also updates it while
 * drawing. Continue writes the edited bean back to the cache, then either forwards a passed-in
 * order to ShowOrderDetailsActivity or ends with RESULT_OK.
 */
package com.lantenor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.utils.GlobalData;

public class SelectAddressActivity extends AppCompatActivity {
    private Context context;
    private GridViewScrollable gridViewAddress;
    AddressListAdapter addressListAdapter;
    /**
     * Parsed address response shared by showInAdapter, the adapter and the Continue handler; the
     * adapter reads it on every call, so replacing it and notifying the adapter is enough to
     * redraw.
     */
    BeanUserAddress bean;
    /**
     * Index of the address flagged isdefault "1". It stays -1 until such an address is parsed or
     * drawn, and in that case Continue attaches no address to an order.
     */
    int position = -1;
    private AddressListAdapter mAdapter;
    Toolbar toolbar;
    ImageButton tvAddNewAddress;
    TextView tvContinue;
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        GlobalData.activitiesList.add(this);
        context = this;
        toolbar = GlobalData.initToolBar(this, "Select Your Address", true);
        initActivity();
    }

    private void initActivity() {
        gridViewAddress = (GridViewScrollable) findViewById(R.id.gridViewAddress);
        tvAddNewAddress = (ImageButton) findViewById(R.id.btAddNewAddress);
        tvContinue = (TextView) findViewById(R.id.btContinue);
        userId = CommonUtil.getSharePreferenceString(context, "SHARE_USER_ID", "1");
        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the whole bean, including isdefault flags changed by the radio buttons, so
                // the next cached load restores the same choice.
                Gson gson = new Gson();
                CommonUtil.setSharePreferenceString(SelectAddressActivity.this, "SHARE_ALL_ADDRESS", gson.toJson(bean, BeanUserAddress.class));
                BeanOrderDetails order = (BeanOrderDetails) getIntent().getSerializableExtra("BUNDLE_ORDER_DETAILS");
                if (order != null) { // an order goes on to its details with the chosen default address
                    // With position -1 the order gets null; after picking the third row, position
                    // is 2 and list element 2 is attached.
                    order.setUserAddressBean(position >= 0 ? bean.getJsonArray().get(position) : null);
                    startActivity(new Intent(SelectAddressActivity.this, ShowOrderDetailsActivity.class).putExtra("BUNDLE_ORDER_DETAILS", order));
                    // Returns without finishing, so this screen stays below the order details on
                    // the back stack.
                    return;
                }
                // Without an order, the caller only learns that a choice was made, and this screen
                // closes.
                setResult(RESULT_OK);
                finish();
            }
        });
        tvAddNewAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is not checked in onActivityResult; any RESULT_OK return triggers
                // a reload.
                startActivityForResult(new Intent(SelectAddressActivity.this, LatLngMapServiceActivity.class), 1);
            }
        });
        // Draws the last cached response without a network call; isLocal true keeps showInAdapter
        // from writing it back.
        String strAddress = CommonUtil.getSharePreferenceString(this, "SHARE_ALL_ADDRESS", "");
        showInAdapter(strAddress, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return reloads, and the user and city ids are read again from
        // preferences at this point rather than reused.
        if (resultCode == RESULT_OK) {
            userId = CommonUtil.getSharePreferenceString(context, "SHARE_USER_ID", "1");
            String locId = CommonUtil.getSharePreferenceString(context, "SHARE_CITY_ID", "1");
            if (CommonUtil.isNetworkAvailable(this)) {
                // Asks for the user's addresses with is_default "0" and the saved city id; the
                // null view goes to MyAsyncTask's constructor.
                new GetUserAddressTask(null).executeContent("id_user", "" + userId, "is_default", "0", "location_id", locId);
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Posts the given arguments to the all-addresses service off the main thread and renders the
     * reply with showInAdapter.
     */
    private class GetUserAddressTask extends MyAsyncTask<String, Void, String> {
        public GetUserAddressTask(View view) {
            super(view);
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Fallback reply with status "fail", returned when the POST throws; showInAdapter then
            // skips the list update and puts this message in the error view.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://app.server.example:1000/Services1/index.php/" + GlobalData.SERVICE_GET_ALL_ADDRESS, arg0);
            } catch (Exception e) {
            }

            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Renders before the progress dialog from onPreExecute is dismissed; isLocal false
            // lets an ok reply replace the cache.
            showInAdapter(result, false);
            if (pd != null) {
                pd.dismiss();
                pd = null;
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

    /**
     * Parses json into bean, and a syntax error leaves bean null. Only an ok status touches the
     * list: the adapter is created once and scrolled to the default row, and later calls only
     * notify it. The error text view then gets the bean's message; when bean is null that lookup
     * throws and is only logged.
     */
    private void showInAdapter(String json, boolean isLocal) {
        Gson gson = new Gson();
        try {
            bean = gson.fromJson(json, BeanUserAddress.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            bean = null;
        }
        if (bean != null && bean.getStatus() != null && bean.getStatus().equalsIgnoreCase("ok")) {
            // If several rows are flagged, the last one wins: flags 0,1,1 give position 2.
            for (int i = 0; i < bean.getJsonArray().size(); i++) {
                if (bean.getJsonArray().get(i).getIsdefault().equals("1")) {
                    position = i;
                }
            }

            if (addressListAdapter == null) {
                addressListAdapter = new AddressListAdapter();
                gridViewAddress.setAdapter(addressListAdapter);
                if (position >= 0) {
                    gridViewAddress.smoothScrollToPosition(position);
                }
            } else {
                addressListAdapter.notifyDataSetChanged();
            }
            // Cached input is not rewritten; only server replies with ok status replace
            // SHARE_ALL_ADDRESS.
            if (!isLocal) {
                CommonUtil.setSharePreferenceString(this, "SHARE_ALL_ADDRESS", json);
            }
        }
        // The grid shows this view only while the adapter has no rows, so a message from an ok
        // reply stays hidden when addresses exist.
        try {
            TextView tv = (TextView) findViewById(R.id.tvError);
            tv.setText(bean.getMessage());
            gridViewAddress.setEmptyView(tv);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the bean field directly on each call; it is attached only after an ok bean has been
     * parsed.
     */
    class AddressListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bean.getJsonArray().size();
        }

        @Override
        public Object getItem(int position) {
            return bean.getJsonArray().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView through a ViewHolder tag. Each bind derives the checked state from
         * isdefault and records the checked row's index in the activity's position field.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            final View row;
            if (null == convertView) {
                row = getLayoutInflater().inflate(R.layout.address_list_adapter, parent, false);
                holder = new ViewHolder();
                holder.tvAddress = (TextView) row.findViewById(R.id.tvAddress);
                holder.cbAddress = (RadioButton) row.findViewById(R.id.rbtAddress);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            // Captured for the click listener, which compares it with every row index.
            final int currentPosition = position;

            if (bean.getJsonArray().get(position).getIsdefault().equals("1")) {
                holder.cbAddress.setChecked(true);
                SelectAddressActivity.this.position = position;
            } else {
                holder.cbAddress.setChecked(false);
            }
            // A new listener on each bind, so a recycled RadioButton always acts for the row it
            // currently shows.
            holder.cbAddress.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RadioButton rb = (RadioButton) v;
                    // Flags only this row "1" and all others "0", then redraws so getView unchecks
                    // the rest and moves position here; clicking row 1 of three gives flags 0,1,0.
                    if (rb.isChecked()) {
                        for (int i = 0; i < bean.getJsonArray().size(); i++) {
                            if (i == currentPosition) {
                                bean.getJsonArray().get(i).setIsdefault("1");
                            } else {
                                bean.getJsonArray().get(i).setIsdefault("0");
                            }
                        }
                        addressListAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Produces three lines: the name; then house number and building joined by a comma;
            // then the address.
            holder.tvAddress.setText(bean.getJsonArray().get(position).getName() + ",\n" + bean.getJsonArray().get(position).getHouse_number() + "," + bean.getJsonArray().get(position).getBuilding() + ",\n" + bean.getJsonArray().get(position).getAddress());
            return row;
        }

        class ViewHolder {
            TextView tvAddress;
            RadioButton cbAddress;
        }
    }
}
