/*
 * Shows the status timeline of one order whose id arrives in the intent extras. onCreate binds the
 * views, then, only when a network is available, runs GetOrderDetailsTask; otherwise a snackbar is
 * shown and nothing loads. The task posts the order id, parses the JSON reply, fills the current
 * status and date from the first result entry, and hands the entry to parseOrderStatusList, whose
 * list showOrderStatus turns into one row view per status. Both Continue and Back call
 * GlobalData.finishAll and empty the shared prescription list, so no entries carry over to a later
 * order.
 */
package com.lantenor;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanGsonOrderStatus;
import com.lantenor.beans.BeanOrderStatus;
import com.lantenor.custome.CustomOrderStatus;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class OrderStatusActivity extends AppCompatActivity {
	Toolbar toolbar;
	TextView tvOrderId, tvCurrentStatus, tvDate, tvDateLabel;
	String orderId;
	BeanGsonOrderStatus beanGsonOrderStatus;
	LinearLayout llOrderStatus;
	Button btContinue;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_status);
		context = this;
		toolbar = GlobalData.initToolBar(this, "Order Status", true);
		// Registered in the shared activity list so that the finishAll calls made on leaving this
		// screen reach it as well.
		GlobalData.activitiesList.add(this);
		orderId = getIntent().getExtras().getString("BUNDLE_ORDER_ID");
		initActivity();

		// Parameters go as a flat name/value array: "order_id" followed by its value.
		if (CommonUtil.isNetworkAvailable(this))
			new GetOrderDetailsTask(null).executeContent(new String[]{"order_id", orderId});
		else
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
	}

	private void initActivity() {
		tvOrderId = (TextView) findViewById(R.id.tvOrderId);
		tvCurrentStatus = (TextView) findViewById(R.id.tvCurrentStatus);
		tvOrderId.setText(orderId);
		tvDate = (TextView) findViewById(R.id.tvDate);
		tvDateLabel = (TextView) findViewById(R.id.tvDateLabel);
		btContinue = (Button) findViewById(R.id.btContinue);
		btContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (GlobalData.listPrescription != null)
					GlobalData.listPrescription.clear();
				GlobalData.finishAll();
				OrderStatusActivity.this.finish();
			}
		});
		llOrderStatus = (LinearLayout) findViewById(R.id.llOrderStatus);
	}

	@Override
	public void onBackPressed() {
		GlobalData.finishAll();
		if (GlobalData.listPrescription != null)
			GlobalData.listPrescription.clear();
		super.onBackPressed();
	}

	private class GetOrderDetailsTask extends MyAsyncTask<String, Void, String> {

		public GetOrderDetailsTask(View v) {
			super(v);
		}

		@Override
		protected String doInBackground(String... params) {
			// Fallback reply in the same shape as a server answer: if the POST throws, this status
			// "fail" JSON is parsed in onPostExecute and its message shown in a snackbar.
			String strResult = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
			try {
				strResult = WebCommunicator.setHttpPOSTCall("http://app.service.example:1000/Services1/index.php/" + GlobalData.SERVICE_GET_PLACE_ORDER, params);
			} catch (Exception e) {
			}
			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Gson gson = new Gson();
			try {
				beanGsonOrderStatus = gson.fromJson(result, BeanGsonOrderStatus.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// Success needs status "ok", compared without case, and at least one result entry;
			// every later read uses only entry 0.
			if (beanGsonOrderStatus != null && beanGsonOrderStatus.getStatus() != null && beanGsonOrderStatus.getStatus().equalsIgnoreCase("ok") && beanGsonOrderStatus.getJsonArray().size() > 0) {
				showOrderStatus(parseOrderStatusList(beanGsonOrderStatus));
				tvCurrentStatus.setText(beanGsonOrderStatus.getJsonArray().get(0).getOrder_status());
				String id = beanGsonOrderStatus.getJsonArray().get(0).getCategory_id();
				// The date label is picked by the entry's category id; an id other than "1", "2"
				// or "3" keeps the label from the layout.
				if (id.equalsIgnoreCase("1"))
					tvDateLabel.setText("Delivery Date:");
				else if (id.equalsIgnoreCase("2"))
					tvDateLabel.setText("Sample Collection Date-Time:");
				else if (id.equalsIgnoreCase("3"))
					tvDateLabel.setText("Booking date and Time:");
				tvDate.setText(beanGsonOrderStatus.getJsonArray().get(0).getOrder_date() + " " + beanGsonOrderStatus.getJsonArray().get(0).getOrder_time());
			} else if (beanGsonOrderStatus != null) {
				Snackbar.make(findViewById(android.R.id.content), beanGsonOrderStatus.getMessage(), Snackbar.LENGTH_LONG).show();
			}

			// The progress dialog created in onPreExecute is dismissed on every path, including
			// failure.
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
	 * Builds one item per entry of the status array, in server order, then marks an item done and
	 * dates it from the first history entry whose o_status equals its name, ignoring case. For
	 * example, statuses Placed, Confirmed, Delivered with history Placed and Confirmed give two
	 * done, dated items and one pending item.
	 */
	private LinkedList<BeanOrderStatus> parseOrderStatusList(BeanGsonOrderStatus beanGson) {
		LinkedList<BeanOrderStatus> listOS = new LinkedList<BeanOrderStatus>();
		BeanGsonOrderStatus.JsonArrayEntity obj = beanGson.getJsonArray().get(0);
		for (int i = 0; i < obj.getStatusArray().size(); i++) {
			BeanOrderStatus bean = new BeanOrderStatus();
			bean.setStatusName(obj.getStatusArray().get(i).getStatusname());
			bean.setSequence(obj.getStatusArray().get(i).getSequence());
			listOS.add(bean);
		}

		for (int i = 0; i < listOS.size(); i++) {
			for (int j = 0; j < obj.getOrderHistory().size(); j++) {
				if (listOS.get(i).getStatusName().equalsIgnoreCase(obj.getOrderHistory().get(j).getO_status())) {
					listOS.get(i).setDate(obj.getOrderHistory().get(j).getCreated());
					listOS.get(i).setIsDone(true);
					break;
				}
			}
		}
		return listOS;
	}

	private void showOrderStatus(LinkedList<BeanOrderStatus> listOS) {
		for (int i = 0; i < listOS.size(); i++) {
			int index;
			// The last row gets -1 instead of its position, so CustomOrderStatus can tell the
			// final step from the others.
			if (i == listOS.size() - 1)
				index = -1;
			else
				index = i;
			CustomOrderStatus custom = new CustomOrderStatus(this, listOS.get(i), index);
			llOrderStatus.addView(custom);
		}
	}
}
