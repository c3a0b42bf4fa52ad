/*
 * Shows one placed order and lets the user cancel it. onCreate reads the order id from the
 * launching intent and binds the views. It then starts GetOrderDetailsTask, which posts the id to
 * the server and parses the JSON reply with Gson into beanGsonOrderStatus. That field is the
 * shared state: the status timeline, labels, amounts, both grid adapters and the cancel dialog all
 * read its first jsonArray entry. The cancel button opens a dialog whose Yes posts to the cancel
 * service through CancelOrderTask, which then closes the activity. Each task shows a progress
 * dialog in onPreExecute and dismisses it at the end of onPostExecute.
 */
package com.lantenor;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanGsonOrderStatus;
import com.lantenor.beans.BeanGsonOrderStatus.JsonArrayEntity;
import com.lantenor.beans.BeanOrderStatus;
import com.lantenor.beans.BeanRequestStatus;
import com.lantenor.custome.CustomOrderStatus;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.image.ScalingUtilities;
import com.lantenor.image.SmartImageView;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class MyPlacedOrderDetailsActivity extends AppCompatActivity
{
    /**
     * Four fixed status names; the timeline itself is built from the server's status array in
     * parseOrderStatusList, not from this array.
     */
    private static final String[] ORDER_STATUS = {
            "Placed",
            "Accepted",
            "Shipped",
            "Delivered"};
    LinearLayout llOrderStatus, llPrescription, llTest;
    TextView tvOrderId, tvProvider, tvCurrentStatus, btCancelOrder, tvDate, tvDateLabel;
    GridViewScrollable gridViewPrescription, gridViewTest;
    Toolbar toolbar;
    String orderId;
    Button btContinue;
    /**
     * Set to this activity in onCreate; used for the first progress dialog and for looking up the
     * rupee string.
     */
    private Context context;
    PrescriptionListAdapter adapter;
    /**
     * Null until the details reply arrives, and reset to null when the reply is not valid JSON;
     * every adapter method reads getJsonArray().get(0) from it, so adapters are only attached
     * after a successful parse.
     */
    BeanGsonOrderStatus beanGsonOrderStatus;
    TestListAdapter adapterTest;
    TextView tvTest;
    TextView tvTotalAmt;
    TextView tvDiscountAmt;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_placed_order_details);

        context = this;
        toolbar = GlobalData.initToolBar(this, "Order Details", true);
        GlobalData.activitiesList.add(this);
        // Precondition: the starting intent must carry extras, because getExtras() returns null
        // without them and this call would then throw.
        orderId = getIntent().getExtras().getString("BUNDLE_ORDER_ID");
        // Views must be bound before the request starts, since onPostExecute writes straight into
        // them and initActivity already shows orderId.
        initActivity();

        // The flat array alternates field names and values, here the single pair order_id =
        // orderId.
        if (CommonUtil.isNetworkAvailable(MyPlacedOrderDetailsActivity.this))
            new GetOrderDetailsTask(null).executeContent(new String[]{"order_id", orderId});
        else
        {
            // Offline, the screen keeps only the order id and the layout defaults; nothing retries
            // the request.
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    private void initActivity()
    {
        tvOrderId = (TextView) findViewById(R.id.tvOrderId);
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvDateLabel = (TextView) findViewById(R.id.tvDateLabel);
        tvCurrentStatus = (TextView) findViewById(R.id.tvCurrentStatus);
        tvProvider = (TextView) findViewById(R.id.tvProvider);
        btCancelOrder = (TextView) findViewById(R.id.btCancelOrder);
        btCancelOrder.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openAlert();
            }
        });
        tvOrderId.setText(orderId);
        llOrderStatus = (LinearLayout) findViewById(R.id.llOrderStatus);
        llPrescription = (LinearLayout) findViewById(R.id.llPrescription);
        llTest = (LinearLayout) findViewById(R.id.llTest);
        gridViewPrescription = (GridViewScrollable) findViewById(R.id.gridViewPrescription);
        gridViewTest = (GridViewScrollable) findViewById(R.id.gridViewTest);
        // Both grids are set expanded before any adapter is attached; the adapters are created
        // only once data has arrived.
        gridViewTest.setExpanded(true);
        gridViewPrescription.setExpanded(true);
        tvTest = (TextView) findViewById(R.id.tvTest);
        tvTotalAmt = (TextView) findViewById(R.id.tvTotalAmt);
        tvDiscountAmt = (TextView) findViewById(R.id.tvDiscountAmt);
    }

    /**
     * Runs GlobalData.finishAll and empties the shared prescription list, if one exists, before
     * the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        GlobalData.finishAll();
        if (GlobalData.listPrescription != null)
            GlobalData.listPrescription.clear();
        super.onBackPressed();
    }

    /**
     * Builds the timeline from the first result entry in two passes. The first pass copies each
     * status's name and sequence in server order. The second marks a status done when any history
     * entry's o_status matches its name, ignoring case. Example: statuses Placed, Accepted and
     * Shipped with a history of only placed (created D1) gives Placed done with date D1, while the
     * other two keep their defaults. The caller has already checked that jsonArray is not empty.
     */
    private LinkedList<BeanOrderStatus> parseOrderStatusList(BeanGsonOrderStatus beanGson)
    {
        LinkedList<BeanOrderStatus> list = new LinkedList<>();
        JsonArrayEntity obj = beanGson.getJsonArray().get(0);
        for (int i = 0; i < obj.getStatusArray().size(); i++)
        {
            BeanOrderStatus bean = new BeanOrderStatus();
            bean.setStatusName(obj.getStatusArray().get(i).getStatusname());
            bean.setSequence(obj.getStatusArray().get(i).getSequence());
            list.add(bean);
        }
        // Mark each status that appears in the order history as done, with its date
        for (int i = 0; i < list.size(); i++)
        {
            for (int j = 0; j < obj.getOrderHistory().size(); j++)
            {
                // The break keeps the first matching history entry, so a status repeated in the
                // history takes the date of its earliest position in that list.
                if (list.get(i).getStatusName().equalsIgnoreCase(obj.getOrderHistory().get(j).getO_status()))
                {
                    list.get(i).setDate(obj.getOrderHistory().get(j).getCreated());
                    list.get(i).setIsDone(true);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * Appends one CustomOrderStatus per status in list order. The last one gets index -1 in place
     * of its position, so four statuses get 0, 1, 2, -1. The container is not cleared, so a second
     * call would add a second timeline.
     */
    private void showOrderStatus(LinkedList<BeanOrderStatus> listOS)
    {
        for (int i = 0; i < listOS.size(); i++)
        {
            int index;
            if (i == listOS.size() - 1)
                index = -1;
            else
                index = i;
            CustomOrderStatus custom = new CustomOrderStatus(this, listOS.get(i), index);
            llOrderStatus.addView(custom);
        }
    }

    /**
     * Builds the cancel confirmation with an inline EditText for the reason, given 50-pixel side
     * margins and a 10-pixel top margin.
     */
    private void openAlert()
    {
        final EditText edittext = new EditText(this);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Cancel Order");
        alertDialogBuilder.setMessage("Are you sure want to cancel order?");
        edittext.setHint("Please write reason to cancel order");
        alertDialogBuilder.setView(edittext);
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        buttonLayoutParams.setMargins(50, 10, 50, 0);
        edittext.setLayoutParams(buttonLayoutParams);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id)
            {
                // The stored user id falls back to "0" when none is saved.
                String userId = CommonUtil.getSharePreferenceString(MyPlacedOrderDetailsActivity.this, "SHARE_USER_ID", "0");
                String reasonStr = edittext.getText().toString();
                // The category id comes from the loaded order reply and is sent with the cancel
                // request.
                String catId = beanGsonOrderStatus.getJsonArray().get(0).getCategory_id();
                // Sends five name/value pairs (id_user, order_id, value "6", reason, category_id).
                // The reason goes as typed, even if it is empty.
                if (CommonUtil.isNetworkAvailable(MyPlacedOrderDetailsActivity.this))
                    new CancelOrderTask().executeContent(new String[]{"id_user", userId, "order_id", orderId, "value", "6", "reason", reasonStr, "category_id", catId});
                else
                {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
                }
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // No only closes the dialog; nothing is sent.
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private class GetOrderDetailsTask extends MyAsyncTask<String, Void, String>
    {
        public GetOrderDetailsTask(View view)
        {
            super(view);
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Preset failure reply in the server's own shape. If the POST throws, the exception is
            // swallowed and onPostExecute parses this text, so the user sees its message in a
            // snackbar.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try
            {
                // The endpoint is the fixed service base followed by
                // GlobalData.SERVICE_GET_PLACE_ORDER.
                data = WebCommunicator.setHttpPOSTCall("http://app.orders.example:1000/Services1/index.php/" + GlobalData.SERVICE_GET_PLACE_ORDER, params);
            }
            catch (Exception e)
            {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            Gson gson = new Gson();
            try
            {
                // A reply that is not valid JSON leaves the field null; then no snackbar is shown
                // and only the progress dialog is dismissed.
                beanGsonOrderStatus = gson.fromJson(s, BeanGsonOrderStatus.class);
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
                beanGsonOrderStatus = null;
            }
            // The screen is filled only when parsing worked, the status is "ok" in any case, and
            // at least one result entry exists.
            if (beanGsonOrderStatus != null && beanGsonOrderStatus.getStatus() != null && beanGsonOrderStatus.getStatus().equalsIgnoreCase("ok") && beanGsonOrderStatus.getJsonArray().size() > 0)
            {
                showOrderStatus(parseOrderStatusList(beanGsonOrderStatus));
                tvCurrentStatus.setText(beanGsonOrderStatus.getJsonArray().get(0).getOrder_status());
                tvProvider.setText(beanGsonOrderStatus.getJsonArray().get(0).getProvider());
                String catId = beanGsonOrderStatus.getJsonArray().get(0).getCategory_id();

                // Category "1" gets a delivery label, "2" a sample collection label and "3" a
                // booking label; any other id keeps the label from the layout.
                if (catId.equalsIgnoreCase("1"))
                    tvDateLabel.setText("Delivery Date:");
                else if (catId.equalsIgnoreCase("2"))
                    tvDateLabel.setText("Sample Collection Date-Time:");
                else if (catId.equalsIgnoreCase("3"))
                    tvDateLabel.setText("Booking date and Time:");
                // The date and time fields are joined with one space, for example "12-05 10:30".
                tvDate.setText(beanGsonOrderStatus.getJsonArray().get(0).getOrder_date() + " " + beanGsonOrderStatus.getJsonArray().get(0).getOrder_time());
                // An order whose status is "cancel" in any case hides the cancel button; every
                // other status shows it.
                if (beanGsonOrderStatus.getJsonArray().get(0).getOrder_status().equalsIgnoreCase("cancel"))
                    btCancelOrder.setVisibility(View.GONE);
                else
                    btCancelOrder.setVisibility(View.VISIBLE);
                // Any exception in the products or media part is printed, and the sections it had
                // not yet reached keep their layout state. The progress dialog below is still
                // dismissed.
                try
                {
                    if (beanGsonOrderStatus.getJsonArray().get(0).getProductArray().size() > 0)
                    {
                        adapterTest = new TestListAdapter();
                        gridViewTest.setAdapter(adapterTest);
                        llTest.setVisibility(View.VISIBLE);
                        // The test section heading is the entry's name field.
                        tvTest.setText(beanGsonOrderStatus.getJsonArray().get(0).getName());
                        try
                        {
                            // With a promo code, the total is struck through and the final amount
                            // is shown beside it. Amounts are rounded to whole numbers: a total of
                            // "499.5" shows 500 and a final of "449.4" shows 449, each followed by
                            // the rupee string. Without a code, only the rounded total is shown.
                            if (beanGsonOrderStatus.getJsonArray().get(0).getPromocode() != null && beanGsonOrderStatus.getJsonArray().get(0).getPromocode().length() > 0)
                            {
                                tvTotalAmt.setText(Math.round(Double.parseDouble(beanGsonOrderStatus.getJsonArray().get(0).getTotalamount())) + context.getString(R.string.text_rupee));
                                tvTotalAmt.setPaintFlags(tvTotalAmt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                tvDiscountAmt.setText(Math.round(Double.parseDouble(beanGsonOrderStatus.getJsonArray().get(0).getFinalamount())) + context.getString(R.string.text_rupee));
                            }
                            else
                            {
                                tvTotalAmt.setText(Math.round(Double.parseDouble(beanGsonOrderStatus.getJsonArray().get(0).getTotalamount())) + context.getString(R.string.text_rupee));
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        llTest.setVisibility(View.GONE);
                    }
                    // The prescription grid is shown only when the order has media; its adapter
                    // reads the same list.
                    if (beanGsonOrderStatus.getJsonArray().get(0).getOrderMedia().size() > 0)
                    {
                        adapter = new PrescriptionListAdapter();
                        gridViewPrescription.setAdapter(adapter);
                        llPrescription.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        llPrescription.setVisibility(View.GONE);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            else if (beanGsonOrderStatus != null)
            {
                Snackbar.make(findViewById(android.R.id.content), beanGsonOrderStatus.getMessage(), Snackbar.LENGTH_LONG).show();
            }
            // pd is the progress dialog held by MyAsyncTask; it is cleared after dismissal so it
            // is not dismissed twice.
            if (pd != null)
            {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pd = new TransparentProgressDialog(context, R.drawable.progress);
            pd.show();
            // The progress dialog can be closed with back, while the request goes on.
            pd.setCancelable(true);
        }
    }

    /**
     * Serves the first result entry's orderMedia list straight from beanGsonOrderStatus on each
     * call, so it only works after a successful parse.
     */
    class PrescriptionListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return beanGsonOrderStatus.getJsonArray().get(0).getOrderMedia().size();
        }

        @Override
        public Object getItem(int position)
        {
            return beanGsonOrderStatus.getJsonArray().get(0).getOrderMedia().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Holder pattern: a new row is inflated and its views are cached in the tag only when
            // no recycled row is given.
            ViewHolder holder = null;
            View row = convertView;
            if (row == null)
            {

                row = getLayoutInflater().inflate(R.layout.adapter_priscription_list, parent, false);
                holder = new ViewHolder();
                holder.ibImage = (SmartImageView) row.findViewById(R.id.ibImage);
                holder.imbDelete = (ImageButton) row.findViewById(R.id.imbDelete);
                holder.tvDetails = (TextView) row.findViewById(R.id.tvDetails);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) row.getTag();
            }
            JsonArrayEntity.OrderMediaEntity bean = beanGsonOrderStatus.getJsonArray().get(0).getOrderMedia().get(position);
            // The image URL is the service base plus the entry's media_url, loaded at 256 by 256
            // with FIT scaling.
            holder.ibImage.setImageUrl("http://app.orders.example:1000/Services1//" + bean.getMedia_url(), 256, 256, ScalingUtilities.ScalingLogic.FIT);
            // The row layout has a delete button, and this screen always hides it.
            holder.imbDelete.setVisibility(View.GONE);
            holder.tvDetails.setText(bean.getDetails1());
            return row;
        }

        class ViewHolder
        {
            SmartImageView ibImage;
            ImageButton imbDelete;
            TextView tvDetails;
        }
    }

    /**
     * Lists the first result entry's productArray, read from beanGsonOrderStatus on each call like
     * the prescription adapter.
     */
    class TestListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return beanGsonOrderStatus.getJsonArray().get(0).getProductArray().size();
        }

        @Override
        public Object getItem(int position)
        {
            return beanGsonOrderStatus.getJsonArray().get(0).getProductArray().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            View row = convertView;
            if (row == null)
            {

                row = getLayoutInflater().inflate(R.layout.adapter_test_selected, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTestName);
                holder.tvTestPrice = (TextView) row.findViewById(R.id.tvTestPrice);
                holder.imbDelete = (ImageButton) row.findViewById(R.id.imbDelete);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) row.getTag();
            }
            holder.tvTitle.setText(beanGsonOrderStatus.getJsonArray().get(0).getProductArray().get(position).getProduct_name());
            // A non-empty price field decides whether a price appears, but the text shown is
            // new_price. With price "300" and new_price "250", the row shows "250 ₹"; with an
            // empty price it shows nothing.
            if (beanGsonOrderStatus.getJsonArray().get(0).getProductArray().get(position).getPrice().length() > 0)
                holder.tvTestPrice.setText(beanGsonOrderStatus.getJsonArray().get(0).getProductArray().get(position).getNew_price() + " \u20B9");
            else
                holder.tvTestPrice.setText("");
            holder.imbDelete.setVisibility(View.GONE);
            return row;
        }

        class ViewHolder
        {
            TextView tvTitle;
            TextView tvTestPrice;
            ImageButton imbDelete;
        }
    }

    /**
     * Sends the cancel request and always closes the activity afterwards, whether it succeeded or
     * not.
     */
    private class CancelOrderTask extends MyAsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try
            {
                // The endpoint is the same service base followed by
                // GlobalData.SERVICE_CANCEL_ORDER; a thrown error leaves the preset failure reply.
                data = WebCommunicator.setHttpPOSTCall("http://app.orders.example:1000/Services1/index.php/" + GlobalData.SERVICE_CANCEL_ORDER, params);
            }
            catch (Exception e)
            {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // The raw reply, including the preset failure text, is logged at debug level under the
            // tag "Test".
            Log.d("Test", s);
            Gson gson = new Gson();
            // The analytics event is sent before the reply is parsed, so it is recorded for failed
            // cancels too.
            GlobalData.sendToGoogleAnalytics(MyPlacedOrderDetailsActivity.this, "ORDER_CANCEL");
            BeanRequestStatus beanRequestStatus;
            try
            {
                beanRequestStatus = gson.fromJson(s, BeanRequestStatus.class);
            }
            catch (JsonSyntaxException e)
            {
                e.printStackTrace();
                beanRequestStatus = null;
            }
            // A toast appears only when the reply parses and has a message; the preset failure
            // reply gives its "No response" text.
            if (beanRequestStatus != null && beanRequestStatus.getMessage() != null)
            {
                Toast.makeText(MyPlacedOrderDetailsActivity.this, beanRequestStatus.getMessage(), Toast.LENGTH_LONG).show();
            }
            // finish only schedules the close, so the progress dialog dismissal below still runs.
            MyPlacedOrderDetailsActivity.this.finish();
            if (pd != null)
            {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The activity itself serves as the dialog context, as context does in the details
            // task.
            pd = new TransparentProgressDialog(MyPlacedOrderDetailsActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }
}
