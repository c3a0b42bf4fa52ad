/*
 * Shows storage subscription plans from a web service in a grid and lets the user subscribe to
 * one. onCreate sets the toolbar and calls initActivity, which finds the grid and starts
 * GetMyPlanTask; that task posts to the plan endpoint in doInBackground, parses the reply into the
 * shared list field, and attaches StoragePlanAdapter only when the list has entries. Each row's
 * Subscribe button starts SetSubscriptionTask with that plan's id and the stored user id. On a
 * successful reply it stores the subscribed flag, opens MyFileUploaderActivity and finishes this
 * screen with RESULT_OK.
 */
package com.lantenor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.beans.BeanStoragePlan;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.parser.JSONParser;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class StorageSubscriptionPlanActivity extends AppCompatActivity {

	Toolbar toolbar;

	/**
	 * Written by GetMyPlanTask.onPostExecute and read directly by StoragePlanAdapter, which is
	 * created only once this list is non-null and non-empty.
	 */
	LinkedList<BeanStoragePlan> list;
	ProgressBar pb;
	private GridViewScrollable cgvPlan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storage_subscription_plan);
		toolbar = GlobalData.initToolBar(this,
				getString(R.string.title_subscription_plan), true);
		initActivity();
	}

	private void initActivity() {
		cgvPlan = (GridViewScrollable) findViewById(R.id.cgvPlan);
		// No arguments are passed here, so doInBackground receives an empty params array for the
		// plan request.
		new GetMyPlanTask().executeContent();
	}

	class GetMyPlanTask extends MyAsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String data = null;
			try {
				// If the call throws, the exception is only printed and data stays null, which
				// onPostExecute passes to the parser as is.
				data = WebCommunicator.setHttpPOSTCall(
						"http://api.example/webapi/GetStoragSubscriptPlans", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			list = JSONParser.parseStorageSubscriptPlans(
					StorageSubscriptionPlanActivity.this, s);
			// On a null or empty result no adapter is set and the grid stays blank, but the
			// progress dialog below is still dismissed.
			if (list != null && list.size() > 0) {
				StoragePlanAdapter adapter = new StoragePlanAdapter();
				cgvPlan.setAdapter(adapter);
			}

			// Clearing pd after dismissing means a second pass through this block does nothing.
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new TransparentProgressDialog(
					StorageSubscriptionPlanActivity.this, R.drawable.progress);
			pd.show();
			pd.setCancelable(true);
		}
	}

	/**
	 * Reads the outer list on every call, so assigning a new list needs a new adapter or a refresh
	 * before the grid shows it.
	 */
	class StoragePlanAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and looks up the child views only for a new row; recycled rows reuse the
			// holder stored in their tag.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.adapter_plan_list,
						parent, false);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
				holder.tvDetail = (TextView) row.findViewById(R.id.tvDetail);
				holder.btSubscribe = (Button) row.findViewById(R.id.btSubscribe);

				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			final BeanStoragePlan bean = list.get(position);
			holder.tvTitle.setText(bean.getType());
			holder.tvDetail.setText(bean.getDetails());

			// The listener is replaced on every bind, so a recycled row's button subscribes to the
			// plan now shown in it; bean is final so the listener can capture it.
			holder.btSubscribe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Falls back to "0" when no user id has been stored.
					String userId = CommonUtil.getSharePreferenceString(
							StorageSubscriptionPlanActivity.this,
							"SHARE_USER_ID", "0");
					// Parameters go as name, value, name, value: the plan id under subscription_id
					// and the user id under consumer_user_id.
					new SetSubscriptionTask(v).executeContent(
							"subscription_id", String.valueOf(bean.getId()),
							"consumer_user_id", userId);
				}
			});

			return row;
		}

		class ViewHolder {
			TextView tvTitle, tvDetail;
			Button btSubscribe;
		}
	}

	class SetSubscriptionTask extends MyAsyncTask<String, Void, String> {

		public SetSubscriptionTask(View view) {
			super(view);
		}

		@Override
		protected String doInBackground(String... params) {
			String data = null;
			try {
				data = WebCommunicator.setHttpPOSTCall(
						"http://api.example/webapi/SubscribeStoragePlan", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Only a successful result leaves the screen; otherwise the plan list stays open and
			// just the dialog is dismissed.
			if (JSONParser.parseResult(StorageSubscriptionPlanActivity.this, s)) {
				CommonUtil.setSharePreferenceString(
						StorageSubscriptionPlanActivity.this,
						"SHARE_IS_SUBSCRIBED", "1");
				startActivity(new Intent(StorageSubscriptionPlanActivity.this,
						MyFileUploaderActivity.class));
				// The result is set before finish so the caller receives RESULT_OK when this
				// screen closes.
				StorageSubscriptionPlanActivity.this.setResult(RESULT_OK);
				StorageSubscriptionPlanActivity.this.finish();
			}
			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new TransparentProgressDialog(
					StorageSubscriptionPlanActivity.this, R.drawable.progress);
			pd.show();
			pd.setCancelable(true);
		}
	}
}
