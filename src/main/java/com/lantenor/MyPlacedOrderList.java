/*
 * Shows the signed-in user's placed orders in a scrollable grid. onCreate reads the stored user
 * id, falling back to "1", and starts GetPlacesOrdersTask when the network is up; otherwise it
 * only shows a snackbar. The task posts the id to the order-list service and parses the JSON reply
 * with Gson into the placedOrderList field. Only when the reply has status "ok" and a non-empty
 * array does the task create OrderListAdapter, which reads that same field for every row and every
 * click. Tapping a row opens the order details screen with that order's id.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanPlacedOrderList;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.image.ScalingUtilities;
import com.lantenor.image.SmartImageView;
import com.lantenor.utils.GlobalData;

public class MyPlacedOrderList extends AppCompatActivity {
	Toolbar toolbar;
	GridViewScrollable cgvOrderList;
	OrderListAdapter adapter;
	private Context context;
	/**
	 * Set by GetPlacesOrdersTask.onPostExecute. The adapter dereferences it on every call, so the
	 * adapter is attached only after a successful parse, as the task does.
	 */
	private BeanPlacedOrderList placedOrderList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_placed_order_list);
		context = this;
		toolbar = GlobalData.initToolBar(this, getString(R.string.text_my_orders), true);
		cgvOrderList = (GridViewScrollable) findViewById(R.id.cgvOrderList);

		String userId = CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "1");
		if (CommonUtil.isNetworkAvailable(this)) {
			// Parameters are passed as alternating key and value strings: here one pair, id_user
			// and the stored id.
			new GetPlacesOrdersTask().executeContent(new String[]{"id_user", userId});
		} else {
			Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
		}
	}

	/**
	 * Acts as both data source and click handler for the grid. Positions map directly to indexes
	 * in the parsed order array, so item ids are just positions.
	 */
	class OrderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		@Override
		public int getCount() {
			return placedOrderList.getJsonArray().size();
		}

		@Override
		public Object getItem(int position) {
			return placedOrderList.getJsonArray().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			SmartImageView ibImage;
			TextView tvCategory, tvProvider, tvOrderId, tvStatus, tvDate;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View row = convertView;
			// A fresh row is inflated and its child views are looked up once, then cached in the
			// tag so recycled rows skip findViewById.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.adapter_order_list, parent, false);
				holder = new ViewHolder();
				holder.ibImage = (SmartImageView) row.findViewById(R.id.ibImage);
				holder.tvOrderId = (TextView) row.findViewById(R.id.tvOrderId);
				holder.tvCategory = (TextView) row.findViewById(R.id.tvCategory);
				holder.tvProvider = (TextView) row.findViewById(R.id.tvProvider);
				holder.tvStatus = (TextView) row.findViewById(R.id.tvStatus);
				holder.tvDate = (TextView) row.findViewById(R.id.tvDate);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			BeanPlacedOrderList.JsonArrayEntity bean = placedOrderList.getJsonArray().get(position);
			// The image path from the reply is appended to the service base path and loaded scaled
			// to fit a 256 by 256 box.
			holder.ibImage.setImageUrl("http://app.pharmacy-service.example:1000/Services1/" + bean.getImage(), 256, 256, ScalingUtilities.ScalingLogic.FIT);
			// Each label puts a localized caption string in front of the raw field value, for
			// example the order-id caption followed by the id.
			holder.tvOrderId.setText(getString(R.string.text_order_id) + bean.getOrder_id());
			holder.tvCategory.setText(getString(R.string.text_category) + bean.getName());
			holder.tvProvider.setText(getString(R.string.text_provider) + bean.getProvider());
			holder.tvStatus.setText(getString(R.string.text_status) + bean.getOrder_status());
			holder.tvDate.setText(getString(R.string.text_date) + bean.getPlcaed_at());
			return row;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bundle b = new Bundle();
			// The details screen receives only the order id, under BUNDLE_ORDER_ID, not the whole
			// entry.
			b.putString("BUNDLE_ORDER_ID", placedOrderList.getJsonArray().get(position).getOrder_id());
			startActivity(new Intent(MyPlacedOrderList.this, MyPlacedOrderDetailsActivity.class).putExtras(b));
		}
	}

	private class GetPlacesOrdersTask extends MyAsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Default reply in the same JSON shape the server uses, so a failed call still parses
			// into a fail status with a message to show.
			String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
			try {
				data = WebCommunicator.setHttpPOSTCall("http://app.pharmacy-service.example:1000/Services1/index.php/" + GlobalData.SERVICE_GET_PLACE_ORDER_LIST, params);
			} catch (Exception e) {
			}
			return data;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			try {
				Gson gson = new Gson();
				try {
					// Malformed JSON leaves placedOrderList null, which the status check below
					// handles the same way as an empty result.
					placedOrderList = gson.fromJson(s, BeanPlacedOrderList.class);
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					placedOrderList = null;
				}
				// Status is compared case-insensitively. A fail status or an empty array leaves
				// the grid without an adapter, so only the error text is shown.
				if (placedOrderList != null && placedOrderList.getStatus() != null && placedOrderList.getStatus().equalsIgnoreCase("ok") && placedOrderList.getJsonArray().size() > 0) {
					adapter = new OrderListAdapter();
					cgvOrderList.setAdapter(adapter);
					cgvOrderList.setOnItemClickListener(adapter);

					findViewById(R.id.tvError).setVisibility(View.GONE);
					cgvOrderList.setVisibility(View.VISIBLE);
				}

				// Puts the server's message on the error view and makes it the grid's empty view;
				// with a populated adapter the empty view stays hidden. Any exception here is
				// caught locally so the dialog below still closes.
				try {
					TextView tv = (TextView) findViewById(R.id.tvError);
					tv.setText(placedOrderList.getMessage());
					cgvOrderList.setEmptyView(tv);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Done last so the spinner closes whichever branch ran above; pd is created in
			// onPreExecute.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new TransparentProgressDialog(MyPlacedOrderList.this, R.drawable.progress);
			pd.show();
			// Cancelable, so the user can back out of the spinner while the request runs.
			pd.setCancelable(true);
		}
	}
}
