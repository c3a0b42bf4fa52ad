/*
 * Shows a searchable, checkable list of items fetched from a web service chosen by the stored
 * category, and hands the checked items on to other screens through shared lists in GlobalData.
 * onCreate loads the list from a cached JSON response in shared preferences or, failing that,
 * starts GetSearchResult, whose onPostExecute parses the response, installs a TestListAdapter and
 * refreshes the cache. Typing in the search box drives the adapter's ItemFilter, which always
 * filters the full response list, while row taps set the selected flag on the shared entity
 * objects. showPreview and setTestToList copy the selected entities into GlobalData.listTest
 * before starting the preview or map screen, and onActivityResult maps the preview's list back
 * onto the flags by stored position.
 */
package com.lantenor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchTestActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes for the preview and prescription screens; onActivityResult acts only on
     * CODE_PREVIEW.
     */
    private final static int CODE_PREVIEW = 111;
    private final static int CODE_PRESCRIPTION = 112;
    GridViewScrollable cgvTest;
    EditText etSearch;
    Toolbar toolbar;
    TextView tv;
    String searchText;
    BeanSearchedTest beanSearchedTest;
    TestListAdapter adapterTest;
    Button btShowPreview;
    /**
     * Endpoint name appended to the service base path; onCreate sets it from catId, and it stays
     * empty for category ids other than 2, 3, 5 and 6.
     */
    String webServiceName = "";
    /**
     * These defaults are replaced in onCreate by the stored preferences, which fall back to the
     * same values when nothing is stored.
     */
    String catId = "0";
    String cityId = "1";
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_test);

        // Clearing first leaves this activity as the only entry in the shared activity list.
        GlobalData.activitiesList.clear();
        GlobalData.activitiesList.add(SearchTestActivity.this);
        toolbar = GlobalData.initToolBar(this, "Search", true);
        context = SearchTestActivity.this;

        catId = CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0");
        cityId = CommonUtil.getSharePreferenceString(this, "SHARE_CITY_ID", "1");

        // Each matching category id sets both the toolbar title and the service name; the checks
        // are separate ifs, but at most one can match a single value.
        if (catId.equals("2")) {
            toolbar.setTitle("Search Tests");
            webServiceName = "getDiagnostics";
        }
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
        tv = (TextView) findViewById(R.id.tvError);

        etSearch.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter exists only after a usable response has been loaded, so typing
                // before that does nothing. The text is lowercased here and again inside the
                // filter.
                if (adapterTest != null) {
                    adapterTest.getFilter().filter(s.toString().toLowerCase());
                }

            }

            public void afterTextChanged(Editable s) {

            }
        });

        findViewById(R.id.btContinue).setOnClickListener(this);
        findViewById(R.id.btSearch).setOnClickListener(this);
        btShowPreview = (Button) findViewById(R.id.btShowPreview);
        btShowPreview.setOnClickListener(this);

        // A previously stored raw response lets the list appear without a network call; an empty
        // string means nothing has been stored yet.
        String lastTest = CommonUtil.getSharePreferenceString(getApplicationContext(), "SHARE_ALL_TEST", "");
        if (lastTest.equalsIgnoreCase("")) {
            if (CommonUtil.isNetworkAvailable(SearchTestActivity.this)) {
                // Posts the pairs key = search text and id_location = city id; on first load the
                // search box is normally empty.
                new GetSearchResult().executeContent("key", etSearch.getText().toString(), "id_location", cityId);
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
            }
        } else {
            Gson gson = new Gson();
            try {
                beanSearchedTest = gson.fromJson(lastTest, BeanSearchedTest.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                beanSearchedTest = null;
            }

            // A cached response is used only if it parses, reports status ok and has at least one
            // entry; otherwise it is fetched again.
            if (beanSearchedTest != null && beanSearchedTest.getStatus() != null && beanSearchedTest.getStatus().equalsIgnoreCase("ok") && beanSearchedTest.getJsonArray().size() > 0) {
                adapterTest = new TestListAdapter(beanSearchedTest.getJsonArray());
                cgvTest.setAdapter(adapterTest);
                tv.setText("");
            } else {
                // This refetch does not check network availability first; the background task
                // falls back to a fail message when the call throws.
                new GetSearchResult().executeContent("key", etSearch.getText().toString(), "id_location", cityId);
                try {
                    // If parsing failed the bean is null, the call throws, and the catch leaves
                    // the empty view unset.
                    tv.setText(beanSearchedTest.getMessage());
                    cgvTest.setEmptyView(tv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The proceed button reads Ok while a selection from an earlier preview is still held in
        // the shared list.
        if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
            btShowPreview.setText("Ok");
        } else {
            btShowPreview.setText(getString(R.string.button_proceed));
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btContinue:
                openAlert(view);
                break;
            case R.id.btSearch:
                if (CommonUtil.isNetworkAvailable(SearchTestActivity.this)) {
                    new GetSearchResult().executeContent("key", etSearch.getText().toString(), "id_location", cityId);
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
                }
                break;
            case R.id.btShowPreview:
                showPreview(view);
                break;

        }
    }

    /**
     * Builds GlobalData.listTest from the checked entries and, if there are any, starts
     * MapsActivity with a BeanOrderDetails bundle; unlike showPreview it records no list position
     * on each BeanTest.
     */
    private void setTestToList(View v) {
        boolean flag = false;

        if (beanSearchedTest != null && beanSearchedTest.getJsonArray() != null) {
            if (GlobalData.listTest == null) {
                GlobalData.listTest = new LinkedList<>();
            }
            // The shared list is emptied before rebuilding, so the duplicate check below compares
            // only against entries added in this same pass.
            GlobalData.listTest.clear();
            for (int i = 0; i < beanSearchedTest.getJsonArray().size(); i++) {
                if (beanSearchedTest.getJsonArray().get(i).isSelected()) {
                    BeanTest beanTest = new BeanTest();
                    beanTest.setId(beanSearchedTest.getJsonArray().get(i).getId());
                    beanTest.setTestName(beanSearchedTest.getJsonArray().get(i).getName());
                    beanTest.setTestPrice(beanSearchedTest.getJsonArray().get(i).getPrice());
                    beanTest.setNewTestPrice(beanSearchedTest.getJsonArray().get(i).getPrice());

                    boolean isAdded = false;
                    for (int j = 0; j < GlobalData.listTest.size(); j++) {
                        // Ids are compared ignoring case; an entry whose id matches one already
                        // added is skipped but still sets flag.
                        if (GlobalData.listTest.get(j).getId().equalsIgnoreCase(beanTest.getId())) {
                            isAdded = true;
                            break;
                        }
                    }

                    if (!isAdded) {
                        GlobalData.listTest.add(beanTest);
                    }

                    flag = true;
                }
            }

            if (flag) {
                BeanOrderDetails beanOrderDetails = new BeanOrderDetails();

                // Prescriptions are attached only when the shared prescription list holds at least
                // one entry.
                if (GlobalData.listPrescription != null && GlobalData.listPrescription.size() > 0) {
                    beanOrderDetails.setListPrescription(GlobalData.listPrescription);
                }

                if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
                    beanOrderDetails.setListTest(GlobalData.listTest);

                    Bundle b = new Bundle();
                    // The order details travel as a Serializable extra under BUNDLE_ORDER_DETAILS.
                    b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);

                    startActivity(new Intent(SearchTestActivity.this, MapsActivity.class).putExtras(b));
                }
            } else {
                // With no checked entry, a snackbar asks the user to pick one and nothing is
                // started.
                Snackbar.make(v, getString(R.string.error_select_atleast_one), Snackbar.LENGTH_LONG).show();
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The selection restore below runs only when the result code differs from RESULT_OK.
        if (resultCode != RESULT_OK) {
            switch (requestCode) {
                case CODE_PREVIEW:
                    if (beanSearchedTest != null && beanSearchedTest.getJsonArray() != null && beanSearchedTest.getJsonArray().size() > 0) {
                        int size = beanSearchedTest.getJsonArray().size();

                        if (GlobalData.listTest != null) {
                            // All flags are cleared, then set again from the positions stored by
                            // showPreview. Example: with 10 entries and stored positions 2 and 7,
                            // only entries 2 and 7 end up checked; a position of 10 or more is
                            // ignored.
                            for (int i = 0; i < size; i++) {
                                beanSearchedTest.getJsonArray().get(i).setIsSelected(false);
                            }

                            for (int i = 0; i < GlobalData.listTest.size(); i++) {
                                if (size > GlobalData.listTest.get(i).getPosition()) {
                                    beanSearchedTest.getJsonArray().get(GlobalData.listTest.get(i).getPosition()).setIsSelected(true);
                                }
                            }

                            // The adapter is pointed back at the full list, dropping any filtered
                            // subset.
                            adapterTest.setItem(beanSearchedTest.getJsonArray());
                            adapterTest.notifyDataSetChanged();
                        }
                    }

                case CODE_PRESCRIPTION:
                    break;
            }
        }
    }

    /**
     * Gathers the checked entries the same way as setTestToList, but each BeanTest keeps its index
     * in the full response list so onActivityResult can restore the flags later.
     */
    private void showPreview(View v) {
        boolean flag = false;

        if (beanSearchedTest != null && beanSearchedTest.getJsonArray() != null) {
            if (GlobalData.listTest == null) {
                GlobalData.listTest = new LinkedList<>();
            }
            GlobalData.listTest.clear();
            for (int i = 0; i < beanSearchedTest.getJsonArray().size(); i++) {
                if (beanSearchedTest.getJsonArray().get(i).isSelected()) {
                    BeanTest beanTest = new BeanTest();
                    beanTest.setId(beanSearchedTest.getJsonArray().get(i).getId());
                    beanTest.setTestName(beanSearchedTest.getJsonArray().get(i).getName());
                    // i indexes beanSearchedTest's list, not the filtered list, so the position
                    // stays valid whatever filter is active.
                    beanTest.setPosition(i);
                    beanTest.setTestPrice(beanSearchedTest.getJsonArray().get(i).getPrice());
                    beanTest.setNewTestPrice(beanSearchedTest.getJsonArray().get(i).getPrice());

                    boolean isAdded = false;
                    for (int j = 0; j < GlobalData.listTest.size(); j++) {
                        if (GlobalData.listTest.get(j).getId().equalsIgnoreCase(beanTest.getId())) {
                            isAdded = true;
                            break;
                        }
                    }

                    if (!isAdded) {
                        GlobalData.listTest.add(beanTest);
                    }

                    flag = true;
                }
            }

            if (flag) {
                if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
                    // Clearing the search text fires onTextChanged with an empty string, which
                    // matches every non-null name and restores the full list.
                    etSearch.setText("");
                    startActivityForResult(new Intent(SearchTestActivity.this, ShowSelectedTestActivity.class), CODE_PREVIEW);
                }
            } else {
                Snackbar.make(v, getString(R.string.error_select_atleast_one), Snackbar.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Asks whether to upload a prescription. Upload opens SelectImageActivity for
     * CODE_PRESCRIPTION, while Skip and Proceed runs setTestToList with the clicked view, which
     * its snackbar uses as an anchor.
     */
    private void openAlert(final View view) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchTestActivity.this);
        alertDialogBuilder.setTitle("Add Prescription");
        alertDialogBuilder.setMessage("Do you want to upload prescription?");
        alertDialogBuilder.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent positiveActivity = new Intent(getApplicationContext(), SelectImageActivity.class);
                startActivityForResult(positiveActivity, CODE_PRESCRIPTION);
            }
        });
        alertDialogBuilder.setNegativeButton("Skip and Proceed", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                setTestToList(view);
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private class GetSearchResult extends MyAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // Default result when the call throws: a JSON body with status fail and a message, so
            // onPostExecute always gets parseable text and shows that message.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                // The varargs params are forwarded as alternating names and values, and the
                // endpoint name picks the service.
                data = WebCommunicator.setHttpPOSTCall("http://app.example:1000/Services1/index.php/" + webServiceName, params);
            } catch (Exception e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            Gson gson = new Gson();
            try {
                beanSearchedTest = gson.fromJson(s, BeanSearchedTest.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                beanSearchedTest = null;
            }

            // Same acceptance test as for the cached response in onCreate.
            if (beanSearchedTest != null && beanSearchedTest.getStatus() != null && beanSearchedTest.getStatus().equalsIgnoreCase("ok") && beanSearchedTest.getJsonArray().size() > 0) {
                adapterTest = new TestListAdapter(beanSearchedTest.getJsonArray());
                cgvTest.setAdapter(adapterTest);
                // The raw response is written to preferences only when it differs from the cached
                // copy, so later runs of onCreate can start from it.
                String lastTest = CommonUtil.getSharePreferenceString(getApplicationContext(), "SHARE_ALL_TEST", "");
                if (!lastTest.equalsIgnoreCase(s)) {
                    CommonUtil.setSharePreferenceString(getApplicationContext(), "SHARE_ALL_TEST", s);
                }

                tv.setText("");
            } else {
                try {
                    tv.setText(beanSearchedTest.getMessage());
                    cgvTest.setEmptyView(tv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The progress dialog shown in onPreExecute is dismissed after either branch, and the
            // reference is cleared.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cancelable, so the user can dismiss the spinner while the request is still running.
            pd = new TransparentProgressDialog(SearchTestActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }

    /**
     * Shows the current filtered list. Its entries are the same objects as in beanSearchedTest, so
     * selection flags set through a row are seen by showPreview and setTestToList.
     */
    class TestListAdapter extends BaseAdapter implements Filterable {
        List<BeanSearchedTest.JsonArrayEntity> filteredItems;
        private ItemFilter mFilter = new ItemFilter();

        public TestListAdapter(List<BeanSearchedTest.JsonArrayEntity> filteredItems) {
            this.filteredItems = filteredItems;
        }

        public void setItem(List<BeanSearchedTest.JsonArrayEntity> filteredItems) {
            this.filteredItems = filteredItems;
        }

        @Override
        public int getCount() {
            // filteredItems starts as the full response list and is swapped by the filter or by
            // setItem.
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are parsed as decimal longs; a non-numeric id makes this throw
            // NumberFormatException.
            return Long.parseLong(filteredItems.get(position).getId());
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder;
            // Rows are inflated once and then reused through the ViewHolder stored in the tag, so
            // every field below must be reset for each position.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.test_list_detail_adapter, parent, false);
                holder = new ViewHolder();
                holder.tvTest = (TextView) row.findViewById(R.id.tvTest);
                holder.tvTestPrice = (TextView) row.findViewById(R.id.tvTestPrice);
                holder.tvDetails = (TextView) row.findViewById(R.id.tvDetails);
                holder.cbTest = (CheckBox) row.findViewById(R.id.cbTest);
                holder.llLayout = (LinearLayout) row.findViewById(R.id.llLayout);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            final int rowPosition = position;
            final ViewHolder rowHolder = holder;
            holder.tvTest.setText(filteredItems.get(position).getName());
            holder.tvTestPrice.setText(filteredItems.get(position).getPrice() + getString(R.string.text_rupee));
            // The price text is filled in, but the view is always hidden.
            holder.tvTestPrice.setVisibility(View.GONE);
            holder.tvDetails.setText(filteredItems.get(position).getDetails());
            // A tap anywhere on the row toggles the checkbox, writes the new state to the entity
            // at the captured position, then hides the keyboard.
            holder.llLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rowHolder.cbTest.setChecked(!rowHolder.cbTest.isChecked());
                    filteredItems.get(rowPosition).setIsSelected(rowHolder.cbTest.isChecked());
                    GlobalData.hideSoftKeyboard(SearchTestActivity.this);
                }
            });
            // Without this, recycled rows would keep the previous item's check state.
            holder.cbTest.setChecked(filteredItems.get(rowPosition).isSelected());

            // Rows are hidden unless the name contains searchText, compared case-sensitively; when
            // searchText is null or empty every row is visible.
            if (searchText != null && searchText.length() > 0) {
                if (filteredItems.get(position).getName().contains(searchText)) {
                    row.setVisibility(View.VISIBLE);
                } else {
                    row.setVisibility(View.GONE);
                }
            } else {
                row.setVisibility(View.VISIBLE);
            }

            return row;
        }

        @Override
        public Filter getFilter() {
            return mFilter;
        }

        class ViewHolder {
            TextView tvTest;
            TextView tvTestPrice;
            TextView tvDetails;
            CheckBox cbTest;
            LinearLayout llLayout;
        }

        private class ItemFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Runs on a worker thread. Each pass starts from the whole response list, not the
                // current subset, so deleting characters widens the results again. Example: "thy"
                // keeps "Thyroid Profile" but drops "Lipid Profile"; entries with a null name are
                // always dropped.
                String filterString = constraint.toString().toLowerCase();

                FilterResults results = new FilterResults();

                final int count = beanSearchedTest.getJsonArray().size();
                final List<BeanSearchedTest.JsonArrayEntity> tempItems = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    if (beanSearchedTest.getJsonArray().get(i).getName() != null && beanSearchedTest.getJsonArray().get(i).getName().toLowerCase().contains(filterString)) {
                        tempItems.add(beanSearchedTest.getJsonArray().get(i));
                    }
                }

                results.values = tempItems;
                results.count = tempItems.size();

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // The filtered list replaces filteredItems as a whole, and the grid redraws.
                if (results.values != null) {
                    filteredItems = (List<BeanSearchedTest.JsonArrayEntity>) results.values;
                    notifyDataSetChanged();
                }
            }

        }

    }
}
