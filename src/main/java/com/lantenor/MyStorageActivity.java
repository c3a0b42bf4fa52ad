/*
 * Lists the user's stored files in a grid and lets the user open one file or send a checked set on
 * to ordering. Users without the subscription flag are sent to the subscription plan screen, and
 * this activity finishes. For subscribers, GetMyFilesTask loads the list in onCreate and again on
 * every onResume, using a filter JSON that is all blank unless applyFilter is called. The shared
 * list field feeds StorageAdapter, whose checkboxes write back into the beans. A row tap downloads
 * and opens that file; the begin-order button downloads every checked file and hands their local
 * paths to the category selector.
 */
package com.lantenor;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.FileHandler;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.beans.BeanPrescription;
import com.lantenor.beans.BeanStoredFile;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.fragment.NavigationDrawerFragment;
import com.lantenor.image.ScalingUtilities;
import com.lantenor.image.SmartImageView;
import com.lantenor.parser.JSONParser;
import com.lantenor.utils.GlobalData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyStorageActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

	private GridViewScrollable cgvStorage;
	Toolbar toolbar;
	DrawerLayout drawerLayout;
	/**
	 * Replaced by each GetMyFilesTask result. The adapter, the checkbox listeners and
	 * downloadSelectedFile all read this field, so the check state lives in its beans.
	 */
	LinkedList<BeanStoredFile> list;
	StorageAdapter adapter;
	Button btBeginOrder;
	/**
	 * True only for subscribed users. onResume checks it so that an instance which redirected and
	 * is finishing never sends a request.
	 */
	boolean checkSubFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_storage);
		GlobalData.activitiesList.add(this);
		toolbar = GlobalData.initToolBar(this, getString(R.string.text_my_staorage), true);
		initActivity();

		if (CommonUtil.getSharePreferenceString(this, "SHARE_IS_SUBSCRIBED", "0").equalsIgnoreCase("1")) {
			checkSubFlag = true;
			// onResume runs after onCreate, so on a subscriber's first launch initCall runs twice.
			initCall();
		} else {
			checkSubFlag = false;
			// Subscription is read as the string "1" from preferences. Any other value, including
			// the "0" default, redirects.
			startActivity(new Intent(this, StorageSubscriptionPlanActivity.class));
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (checkSubFlag) {
			initCall();
		}
	}

	private void initCall() {
		String userId = CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "0");
		// Uses the same key set that applyFilter sends, with every value left empty.
		JSONObject obj = new JSONObject();
		try {
			obj.put("storage_type_id", "");
			obj.put("sub_type_id", "");
			obj.put("tags", "");
			obj.put("created", "");
			obj.put("modified", "");
			obj.put("from_date", "");
			obj.put("to_date", "");
			obj.put("patient_name", "");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Same endpoint and key/value layout as applyFilter; the filter travels as a single JSON
		// string value.
		new GetMyFilesTask().executeContent(new String[]{"consumer_user_id", userId, "filter", obj.toString()});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_filter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_task) {
			// The menu action toggles the filter drawer on the end side.
			if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.openDrawer(GravityCompat.END);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the filter from the caller's values. sub_type_id, created and modified are always sent
	 * empty, and the user id is read again from preferences.
	 */
	public void applyFilter(String typeId, String categoryId, String tag, String sDate, String eDate, String patient) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("storage_type_id", typeId);
			obj.put("sub_type_id", "");
			obj.put("tags", tag);
			obj.put("created", "");
			obj.put("modified", "");
			obj.put("from_date", sDate);
			obj.put("to_date", eDate);
			obj.put("patient_name", patient);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		String userId = CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "0");
		new GetMyFilesTask().executeContent(new String[]{"consumer_user_id", userId, "filter", obj.toString()});
	}

	private void initActivity() {
		// The drawer comes from a shared helper and is closed at start, so the grid is shown
		// first.
		drawerLayout = GlobalData.initRightFragment(this);
		drawerLayout.closeDrawer(Gravity.RIGHT);
		cgvStorage = (GridViewScrollable) findViewById(R.id.cgvStorage);

		findViewById(R.id.btAddPrescription).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MyStorageActivity.this, MyFileUploaderActivity.class));
			}
		});

		btBeginOrder = (Button) findViewById(R.id.btBeginOrder);
		btBeginOrder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!CommonUtil.isNetworkAvailable(MyStorageActivity.this)) {
					Toast.makeText(MyStorageActivity.this, "No network available", Toast.LENGTH_LONG).show();
				} else {
					// This is only a network check; downloadSelectedFile checks whether anything
					// is selected.
					downloadSelectedFile();
				}
			}
		});
	}


	@Override
	public void onNavigationDrawerItemSelected(int position) {

	}

	/**
	 * Reads the list field at call time, so notifyDataSetChanged after the field is replaced shows
	 * the new data without a new adapter.
	 */
	class StorageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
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

		class ViewHolder {
			TextView tvTitle, tvDate, tvType, tvPatient, tvPlan;
			ImageView imageV;
			SmartImageView ibImage;
			CheckBox cbCheck;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			View row = convertView;
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.adapter_file_list, parent, false);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
				holder.tvType = (TextView) row.findViewById(R.id.tvType);
				holder.tvDate = (TextView) row.findViewById(R.id.tvDate);
				holder.tvPatient = (TextView) row.findViewById(R.id.tvPatient);
				holder.ibImage = (SmartImageView) row.findViewById(R.id.ibImage);
				holder.cbCheck = (CheckBox) row.findViewById(R.id.cbCheck);
				holder.tvPlan = (TextView) row.findViewById(R.id.tvPlan);
				holder.imageV = (ImageView) row.findViewById(R.id.imageV);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			BeanStoredFile bean = list.get(position);
			holder.tvTitle.setText(bean.getTitle());
			holder.tvType.setText(bean.getTags());
			holder.tvDate.setText(bean.getCreatedDate());
			holder.tvPatient.setText(bean.getPatientName());
			holder.tvPlan.setText(bean.getStorageType());

			// Rows of sub type 1 get a remote thumbnail at 128 by 128 and a visible checkbox.
			// Other rows show fixed icons and hide the checkbox, so the user can check only sub
			// type 1 rows.
			if (bean.getSubTypeId() == 1) {
				String file = "http://app.pharmacy-service.example:1000/Services1/" + bean.getStorageUrl();
				holder.ibImage.setImageUrl(file, 128, 128, ScalingUtilities.ScalingLogic.FIT);
				holder.cbCheck.setVisibility(View.VISIBLE);
				holder.imageV.setImageResource(R.drawable.ic_prescription);
			} else {
				holder.ibImage.setImageResource(R.drawable.report_icon);
				holder.cbCheck.setVisibility(View.GONE);
				holder.imageV.setImageResource(R.drawable.ic_test);
			}
			// The listener is cleared before setChecked because a recycled row still carries the
			// listener for its previous position. Without this, setChecked would write this row's
			// state into that other bean.
			holder.cbCheck.setOnCheckedChangeListener(null);
			holder.cbCheck.setChecked(bean.isChecked());
			holder.cbCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					list.get(position).setChecked(isChecked);
				}
			});
			return row;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// A single tap downloads this one file regardless of checkbox state, then opens it.
			final String file = "http://app.pharmacy-service.example:1000/Services1/" + list.get(position).getStorageUrl();
			if (!CommonUtil.isNetworkAvailable(MyStorageActivity.this)) {
				Toast.makeText(MyStorageActivity.this, "No network available", Toast.LENGTH_LONG).show();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						new DownloadFileFromURL().executeContent(new String[]{file});
					}
				}).start();
			}
		}
	}

	/**
	 * Progress Dialog type (0 - for Horizontal progres bar)
	 */
	public static final int progress_bar_type = 0;

	/**
	 * Created by onCreateDialog on the first showDialog call and updated by the progress callbacks
	 * of both download tasks.
	 */
	private ProgressDialog pDialog;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only progress_bar_type produces a dialog: a horizontal bar with a range of 0 to 100, fed
		// with percentages.
		switch (id) {
			case progress_bar_type: // we set this to 0
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Downloading file. Please wait...");
				pDialog.setIndeterminate(false);
				pDialog.setMax(100);
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setCancelable(true);
				pDialog.show();
				return pDialog;
			default:
				return null;
		}
	}

	/**
	 * Collects the full URLs of checked beans in list order. If none are checked it shows a toast;
	 * if the list is null or empty it does nothing.
	 */
	private void downloadSelectedFile() {
		if (list != null && list.size() != 0) {
			List<String> fileList = new ArrayList<String>();
			fileList.clear();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).isChecked()) {
					String file = "http://app.pharmacy-service.example:1000/Services1/" + list.get(i).getStorageUrl();
					fileList.add(file);
				}
			}

			if (fileList.size() == 0) {
				Toast.makeText(this, "Please select file", Toast.LENGTH_LONG).show();
			} else {
				String[] strFile = new String[fileList.size()];
				// toArray fills the presized array, so strFile holds exactly the checked URLs.
				strFile = fileList.toArray(strFile);
				new DownloadMultiFilesFromURL().executeContent(strFile);
			}
		}
	}

	/**
	 * Accepts null streams, so it can run from finally no matter how far a download got.
	 */
	static void close(InputStream input, OutputStream output) {
		try {
			if (input != null) {
				input.close();
			}
			if (output != null) {
				output.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Downloads one file into the app folder on external storage and returns its absolute path, or
	 * null on failure. An existing file with the same name is reused without downloading.
	 */
	class DownloadFileFromURL extends MyAsyncTask<String, String, String> {
		/**
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(progress_bar_type);
				}
			});

		}

		/**
		 * Downloading file in background thread
		 */
		@Override
		protected String doInBackground(String... f_url) {
			File fileLoc = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				URL url = new URL(f_url[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				// getting file length
				int lenghtOfFile = conection.getContentLength();
				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(url.openStream(), 8192);

				// Files go into a fixed folder under external storage, created on first use. The
				// local name comes from the URL, so two URLs ending in the same file name share
				// one local file.
				File file = new File(Environment.getExternalStorageDirectory().toString() + "/lantenor");
				if (!file.exists()) {
					file.mkdirs();
				}
				fileLoc = new File(file, CommonUtil.getFileNameFromURL(f_url[0]));

				// The early return still passes through finally, which closes the input stream
				// that was already opened.
				if (fileLoc.exists()) {
					return fileLoc.getAbsolutePath();
				}
				// Output stream to write file
				output = new FileOutputStream(fileLoc);

				byte data[] = new byte[1024];

				long total = 0;
				int count;

				// Progress is bytes so far times 100 divided by the content length; for example,
				// 2048 of 8192 bytes gives 25. total is a long, so the multiplication does not
				// overflow for large files.
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					// After this onProgressUpdate will be called
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));

					// writing data to file
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// closing streams
				output.close();
				input.close();

			} catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()));
				if (fileLoc != null) {
					fileLoc.delete(); // a part only: not to be opened now, nor taken for the whole file later
				}
				fileLoc = null;
			} finally {
				close(input, output);
			}

			// A null result tells onPostExecute to skip opening the file.
			return fileLoc != null ? fileLoc.getAbsolutePath() : null;
		}

		/**
		 * Updating progress bar
		 */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * Dismiss the progress dialog
		 **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			dismissDialog(progress_bar_type);
			// A failed download only closes the dialog.
			if (file_url == null) {
				return;
			}
			try {
				FileHandler.openFile(MyStorageActivity.this, new File(file_url));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Downloads each URL in turn with the same steps as DownloadFileFromURL. It rewrites each
	 * array slot in place with the local path, or with an empty string on failure.
	 */
	class DownloadMultiFilesFromURL extends MyAsyncTask<String, String, String> {
		/**
		 * Points to the same array the task was started with, kept so onPostExecute can read the
		 * rewritten slots. It always has the same length as the input.
		 */
		String[] fileArr;

		/**
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDialog(progress_bar_type);
				}
			});

		}

		/**
		 * Downloading file in background thread
		 */
		@Override
		protected String doInBackground(String... f_url) {
			fileArr = f_url;
			File fileLoc = null;

			for (int i = 0; i < f_url.length; i++) {
				// Reset on each pass so a failure on this file cannot leave the previous file's
				// path in its slot.
				fileLoc = null;
				InputStream input = null;
				OutputStream output = null;
				try {
					URL url = new URL(f_url[i]);
					URLConnection conection = url.openConnection();
					conection.connect();
					// getting file length
					int lenghtOfFile = conection.getContentLength();

					// input stream to read file - with 8k buffer
					input = new BufferedInputStream(url.openStream(), 8192);

					File file = new File(Environment.getExternalStorageDirectory().toString() + "/lantenor");
					if (!file.exists()) {
						file.mkdirs();
					}
					fileLoc = new File(file, CommonUtil.getFileNameFromURL(f_url[i]));

					// The existing file is reused: its slot gets the path, and continue still runs
					// finally, which closes the opened input.
					if (fileLoc.exists()) {
						fileArr[i] = fileLoc.getAbsolutePath();
						continue;
					}
					// Output stream to write file
					output = new FileOutputStream(fileLoc);

					byte data[] = new byte[1024];

					long total = 0;
					int count;

					// total starts at 0 for each file, so the bar shows the current file's
					// progress rather than overall progress; the second of two files starts the
					// bar again from zero.
					while ((count = input.read(data)) != -1) {
						total += count;
						// publishing the progress....
						// After this onProgressUpdate will be called
						publishProgress("" + (int) ((total * 100) / lenghtOfFile));

						// writing data to file
						output.write(data, 0, count);
					}

					// flushing output
					output.flush();

					// closing streams
					output.close();
					input.close();

				} catch (Exception e) {
					Log.e("Error: ", String.valueOf(e.getMessage()));
					if (fileLoc != null) {
						fileLoc.delete(); // a part only: this slot gets no file
					}
					fileLoc = null;
				} finally {
					close(input, output);
				}
				// Example: three URLs where the second one fails yield a path, an empty string and
				// a path.
				if (fileLoc != null) {
					fileArr[i] = fileLoc.getAbsolutePath();
				} else {
					fileArr[i] = "";
				}
			}
			// The return value is not used; the paths travel through fileArr.
			return null;
		}

		/**
		 * Updating progress bar
		 */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			pDialog.setProgress(Integer.parseInt(progress[0]));
		}

		/**
		 * After completing background task
		 * Dismiss the progress dialog
		 **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the file was downloaded
			dismissDialog(progress_bar_type);

			// Builds one bean per slot, each marked as not uploaded. Empty-string slots from
			// failed downloads are included as well, so the list size equals the number of
			// selected files.
			ArrayList<BeanPrescription> list = new ArrayList<BeanPrescription>();
			for (int i = 0; i < fileArr.length; i++) {
				BeanPrescription bean = new BeanPrescription();
				bean.setUpload(false);
				bean.setImagePath(fileArr[i]);
				list.add(bean);
			}

			// downloadSelectedFile starts this task only with at least one URL, so the list is
			// non-empty when reached from there.
			if (list.size() > 0) {
				Bundle b = new Bundle();
				b.putSerializable("BUNDLE_STORAGE_FILE_LIST", list);
				startActivity(new Intent(MyStorageActivity.this, CategorySelectorActivity.class).putExtras(b));
			}

		}

	}

	class GetMyFilesTask extends MyAsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Same fallback JSON as the order list screen, so a failed post still reaches the
			// parser as a fail reply.
			String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
			try {
				data = WebCommunicator.setHttpPOSTCall("http://pharmacy-service.example/webapi/GetMyFilesFromStorage", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The parser takes the raw reply; only a non-null result updates the button and the
			// adapter.
			list = JSONParser.parseMyFile(MyStorageActivity.this, s);

			if (list != null) {
				boolean flag = false;
				// The begin-order button is shown only when at least one file has sub type 1, the
				// only kind with a checkbox.
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).getSubTypeId() == 1) {
						flag = true;
						break;
					}
				}


				if (flag) {
					btBeginOrder.setVisibility(View.VISIBLE);
				} else {
					btBeginOrder.setVisibility(View.GONE);
				}


				// The adapter is created once and afterwards only notified, since it reads the
				// list field afresh on each call.
				if (adapter == null) {
					adapter = new StorageAdapter();
					cgvStorage.setAdapter(adapter);
					cgvStorage.setOnItemClickListener(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
			}


			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new TransparentProgressDialog(MyStorageActivity.this, R.drawable.progress);
			pd.show();
			// Cancelable, so the user can dismiss the spinner while the file list loads.
			pd.setCancelable(true);
		}
	}


}
