/*
 * Shows the tests held in the shared GlobalData.listTest in a grid, lets the user delete tests,
 * and on Continue asks whether to upload a prescription. Choosing Upload starts
 * SelectImageActivity for a result. Choosing Skip and Proceed packs the shared prescription and
 * test lists into a BeanOrderDetails and opens MapsActivity when at least one test is selected,
 * then posts each flagged prescription as a multipart request on a background task. The activity,
 * its adapter and the upload task all read and change the static lists in GlobalData directly
 * rather than keeping their own copies. The activity adds itself to GlobalData.activitiesList on
 * create and removes the last entry on back press.
 */
package com.lantenor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.anim.AnimationClass;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanPrescription;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.parser.JSONParser;
import com.lantenor.utils.AndroidMultiPartEntity;
import com.lantenor.utils.GlobalData;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ShowSelectedTestActivity extends AppCompatActivity implements OnClickListener {

    Toolbar toolbar;
    GridViewScrollable cgvTest;
    TestListAdapter adapterTest;
    /**
     * Byte length of the multipart body, set just before a request runs; the progress listener
     * divides transferred bytes by it to get a percent. It is an activity field, so every upload
     * task started here writes the same value.
     */
    long totalSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_selected_test);

        // Registers this screen in the shared activity list; onBackPressed removes the last entry,
        // so the add and the removal stay paired.
        GlobalData.activitiesList.add(this);
        toolbar = GlobalData.initToolBar(this, getString(R.string.title_show_selected_test), true);
        initActivity();
    }

    private void initActivity() {
        cgvTest = (GridViewScrollable) findViewById(R.id.cgvTest);
        // The Add button leaves through onBackPressed, so the activity-list cleanup and the
        // canceled result both run as for a normal back press.
        findViewById(R.id.btAdd).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AnimationClass.setActivityTransition(ShowSelectedTestActivity.this);
                onBackPressed();
            }
        });
        // The adapter is attached only when tests exist, because its getCount reads
        // GlobalData.listTest directly; with a null or empty list the grid has no adapter at all.
        if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
            adapterTest = new TestListAdapter();
            cgvTest.setAdapter(adapterTest);
        }
        findViewById(R.id.btContinue).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only btContinue is handled here; clicks from any other id are ignored.
        switch (v.getId()) {
            case R.id.btContinue:
                openAlert(v);
                break;
        }
    }

    private void openAlert(final View view) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Add Prescription");
        // The prompt wording depends only on whether any prescription is already in the shared
        // list.
        if(GlobalData.listPrescription != null && GlobalData.listPrescription.size()>0) {
            alertDialogBuilder.setMessage("Do you want to upload another prescription?");
        }else{
            alertDialogBuilder.setMessage("Do you want to upload prescription?");
        }
        // set positive button: Yes message
        alertDialogBuilder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent positveActivity = new Intent(getApplicationContext(), SelectImageActivity.class);
                startActivityForResult(positveActivity, 111);
            }
        });
        // set negative button: No message
        alertDialogBuilder.setNegativeButton("Skip and Proceed", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                BeanOrderDetails beanOrderDetails = new BeanOrderDetails();
                // Prescriptions are attached only when present; otherwise the bean keeps whatever
                // default it has.
                if (GlobalData.listPrescription != null && GlobalData.listPrescription.size() > 0) {
                    beanOrderDetails.setListPrescription(GlobalData.listPrescription);
                }
                // Navigation needs at least one test; with none, a Snackbar on the Continue button
                // shows the select-one error and MapsActivity is not opened.
                if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
                    beanOrderDetails.setListTest(GlobalData.listTest);
                    Bundle b = new Bundle();
                    // The whole order travels to MapsActivity as one Serializable extra under the
                    // key BUNDLE_ORDER_DETAILS.
                    b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
                    startActivity(new Intent(ShowSelectedTestActivity.this, MapsActivity.class).putExtras(b));
                } else {
                    Snackbar.make(view, getString(R.string.error_select_atleast_one), Snackbar.LENGTH_LONG).show();
                }
                // cancel the alert box
                dialog.cancel();
                // The upload loop runs after the navigation step whether or not tests were
                // selected. It re-checks for null on each pass and skips entries whose isUpload()
                // is false, starting one separate task per remaining entry; with flags true,
                // false, true, indexes 0 and 2 are uploaded.
                for(int i=0; GlobalData.listPrescription != null && i<GlobalData.listPrescription.size(); i++) {
                    if (!GlobalData.listPrescription.get(i).isUpload()) {
                        continue;
                    }
                    uploadFileAndData(i);
                }
            }
        });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show alert
        alertDialog.show();
    }

    private void uploadFileAndData(int i) {
        // Builds the ten positional values uploadFile reads by index: user id, category id, three
        // fixed "1" values, tags, title, description, patient and today's date. The order here
        // must match the part names there; missing preference values fall back to "0".
        BeanPrescription bean = GlobalData.listPrescription.get(i);
        String data[] = new String[10];
        Calendar curDate = Calendar.getInstance();
        data[0] = CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "0");
        data[1] = CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0");
        data[2] = "1";
        data[3] = "1";
        data[4] = "1";
        data[5] = bean.getTags();
        data[6] = bean.getTitle();
        data[7] = bean.getDescription();
        data[8] = bean.getPatient();
        data[9] = CommonUtil.formatDate(curDate.getTime(), "dd MMM,yyyy");
        // No view is passed to the task, and the file sent is the bean's original image path
        // rather than any other copy.
        new UploadFileToServer(null, bean.getOriginalImgPath()).executeContent(data);

    }

    @Override
    public void onBackPressed() {
        // Sets a canceled result for any caller, then pops the last activity-list entry; the size
        // check keeps removeLast from running on an empty list.
        setResult(RESULT_CANCELED);
        if (GlobalData.activitiesList != null && GlobalData.activitiesList.size() > 0) {
            GlobalData.activitiesList.removeLast();
        }
        super.onBackPressed();
    }

    /**
     * Reads straight from GlobalData.listTest, so row count and content follow the shared list,
     * and deletions here change the order later sent to MapsActivity.
     */
    class TestListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return GlobalData.listTest.size();
        }

        @Override
        public Object getItem(int position) {
            return GlobalData.listTest.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // New rows are inflated once and cache their views in a ViewHolder tag; recycled rows
            // reuse that holder and skip the lookups.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.adapter_test_selected, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTestName);
                holder.tvTestPrice = (TextView) row.findViewById(R.id.tvTestPrice);
                holder.imbDelete = (ImageButton) row.findViewById(R.id.imbDelete);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            final int p = position;
            holder.tvTitle.setText(GlobalData.listTest.get(position).getTestName());
            // The price text is cleared on every bind, so a recycled row never shows leftover
            // text.
            holder.tvTestPrice.setText("");
            // The listener captures this row's position at bind time; removing by that index and
            // calling notifyDataSetChanged rebinds every row, so captured indexes match the
            // shorter list. Deleting index 1 of three tests makes the former index 2 rebind as 1.
            holder.imbDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalData.listTest.remove(p);
                    notifyDataSetChanged();
                }
            });
            return row;
        }

        class ViewHolder {
            TextView tvTitle;
            TextView tvTestPrice;
            ImageButton imbDelete;
        }
    }

    /**
     * Uploading the file to server
     */
    private class UploadFileToServer extends MyAsyncTask<String, Integer, String> {
        /**
         * Local path of the image sent as the fileuploader part.
         */
        String path;

        public UploadFileToServer(View v, String path) {
            super(v);
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            // The params are the ten strings built in uploadFileAndData, used by position.
            return uploadFile(path, params);
        }

        @SuppressWarnings("deprecation")
        private String uploadFile(String path, String... params) {
            String responseString;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://api.example:3000/webapi/AddFileInStorage");
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(new AndroidMultiPartEntity.ProgressListener() {

                    @Override
                    public void transferred(long num) {
                        // Percent is transferred bytes over totalSize times 100, truncated to an
                        // int: 7500 of 10000 bytes gives 75.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });
                File sourceFile = new File(path);
                // Adding file data to http body
                entity.addPart("consumer_user_id", new StringBody(params[0]));
                entity.addPart("category_id", new StringBody(params[1]));
                entity.addPart("storage_type_id", new StringBody(params[2]));
                entity.addPart("sub_type_id", new StringBody(params[3]));
                entity.addPart("user_type", new StringBody(params[4]));
                entity.addPart("tags", new StringBody(params[5]));
                entity.addPart("title", new StringBody(params[6]));
                entity.addPart("desc", new StringBody(params[7]));
                entity.addPart("patient_name", new StringBody(params[8]));
                entity.addPart("date", new StringBody(params[9]));
                entity.addPart("fileuploader", new FileBody(sourceFile));

                // totalSize is set before execute because the progress listener reads it while the
                // body is being written.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);
                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                // Only status 200 returns the response body; any other code yields an error string
                // carrying that code. Protocol and I/O exceptions become their toString text, so
                // onPostExecute receives text in these cases instead of an exception.
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: "
                            + statusCode;
                }
            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            } finally {
                // Shutting down in finally releases the client's connections after success and
                // after a caught failure alike.
                httpclient.getConnectionManager().shutdown();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("", "Response from server: " + result);
            // JSONParser.parseResult judges the server text and, when it returns true, this screen
            // finishes; each finished upload task makes this check on its own result.
            if(JSONParser.parseResult(ShowSelectedTestActivity.this, result)){
                finish();
            }
            super.onPostExecute(result);
        }
    }
}
