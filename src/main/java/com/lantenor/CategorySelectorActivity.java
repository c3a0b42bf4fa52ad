/*
 * Lets the user pick a service category for a list of files passed in, then walks through those
 * files one screen at a time. onCreate registers the activity in GlobalData.activitiesList,
 * fetches the categories for the stored city into beanCategory, and reads the file list. The grid
 * adapter reads beanCategory for every row and every click. Picking PHARMACY or DIAGNOSTICS stores
 * a category id and opens SelectMultiMedicineActivity for the file at index. Each RESULT_OK from
 * that screen advances index until all files are done; then GlobalData.finishAll runs and the next
 * screen is chosen from the stored category id.
 */
package com.lantenor;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanGsonCategory;
import com.lantenor.beans.BeanPrescription;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.image.SmartImageView;
import com.lantenor.utils.GlobalData;

import java.util.ArrayList;
import java.util.LinkedList;

public class CategorySelectorActivity extends AppCompatActivity {

    Toolbar toolbar;
    private GridViewScrollable gvsGrid;
    /**
     * Set by GetCategory. The adapter is created only when it holds an ok status and a non-empty
     * list, so the adapter methods read it without null checks.
     */
    BeanGsonCategory beanCategory;
    ProductCatAdapter adapter;
    ArrayList<BeanPrescription> list;
    /**
     * Position in list of the file currently handed to SelectMultiMedicineActivity.
     */
    int index = 0;
    private static final int REQUEST_CODE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_selector);
        //Add this activity variable to Global activity list
        GlobalData.activitiesList.add(this);
        //initialise toolbar
        toolbar = GlobalData.initToolBar(CategorySelectorActivity.this, getString(R.string.title_select_category), true);

        initActivity();

        if (CommonUtil.isNetworkAvailable(CategorySelectorActivity.this)) {
            // The city id defaults to 1 when none is stored.
            new GetCategory().executeContent("location_id", CommonUtil.getSharePreferenceString(this, "SHARE_CITY_ID", "1"));
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }

        //get the file list if clicked on multiple file
        list = (ArrayList<BeanPrescription>) getIntent().getExtras().getSerializable("BUNDLE_STORAGE_FILE_LIST");
        // The list comes from the extras key BUNDLE_STORAGE_FILE_LIST, and startNewActivity reads
        // list.get(index), so the caller must supply at least one entry.
        index = 0;
    }

    // move on to the next file, or finish once all files are handled
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any RESULT_OK advances. With 3 files, the click
        // opens file 0 and results move index to 1 and 2, opening those files. The third result
        // makes index 3, equal to the size, so the walk ends.
        if (resultCode == RESULT_OK) {
            //call the other activity on REQUEST OK
            index++;
            if (index < list.size()) {
                startNewActivity();
            } else {
                GlobalData.finishAll();
                // Category id 1, stored for PHARMACY, leads to PrescriptionListActivity; any other
                // id, such as 2 for DIAGNOSTICS, leads to SearchTestActivity.
                if(CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID","0").equalsIgnoreCase("1")){
                    startActivity(new Intent(CategorySelectorActivity.this, PrescriptionListActivity.class));
                }else{
                    startActivity((new Intent(CategorySelectorActivity.this, SearchTestActivity.class)));
                }
            }
        }
    }

    /**
     * Opens the file at the current index, passing BUNDLE_UPLOAD_IMAGE false and BUNDLE_EDIT_IMAGE
     * true with its image path, and waits for a result under REQUEST_CODE.
     */
    private void startNewActivity() {
        Bundle b = new Bundle();
        b.putBoolean("BUNDLE_UPLOAD_IMAGE", false);
        b.putBoolean("BUNDLE_EDIT_IMAGE", true);
        b.putString("BUNDLE_FILEPATH", list.get(index).getImagePath());
        startActivityForResult(new Intent(CategorySelectorActivity.this, SelectMultiMedicineActivity.class).putExtras(b), REQUEST_CODE);
    }

    private void initActivity() {
        gvsGrid = (GridViewScrollable) findViewById(R.id.cgvCategory);
        gvsGrid.setExpanded(true);
    }

    /**
     * asynctask, calls a webservice to load the categories
     */
    private class GetCategory extends MyAsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Fallback returned when the POST throws; its fail status makes onPostExecute show the
            // message instead of filling the grid.
            String str = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                str = WebCommunicator.setHttpPOSTCall("http://app.pharmacy-service.example:1000/Services1/index.php/getCategory", params);
            } catch (Exception e) {
            }
            return str;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Parse the response here
            Gson gson = new Gson();
            try {
                beanCategory = gson.fromJson(s, BeanGsonCategory.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                beanCategory = null;
            }

            // The grid is filled only for an ok status with at least one category. Any other
            // parsed response shows its message, and an unparsable one shows nothing beyond
            // closing the dialog.
            if (beanCategory != null && beanCategory.getStatus() != null && beanCategory.getStatus().equalsIgnoreCase("ok") && beanCategory.getJsonArray() != null && beanCategory.getJsonArray().size() > 0) {
                adapter = new ProductCatAdapter();
                gvsGrid.setAdapter(adapter);
                gvsGrid.setOnItemClickListener(adapter);
            } else if (beanCategory != null) {
                Snackbar.make(findViewById(android.R.id.content), beanCategory.getMessage(), Snackbar.LENGTH_LONG).show();
            }
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(CategorySelectorActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }

    /**
     * Serves as both the grid adapter and its click listener, reading each row from beanCategory
     * by position.
     */
    class ProductCatAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        // at most two categories are shown
        @Override
        public int getCount() {
            int count = beanCategory.getJsonArray().size();
            // Caps the row count at two: with 5 categories only positions 0 and 1 are shown, and
            // with 1 category only that one.
            return count>2?2:count;
        }

        @Override
        public Object getItem(int position) {
            return beanCategory.getJsonArray().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            final ViewHolder holder;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.adapter_category, parent, false);
                holder = new ViewHolder();
                holder.ibImage = (SmartImageView) row.findViewById(R.id.ibImage);
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
                holder.flLayout = (FrameLayout) row.findViewById(R.id.flLayout);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            BeanGsonCategory.JsonArrayEntity bean = beanCategory.getJsonArray().get(position);
            // Only PHARMACY and DIAGNOSTICS get an image. A row of any other type is set to GONE,
            // although its title is still filled in.
            switch (bean.getType()) {
                case "PHARMACY":
                    holder.ibImage.setImageResource(R.drawable.bg_medicine);
                    break;
                case "DIAGNOSTICS":
                    holder.ibImage.setImageResource(R.drawable.bg_diagnostics);
                    break;

                default:
                    row.setVisibility(View.GONE);
                    break;
            }

            holder.tvTitle.setText(bean.getName());

            return row;
        }

        class ViewHolder {
            SmartImageView ibImage;
            FrameLayout flLayout;
            TextView tvTitle;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Each click starts from new, empty test and prescription lists in GlobalData,
            // dropping any earlier selection.
            GlobalData.listTest = new LinkedList<>();
            GlobalData.listPrescription = new LinkedList<>();

            //switch on category type id
            switch (beanCategory.getJsonArray().get(position).getType()) {
                // Only PHARMACY and DIAGNOSTICS continue the file walk through startNewActivity.
                // The other cases store their id and open a screen with startActivity, so
                // onActivityResult does not take part.
                case "PHARMACY":
                    CommonUtil.setSharePreferenceString(CategorySelectorActivity.this, "SHARE_CATEGORY_ID", "1");
                    startNewActivity();
                    break;
                case "DIAGNOSTICS":
                    CommonUtil.setSharePreferenceString(CategorySelectorActivity.this, "SHARE_CATEGORY_ID", "2");
                    startNewActivity();
                    break;
                case "HEALTHPACKAGES":
                    // Only HEALTHPACKAGES also reports the type string through
                    // GlobalData.sendToGoogleAnalytics.
                    GlobalData.sendToGoogleAnalytics(CategorySelectorActivity.this,beanCategory.getJsonArray().get(position).getType());
                    CommonUtil.setSharePreferenceString(CategorySelectorActivity.this, "SHARE_CATEGORY_ID", "3");
                    startActivity(new Intent(CategorySelectorActivity.this, PackagesActivity.class));
                    break;
                case "HOMECARE":
                    CommonUtil.setSharePreferenceString(CategorySelectorActivity.this, "SHARE_CATEGORY_ID", "4");
                    startActivity(new Intent(CategorySelectorActivity.this, HomeCareActivity.class));
                    break;
                case "EMERGENCY":
                    CommonUtil.setSharePreferenceString(CategorySelectorActivity.this, "SHARE_CATEGORY_ID", "5");
                    startActivity(new Intent(CategorySelectorActivity.this, SearchOtherServicesActivity.class));
                    break;
                // EMERGENCY and FINDDOCTOR open the same screen and differ only in the stored id,
                // 5 or 6.
                case "FINDDOCTOR":
                    CommonUtil.setSharePreferenceString(CategorySelectorActivity.this, "SHARE_CATEGORY_ID", "6");
                    startActivity(new Intent(CategorySelectorActivity.this, SearchOtherServicesActivity.class));
                    break;
                case "STORAGE":
                    CommonUtil.setSharePreferenceString(CategorySelectorActivity.this, "SHARE_CATEGORY_ID", "7");
                    startActivity(new Intent(CategorySelectorActivity.this, MyStorageActivity.class));
                    break;
                // Any type not listed above gets a message instead of a new screen, and no
                // category id is stored.
                default:
                    Snackbar.make(view, "This module is not ready yet, please wait for some time", Snackbar.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
