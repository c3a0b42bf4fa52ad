/*
 * For subscribed users, posts a file filter to a web API, lists the returned stored files in a
 * grid, and on a tap downloads the chosen file into a "lantenor" folder on external storage. The
 * saved path goes back to the caller as the FILE_PATH extra with RESULT_OK. Non-subscribers are
 * sent to the subscription plan screen and this activity finishes. GetMyFilesTask fills the shared
 * list that StorageAdapter reads, and pDialog, created in onCreateDialog, receives the download
 * task's progress.
 */
package com.lantenor;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.beans.BeanStoredFile;
import com.lantenor.custome.GridViewScrollable;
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
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMyStorageFileActivity extends AppCompatActivity {

	
	private GridViewScrollable cgvStorage;
	private ProgressDialog pDialog;
    /**
     * Dialog id for the download progress bar.
     */
    public static final int progress_bar_type = 0; 

    Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_my_storage);
		
		toolbar= GlobalData.initToolBar(this,getString(R.string.text_my_staorage), true);
		
		initActivity();
		
		String isSubc=CommonUtil.getSharePreferenceString(this, "SHARE_IS_SUBSCRIBED", "0");
		// The stored flag must be "1"; otherwise the plan screen opens and this screen closes
		// before anything is fetched.
		if(isSubc.equalsIgnoreCase("1"))
		{
			String userId=CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "0");
			JSONObject obj=new JSONObject();
			try 
			{
				// The filter asks for storage type "1" and leaves sub type, tags and dates empty.
				obj.put("storage_type_id", "1");
				obj.put("sub_type_id", "");
				obj.put("tags", "");
				obj.put("created", "");
				obj.put("modified", "");
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			// The user id and the filter JSON are passed to the task as arguments, each after its
			// key string.
			new GetMyFilesTask().executeContent("consumer_user_id",userId,"filter",obj.toString());
		}
		else
		{
			startActivity(new Intent(this,StorageSubscriptionPlanActivity.class));
			finish();
		}
	}

	private void initActivity()
	{
		cgvStorage=(GridViewScrollable)findViewById(R.id.cgvStorage);
		// The add-prescription footer from the shared layout is hidden here.
		View footerView=findViewById(R.id.btAddPrescription);
		footerView.setVisibility(View.GONE);
		
	}

	/**
	 * Showing Dialog
	 * */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
	    switch (id) {
	    case progress_bar_type:
	        // Kept in a field so onProgressUpdate can set it; the max of 100 matches the
	        // percentage strings the download publishes.
	        pDialog = new ProgressDialog(this);
	        pDialog.setMessage("Downloading file. Please wait...");
	        pDialog.setIndeterminate(false);
	        pDialog.setMax(100);
	        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pDialog.setCancelable(true);
	        pDialog.show();
	        return pDialog;
	    default:
	        break;
	    }
	    return dialog;
	}
	
	/**
	 * Null until GetMyFilesTask returns; the adapter, which reads it without a null check, is
	 * attached only when it holds at least one item.
	 */
	LinkedList<BeanStoredFile> list;	
	
	class StorageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{

		@Override
		public int getCount() 
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row=convertView;
			ViewHolder holder;
			// A recycled row reuses the ViewHolder kept in its tag, so the findViewById lookups
			// run only when a new row is inflated.
			if(row==null)
			{
				row=getLayoutInflater().inflate(R.layout.adapter_file_list, parent,false);
				holder=new ViewHolder();
				holder.tvTitle=(TextView)row.findViewById(R.id.tvTitle);
				holder.tvType=(TextView)row.findViewById(R.id.tvType);
				holder.tvDate=(TextView)row.findViewById(R.id.tvDate);
				holder.tvPatient=(TextView)row.findViewById(R.id.tvPatient);
				holder.ibImage=(SmartImageView)row.findViewById(R.id.ibImage);
				holder.cbCheck=(CheckBox)row.findViewById(R.id.cbCheck);
				
				row.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)row.getTag();
			}
			
			BeanStoredFile bean=list.get(position);
			
			holder.tvTitle.setText(bean.getTitle());
			holder.tvType.setText(bean.getTags());
			holder.tvDate.setText(bean.getCreatedDate());
			holder.tvPatient.setText(bean.getPatientName());
			
			// Sub type 1 gets a 128x128 thumbnail fitted from the server URL, and every other type
			// shows the report icon.
			if(bean.getSubTypeId()==1)
			{
				String file="http://app.service.example:1000/Services1/"+bean.getStorageUrl();
				holder.ibImage.setImageUrl(file,128,128,ScalingUtilities.ScalingLogic.FIT);
			}
			else
			{
				holder.ibImage.setImageResource(R.drawable.report_icon);
			}
			
			// Rows here are only tapped, never ticked, so the checkbox is hidden.
			holder.cbCheck.setVisibility(View.GONE);
			
			return row;
		}
		
		class ViewHolder
		{
			TextView tvTitle;
			TextView tvType;
			TextView tvDate;
			TextView tvPatient;
			CheckBox cbCheck;
			SmartImageView ibImage;
			
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			final String file="http://app.service.example:1000/Services1/"+list.get(position).getStorageUrl();
			
			// The download task is started from a new thread. onPreExecute posts showDialog
			// through runOnUiThread so the progress dialog opens on the UI thread.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
		    	    new DownloadFileFromURL().executeContent(file);
				}
			}).start();
		}
		
	}
	
	
	class DownloadFileFromURL extends MyAsyncTask<String,String,String>
	{
		 @Override
         protected void onPreExecute()
         {
			 super.onPreExecute();
             runOnUiThread(new Runnable() 
             {
                 public void run() 
                 {
                     showDialog(progress_bar_type);
                 }
             });
         }

	        /**
	         * Downloading file in background thread
	         * */
	        @SuppressWarnings("resource")
			@Override
	        protected String doInBackground(String... f_url)
	        {
	                int count;
	                File fileLoc = null;
	                InputStream input = null;
	                OutputStream output = null;
					try {
		                URL url = new URL(f_url[0]);
		                URLConnection conection = url.openConnection();
		                conection.connect();
		                // Used as the divisor for the percentage: with 3072 of 12288 bytes read,
		                // the published value is "25".
		                int lenghtOfFile = conection.getContentLength();

		                input = new BufferedInputStream(url.openStream(), 8192);
		                File file=new File(Environment.getExternalStorageDirectory().toString()+"/lantenor");
		                if(!file.exists())
		                	file.mkdirs();
		                File target=new File(file,CommonUtil.getFileNameFromURL(f_url[0]));
		                // The name taken from the URL must resolve inside the folder; a name that
		                // leads out of it, such as one with "..", is rejected with an IOException.
		                if(!target.getCanonicalPath().startsWith(file.getCanonicalPath()+File.separator))
		                	throw new IOException("Invalid file name");
		                fileLoc=target;
		                
		                // An existing file of that name is returned at once without downloading;
		                // the finally block still closes the stream opened above.
		                if(fileLoc.exists())
		                	return fileLoc.getAbsolutePath();
		                
		                output = new FileOutputStream(fileLoc);
		
		                byte data[] = new byte[1024];
		
		                long total = 0;
		
		                while ((count = input.read(data)) != -1) 
		                {
		                    total += count;
		                    // publishing the progress....
		                    // After this onProgressUpdate will be called
		                    publishProgress(""+(int)((total*100)/lenghtOfFile));
		
		                    // writing data to file
		                    output.write(data, 0, count);
		                }
		
		                // flushing output
		                output.flush();
		
		                // closing streams
		                output.close();
		                input.close();
					} 
					catch (Exception e)
					{
						Log.e("Error: ", String.valueOf(e.getMessage()));
						if(fileLoc!=null)
							fileLoc.delete(); // a part only: not to be handed back, nor taken for the whole file later
						// A null result tells onPostExecute the download failed, so the screen
						// stays open.
						fileLoc=null;
					}
					finally
					{
						// Runs on success, early return and failure, so both streams are handed to
						// close in every case.
						MyStorageActivity.close(input, output);
					}
	                return fileLoc==null?null:fileLoc.getAbsolutePath();
	        }

	        /**
	         * Updating progress bar
	         * */
	        @Override
	        protected void onProgressUpdate(String... progress)
	        {
	                // setting progress percentage
	                pDialog.setProgress(Integer.parseInt(progress[0]));
	        }

	        /**
	         * After completing background task
	         * **/
	        @Override
	        protected void onPostExecute(String file_url)
	        {
	                // dismiss the dialog after the file was downloaded
	                dismissDialog(progress_bar_type);
	                
	                // Only a successful download returns a path and finishes. On failure the
	                // dialog is dismissed and the user can pick again.
	                if(file_url!=null)
	                {
	                	Intent intent=new Intent();
	                	intent.putExtra("FILE_PATH", file_url);
	                	setResult(Activity.RESULT_OK, intent);
	                	finish();
	                }
	        }

	}
	
	class GetMyFilesTask extends MyAsyncTask<String, Void, String>
	{
		 @Override
	     protected void onPreExecute()
	     {
			super.onPreExecute();
			// pd is shown before the request and dismissed and cleared in onPostExecute.
			pd = new TransparentProgressDialog(SelectMyStorageFileActivity.this, R.drawable.progress);
	        pd.show();
	        pd.setCancelable(true);
		}
		
		@Override
		protected String doInBackground(String... params)
		{
			// If the POST throws, this fallback fail message is what the parser receives.
			String data="{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
			try 
			{
				data = WebCommunicator.setHttpPOSTCall("http://service.example/webapi/GetMyFilesFromStorage", params);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		protected void onPostExecute(String s)
		{
			super.onPostExecute(s);
			list=JSONParser.parseMyFile(SelectMyStorageFileActivity.this, s);
			// An empty or null result leaves the grid without an adapter, so nothing is listed or
			// clickable.
			if(list!=null && list.size()>0)
			{
				StorageAdapter adapter=new StorageAdapter();
				cgvStorage.setAdapter(adapter);
				cgvStorage.setOnItemClickListener(adapter);
			}
			if(pd!=null)
			{
				pd.dismiss();
				pd = null;
			}
		}
		
	}

}
