/*
 * Shows home care packages fetched from the server as a grid and starts an order for the package
 * tapped. On creation the activity adds itself to GlobalData.activitiesList. When a network is
 * available it starts a background request whose JSON reply Gson parses into beanHomeCare, which
 * the adapter reads directly. A tap turns the chosen entry into a one-test order that replaces
 * GlobalData.listTest and is passed to SelectAddressActivity.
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
import com.lantenor.beans.BeanHomeCare;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanTest;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.image.SmartImageView;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class HomeCareActivity extends AppCompatActivity {

    private Context context;
    BeanHomeCare beanHomeCare;
    HomeCareAdapter adapter;
    Toolbar toolbar;
    private GridViewScrollable gvsGrid;
    BeanOrderDetails beanOrderDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_care);
        GlobalData.activitiesList.add(this);

        context = HomeCareActivity.this;
        toolbar = GlobalData.initToolBar(this, getString(R.string.title_home_care), true);
        initActivity();
    }

    private void initActivity(){
        gvsGrid = (GridViewScrollable) findViewById(R.id.cgvCategory);
        gvsGrid.setExpanded(true);
        // Show a progress spinner, and kick off a background task to
        // load the home care categories from the remote server.
        if (CommonUtil.isNetworkAvailable(this))
            new GetHomeCareCategory().executeContent("key", "");
        else
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
    }


    private class GetHomeCareCategory extends MyAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Fallback in the server's reply shape; on a failed POST its "fail" status keeps the
            // grid empty.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://api.pharmacy-service.example:1000/Services1/index.php/getHomeCare", params);
            } catch (Exception e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Gson gson = new Gson();
            try {
                // On malformed JSON the exception is logged and beanHomeCare keeps its previous
                // value, which is null on the first load.
                beanHomeCare = gson.fromJson(s, BeanHomeCare.class);
            } catch (JsonSyntaxException jsonSyntex) {
                jsonSyntex.printStackTrace();
            }
            // The grid gets an adapter only for an "ok" status with at least one entry; otherwise
            // it stays empty and no message is shown.
            if (beanHomeCare != null && beanHomeCare.getStatus().equalsIgnoreCase("ok") && beanHomeCare.getJsonArray().size() > 0) {
                adapter = new HomeCareAdapter();
                gvsGrid.setAdapter(adapter);
                gvsGrid.setOnItemClickListener(adapter);
            }
            // Clearing the field after dismissing means the dialog is closed at most once.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(HomeCareActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }


    /**
     * Reads beanHomeCare on every call instead of keeping a copy, so it must only be attached once
     * the bean holds a non-empty list, which onPostExecute ensures.
     */
    class HomeCareAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

        @Override
        public int getCount() {
            return beanHomeCare.getJsonArray().size();
        }

        @Override
        public Object getItem(int position) {
            return beanHomeCare.getJsonArray().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered; the holder stored in the
            // tag avoids repeated findViewById calls when rows are reused.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.adapter_category, parent, false);
                holder = new ViewHolder();
                holder.ibImage = (SmartImageView) row.findViewById(R.id.ibImage);
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTitle);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            BeanHomeCare.JsonArrayEntity bean = beanHomeCare.getJsonArray().get(position);
            // Gender "M" or "F" picks the icon; any other value sets none and leaves the image
            // view as it was.
            switch (bean.getGender()) {
                case "M":
                    holder.ibImage.setImageResource(R.drawable.ic_man);
                    break;
                case "F":
                    holder.ibImage.setImageResource(R.drawable.ic_woman);
                    break;
                default:
                    break;
            }
            holder.tvTitle.setText(bean.getName());
            return row;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            BeanHomeCare.JsonArrayEntity bean = beanHomeCare.getJsonArray().get(position);
            // The shared test list is replaced on every tap, so an order from this screen holds
            // exactly one test.
            GlobalData.listTest = new LinkedList<>();
            BeanTest obj = new BeanTest();
            // Only "M" or "F" set the test name and id; other values leave both unset while the
            // price below is still copied.
            switch (bean.getGender()) {
                case "M":
                    obj.setTestName("Male");
                    obj.setId(bean.getId());
                    break;
                case "F":
                    obj.setTestName("Female");
                    obj.setId(bean.getId());
                    break;
                default:
                    break;
            }
            obj.setTestPrice(bean.getPrice());
            obj.setNewTestPrice(bean.getPrice());
            GlobalData.listTest.add(obj);

            beanOrderDetails = new BeanOrderDetails();
            // adding all tests in bean for sending
            if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
                beanOrderDetails.setListTest(GlobalData.listTest);
            }
            Bundle b = new Bundle();
            // The order travels as a Serializable extra, so BeanOrderDetails and the tests it
            // holds must be serializable for the extra to be written.
            b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
            startActivity(new Intent(HomeCareActivity.this, SelectAddressActivity.class).putExtras(b));
        }

        class ViewHolder {
            SmartImageView ibImage;
            TextView tvTitle;
        }
    }

}
