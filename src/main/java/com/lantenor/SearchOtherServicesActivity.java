/*
 * Lets the user search a category of services, tick results in a grid and carry the ticked items
 * into an order. onCreate reads a stored category id, which picks the toolbar title and the web
 * service name, then runs a first search. GetSearchResult posts the search text to that service,
 * parses the JSON reply into beanSearchedTest and binds TestListAdapter to the grid. The adapter
 * reads beanSearchedTest directly, stores each checkbox state on its result item, and hides rows
 * that do not match searchText. The Continue button copies the ticked items into the shared
 * GlobalData.listTest and opens SelectAddressActivity.
 */
package com.lantenor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanSearchedTest;
import com.lantenor.beans.BeanTest;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class SearchOtherServicesActivity extends AppCompatActivity implements View.OnClickListener {
    EditText etSearch;
    GridViewScrollable cgvTest;
    Toolbar toolbar;
    /**
     * Last text typed in the search box; the adapter uses it only to hide rows locally, without a
     * new request.
     */
    String searchText;
    TestListAdapter adapterTest;
    private Context context;
    /**
     * Parsed reply of the latest search; each response replaces it, so ticks made on earlier
     * results are lost after a new search.
     */
    BeanSearchedTest beanSearchedTest;
    BeanOrderDetails beanOrderDetails;

    /**
     * Path segment appended to the service base URL; it stays empty when the stored category is
     * not "3", "5" or "6".
     */
    String webServiceName = "";
    String catId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_test);
        GlobalData.activitiesList.add(this);
        toolbar = GlobalData.initToolBar(SearchOtherServicesActivity.this, "Search", true);
        context = this;

        // The category id comes from shared preferences and defaults to "0", which matches none of
        // the checks below.
        catId = CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0");
        if (catId.equals("3")) {
            toolbar.setTitle("Search Packages");
            webServiceName = "getPackagesNew";
        }
        if (catId.equals("5")) {
            toolbar.setTitle("Search Emergency Services");
            webServiceName = "getEmergencyServices";
        }
        if (catId.equals("6")) {
            toolbar.setTitle("Search Speciality");
            webServiceName = "getSpeciality";
        }

        cgvTest = (GridViewScrollable) findViewById(R.id.cgvTest);
        etSearch = (EditText) findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the grid is refreshed here, so getView re-applies the filter to each row.
                searchText = s.toString();
                if (adapterTest != null) {
                    adapterTest.notifyDataSetChanged();
                }
            }
        });
        Button btContinue = (Button) findViewById(R.id.btContinue);
        btContinue.setText(getString(R.string.button_continue));
        btContinue.setOnClickListener(this);
        findViewById(R.id.btSearch).setOnClickListener(this);
        if (CommonUtil.isNetworkAvailable(this)) {
            // The first search runs as soon as the screen opens, passing the pair "key" and the
            // current text of the search box.
            new GetSearchResult().executeContent("key", etSearch.getText().toString());
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btContinue:
                setTestToList(view);
                break;
            case R.id.btSearch:
                if (CommonUtil.isNetworkAvailable(this)) {
                    new GetSearchResult().executeContent("key", etSearch.getText().toString());
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Does nothing when no successful search result is held; a Snackbar appears only when results
     * exist but none is ticked.
     */
    private void setTestToList(View v) {
        boolean flag = false;
        if (beanSearchedTest != null && beanSearchedTest.getJsonArray() != null) {
            if (GlobalData.listTest == null) {
                GlobalData.listTest = new LinkedList<>();
            }
            // Items are matched by id, so a ticked item already in the shared list is not added
            // twice. For example, if ids "7" and "9" are ticked and the list already holds "7",
            // only "9" is appended.
            for (int i = 0; i < beanSearchedTest.getJsonArray().size(); i++) {
                if (beanSearchedTest.getJsonArray().get(i).isSelected()) {
                    BeanTest beanTest = new BeanTest();
                    beanTest.setId(beanSearchedTest.getJsonArray().get(i).getId());
                    beanTest.setTestName(beanSearchedTest.getJsonArray().get(i).getName());
                    beanTest.setTestPrice(beanSearchedTest.getJsonArray().get(i).getPrice());
                    beanTest.setNewTestPrice(beanSearchedTest.getJsonArray().get(i).getPrice());
                    if (!listContainId(beanSearchedTest.getJsonArray().get(i).getId())) {
                        GlobalData.listTest.add(beanTest);
                    }
                    // The flag is set for every ticked item, even one that was skipped as a
                    // duplicate, so Continue still proceeds.
                    flag = true;
                }
            }
            if (flag) {
                beanOrderDetails = new BeanOrderDetails();

                if (GlobalData.listPrescription != null && GlobalData.listPrescription.size() > 0) {
                    beanOrderDetails.setListPrescription(GlobalData.listPrescription);
                }
                // When the flag is set, listTest holds at least that ticked item, so this branch
                // then always starts the address screen.
                if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
                    beanOrderDetails.setListTest(GlobalData.listTest);
                    Bundle b = new Bundle();
                    b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
                    startActivity(new Intent(this, SelectAddressActivity.class).putExtras(b));
                }
            } else {
                Snackbar.make(v, getString(R.string.error_select_atleast_one), Snackbar.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Linear scan of the shared list comparing ids with equals; it keeps looping after a match and
     * returns true if any entry matched.
     */
    private boolean listContainId(String id) {
        boolean flag = false;
        for (int i = 0; i < GlobalData.listTest.size(); i++) {
            if (GlobalData.listTest.get(i).getId().equals(id)) {
                flag = true;
            }
        }
        return flag;
    }

    private class GetSearchResult extends MyAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Fallback reply returned when the POST throws, so onPostExecute still parses a "fail"
            // status and shows its message.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://app.service.example:1000/Services1/index.php/" + webServiceName, params);
            } catch (Exception e) {

            }

            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Gson gson = new Gson();
            try{
                // Malformed JSON is treated like no reply: the bean is nulled and the fixed
                // message is shown below.
                beanSearchedTest = gson.fromJson(s, BeanSearchedTest.class);
            }catch(JsonSyntaxException e){
                e.printStackTrace();
                beanSearchedTest = null;
            }
            // Only an "ok" status (case-insensitive) with a non-null array builds a new adapter;
            // any other reply clears the grid so it never reads a failed result.
            if (beanSearchedTest != null && beanSearchedTest.getStatus() != null && beanSearchedTest.getStatus().equalsIgnoreCase("ok") && beanSearchedTest.getJsonArray() != null) {
                adapterTest = new TestListAdapter();
                cgvTest.setAdapter(adapterTest);
            } else {
                adapterTest = null;
                cgvTest.setAdapter(null);
                Snackbar.make(cgvTest, beanSearchedTest != null ? beanSearchedTest.getMessage()
                        : "No response from server, Please try again or try after some time", Snackbar.LENGTH_LONG).show();
            }
            // The progress dialog opened in onPreExecute is dismissed and cleared here, after the
            // grid is updated.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(SearchOtherServicesActivity.this, R.drawable.progress);
            pd.show();
            // Cancelable, so the user can dismiss the dialog before the reply arrives.
            pd.setCancelable(true);
        }
    }

    /**
     * Adapter over beanSearchedTest's array; it holds no copy, so it must only be attached while
     * that array is non-null.
     */
    class TestListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return beanSearchedTest.getJsonArray().size();
        }

        @Override
        public Object getItem(int position) {
            return beanSearchedTest.getJsonArray().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are parsed from the string id of each result.
            return Long.parseLong(beanSearchedTest.getJsonArray().get(position).getId());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.test_list_adapter, parent, false);
                holder = new ViewHolder();
                holder.tvTest = (TextView) row.findViewById(R.id.tvTest);
                holder.cbTest = (CheckBox) row.findViewById(R.id.cbTest);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            final int p = position;
            holder.tvTest.setText(beanSearchedTest.getJsonArray().get(position).getName());
            // The listener is replaced before setChecked below; otherwise setting the state on a
            // recycled row would fire the previous row's listener and overwrite that row's
            // selection.
            holder.cbTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    beanSearchedTest.getJsonArray().get(p).setIsSelected(isChecked);
                }
            });
            holder.cbTest.setChecked(beanSearchedTest.getJsonArray().get(p).isSelected());
            // Hide rows whose name doesn't contain the typed search text
            if (searchText != null && searchText.length() > 0) {
                // The match is case-sensitive: with searchText "Blood", "Blood Sugar" shows but
                // "blood group" is hidden.
                if (beanSearchedTest.getJsonArray().get(position).getName().contains(searchText)) {
                    row.setVisibility(View.VISIBLE);
                } else {
                    row.setVisibility(View.GONE);
                }
            } else {
                row.setVisibility(View.VISIBLE);
            }
            return row;
        }

        /**
         * Caches the row's views in its tag so recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView tvTest;
            CheckBox cbTest;
        }
    }
}
