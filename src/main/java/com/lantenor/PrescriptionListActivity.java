/*
 * Shows the prescriptions or tests the user has picked, chosen by the category id stored in shared
 * preferences, and starts checkout from them. Both grids read and change the shared lists in
 * GlobalData directly, so adding, deleting and checking out all act on the same state. Checkout
 * packs those lists into a BeanOrderDetails and opens MapsActivity. It then posts each
 * prescription flagged for upload to the server with its own UploadFileToServer task. Each task
 * sends a multipart form of ten string fields plus the image file, and a response that JSONParser
 * accepts closes this screen.
 */
package com.lantenor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanPrescription;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.image.SmartImageView;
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

public class PrescriptionListActivity extends AppCompatActivity {


    GridViewScrollable gridViewPrescription, gridViewTest;
    ImageButton btAddPrescription;
    Toolbar toolbar;
    private Button btCheckout;
    private Context context;
    /**
     * initView rebuilds these adapters each time it runs, and the delete handlers call
     * notifyDataSetChanged on these fields, so they must refer to the adapter currently attached
     * to each grid.
     */
    PrescriptionListAdapter adapter;
    TestListAdapter adapterTest;
    BeanOrderDetails beanOrderDetails;
    /**
     * Read once in onCreate. "1" selects the prescription flow; any other value selects the test
     * flow, including the default "0" used when the key is missing.
     */
    String categoryId;
    LinearLayout llPrescription, llTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prescription_list);
        // finishAll runs before this activity is added to activitiesList, so the call sees the
        // list without this instance.
        GlobalData.finishAll();
        GlobalData.activitiesList.add(this);
        categoryId = CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0");
        context = this;
        toolbar = GlobalData.initToolBar(this, getString(R.string.text_prescription), true);
        initActivity();
    }

    private void initActivity() {
        btAddPrescription = (ImageButton) findViewById(R.id.btAddPrescription);
        btAddPrescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SelectImageActivity. This grid only shows newly added items once initView
                // runs again.
                startActivity(new Intent(PrescriptionListActivity.this, SelectImageActivity.class));
            }
        });
        btCheckout = (Button) findViewById(R.id.btCheckout);
        btCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh BeanOrderDetails is built on every click, so lists attached on an
                // earlier click do not carry over.
                beanOrderDetails = new BeanOrderDetails();
                // Category "1" proceeds only with at least one prescription. Other categories
                // attach prescriptions if there are any but open the map only when at least one
                // test is selected, so prescriptions alone launch nothing.
                switch (categoryId) {
                    case "1":
                        if (GlobalData.listPrescription != null && GlobalData.listPrescription.size() > 0) {
                            beanOrderDetails.setListPrescription(GlobalData.listPrescription);
                            Bundle b = new Bundle();
                            b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
                            startActivity(new Intent(PrescriptionListActivity.this, MapsActivity.class).putExtras(b));
                        }
                        break;
                    default:
                        if (GlobalData.listPrescription != null && GlobalData.listPrescription.size() > 0) {
                            beanOrderDetails.setListPrescription(GlobalData.listPrescription);
                        }
                        if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
                            beanOrderDetails.setListTest(GlobalData.listTest);
                            Bundle b = new Bundle();
                            b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
                            startActivity(new Intent(PrescriptionListActivity.this, MapsActivity.class).putExtras(b));
                        }
                        break;
                }
                // Uploads start after the map screen is launched, and they run whichever branch
                // was taken. Only items whose isUpload flag is true are sent, each through
                // uploadFileAndData with its index.
                for (int i = 0; i < GlobalData.listPrescription.size(); i++) {
                    BeanPrescription bean = GlobalData.listPrescription.get(i);
                    if (bean.isUpload()) {
                        uploadFileAndData(i);
                    } else {
                        continue;
                    }
                }
            }
        });
        gridViewPrescription = (GridViewScrollable) findViewById(R.id.gridViewPrescription);
        gridViewTest = (GridViewScrollable) findViewById(R.id.gridViewTest);
        gridViewTest.setExpanded(true);
        gridViewPrescription.setExpanded(true);
        llPrescription = (LinearLayout) findViewById(R.id.llPrescription);
        llTest = (LinearLayout) findViewById(R.id.llTest);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            initView();
        }
    }

    /**
     * Builds the ten form values for prescription i. Their index order must match the params
     * indices read in uploadFile: user id, category id, three fixed "1" values for storage type,
     * sub type and user type, then tags, title, description, patient and today's date as day,
     * short month, comma, year. A missing preference yields "0".
     */
    private void uploadFileAndData(int i) {
        BeanPrescription bean = GlobalData.listPrescription.get(i);
        Calendar curDate = Calendar.getInstance();
        String[] data = new String[10];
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
        // The file sent is the bean's original-image path, not the getImagePath value used for the
        // grid thumbnail. The view handed to MyAsyncTask is null.
        new UploadFileToServer(null, bean.getOriginalImgPath()).executeContent(data);
    }

    /**
     * Length of the multipart body being sent. uploadFile writes it before the request runs and
     * the progress listener reads it, and every UploadFileToServer task of this activity shares
     * it.
     */
    long totalSize = 0;

    /**
     * Uploading the file to server
     * */
    private class UploadFileToServer extends MyAsyncTask<String, Integer, String> {
        /**
         * Local path of the image attached as the fileuploader part.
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
            // Runs off the main thread. params is the ten-element array built in
            // uploadFileAndData.
            return uploadFile(path, params);
        }

        /**
         * Returns a string in every handled case: the response body on HTTP 200, an error message
         * with the status code otherwise, or the exception text on a protocol or I/O failure.
         */
        @SuppressWarnings("deprecation")
        private String uploadFile(String path, String... params) {
            String responseString;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://health-app.example:3000/webapi/AddFileInStorage");
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Percentage written so far. For example, 512 of 2048 bytes gives
                                // 0.25 × 100 = 25; the int cast truncates, so 2047 of 2048 reports
                                // 99.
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
                // Measured after every part is added and before execute, so the listener divides
                // by the full body size.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only 200 counts as success. Any other code, 201 included, produces the error
                // string that onPostExecute then parses.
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
                // Shutting down in finally releases the client after success and after each caught
                // failure.
                httpclient.getConnectionManager().shutdown();
            }

            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            // Logs the raw response at error level with an empty tag.
            Log.e("", "Response from server: " + result);
            // parseResult decides whether the upload succeeded. On true the activity finishes, so
            // with several uploads the first success closes the screen while the other tasks keep
            // their own results.
            if (JSONParser.parseResult(PrescriptionListActivity.this, result)) {
                finish();
            }
            super.onPostExecute(result);
        }
    }


    /**
     * Fills only one section per category: "1" fills the prescription grid, anything else fills
     * the test grid. A null or empty list hides that section, and the other section's visibility
     * is left as the layout set it.
     */
    private void initView() {
        switch (categoryId) {
            case "1":
                if (GlobalData.listPrescription != null && GlobalData.listPrescription.size() > 0) {
                    adapter = new PrescriptionListAdapter();
                    gridViewPrescription.setAdapter(adapter);
                    llPrescription.setVisibility(View.VISIBLE);
                } else {
                    llPrescription.setVisibility(View.GONE);
                }
                break;
            default:
                if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
                    adapterTest = new TestListAdapter();
                    gridViewTest.setAdapter(adapterTest);
                    llTest.setVisibility(View.VISIBLE);
                } else {
                    llTest.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Reads GlobalData.listPrescription on every call instead of keeping a copy, so count and
     * items follow changes once notifyDataSetChanged runs.
     */
    class PrescriptionListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return GlobalData.listPrescription.size();
        }

        @Override
        public Object getItem(int position) {
            return GlobalData.listPrescription.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, android.view.ViewGroup parent) {
            // Reuses a recycled row and its ViewHolder when one is given, so findViewById runs
            // only when a row is first inflated.
            View row = convertView;
            ViewHolder holder;
            if (row == null) {

                row = getLayoutInflater().inflate(R.layout.adapter_priscription_list, parent, false);
                holder = new ViewHolder();
                holder.ibImage = (SmartImageView) row.findViewById(R.id.ibImage);
                holder.imbDelete = (ImageButton) row.findViewById(R.id.imbDelete);
                holder.tvDetails = (TextView) row.findViewById(R.id.tvDetails);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            BeanPrescription bean = GlobalData.listPrescription.get(position);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at one eighth of the width and height. A 4000×3000 photo becomes 500×375,
            // which needs 64 times fewer pixels per cell.
            options.inSampleSize = 8;
            Bitmap bitmap = BitmapFactory.decodeFile(bean.getImagePath(), options);
            holder.ibImage.setImageBitmap(bitmap);
            holder.imbDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the position captured when this row was bound, then refreshes
                    // through the adapter field so the grid re-reads the list.
                    GlobalData.listPrescription.remove(position);
                    adapter.notifyDataSetChanged();
                }
            });
            holder.tvDetails.setText(bean.getDetails());
            return row;
        }

        class ViewHolder {
            SmartImageView ibImage;
            ImageButton imbDelete;
            TextView tvDetails;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        }
    }

    /**
     * Applies the same row-reuse pattern to GlobalData.listTest, showing each test's name with a
     * delete button.
     */
    class TestListAdapter extends BaseAdapter
    {

        @Override public int getCount() { return GlobalData.listTest.size(); }

        @Override public Object getItem(int position) { return GlobalData.listTest.get(position); }

        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(final int position, View convertView, android.view.ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (row == null) {

                row = getLayoutInflater().inflate(R.layout.adapter_test_selected, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTestName);
                holder.imbDelete = (ImageButton) row.findViewById(R.id.imbDelete);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            holder.tvTitle.setText(GlobalData.listTest.get(position).getTestName());
            holder.imbDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes by the bound position from the shared test list, which is also what
                    // checkout sends.
                    GlobalData.listTest.remove(position);
                    adapterTest.notifyDataSetChanged();
                }
            });
            return row;
        }

        class ViewHolder {
            TextView tvTitle;
            ImageButton imbDelete;
        }
    }
}
