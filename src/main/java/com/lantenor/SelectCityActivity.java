/*
 * Shows cities from the getLocation service and stores the chosen city's id, coordinates and name
 * in shared preferences. onCreate draws any cached SHARE_CITY_JSON at once, then fetches a fresh
 * list when online. Both results pass through showCity, which swaps the beanCity field that
 * CityListAdapter reads. Tapping a row clears SHARE_ALL_TEST, starts GetAllTestService and sets
 * SHARE_USER_LEVEL to "2", and so does pressing Back while no city name is saved. Depending on the
 * SHARE_RETURN extra, the screen then either returns RESULT_OK or opens HomePageActivity.
 */
package com.lantenor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanCityLocation;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.services.GetAllTestService;

public class SelectCityActivity extends AppCompatActivity {
    private Context context;
    GridViewScrollable cgvTest;
    BeanCityLocation beanCity;
    String catId = "0";
    /**
     * True when the SHARE_RETURN extra asks for a result instead of opening the home page.
     */
    boolean returnflag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        context = this;
        catId = CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0");
        cgvTest = (GridViewScrollable) findViewById(R.id.cgvTest);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("SHARE_RETURN")) {
            returnflag = bundle.getBoolean("SHARE_RETURN");
        }
        // A null here means no cached list, so nothing is drawn until the server replies.
        String city = CommonUtil.getSharePreferenceString(this, "SHARE_CITY_JSON", null);
        if (city == null) {
            if (CommonUtil.isNetworkAvailable(this)) {
                new GetSearchResult().executeContent();
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
            }
        } else {
            // The cached list fills the grid immediately, and the same fetch then refreshes it.
            showCity(city, true);
            if (CommonUtil.isNetworkAvailable(this)) {
                new GetSearchResult().executeContent();
            } else {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back only does extra work when a list is loaded and no city name is saved. In that case
        // the first city is taken as the choice: a list [A, B] saves A.
        if (beanCity != null && beanCity.getJsonArray() != null && beanCity.getJsonArray().size() > 0) {
            if (CommonUtil.getSharePreferenceString(this, "SHARE_CITY_NAME", "").equalsIgnoreCase("")) {
                CommonUtil.setSharePreferenceString(this, "SHARE_CITY_ID", beanCity.getJsonArray().get(0).getId());
                CommonUtil.setSharePreferenceString(this, "SHARE_LATITUTE", beanCity.getJsonArray().get(0).getLatitude());
                try {
                    // The longitude write and the name writes each sit in their own try, so an
                    // exception is logged and the later steps still run.
                    CommonUtil.setSharePreferenceString(this, "SHARE_LONGITUTE", beanCity.getJsonArray().get(0).getLongitude());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    CommonUtil.setSharePreferenceString(this, "SHARE_CITY_NAME", beanCity.getJsonArray().get(0).getCity_name());
                    // Cleared before GetAllTestService is started below.
                    CommonUtil.setSharePreferenceString(this, "SHARE_ALL_TEST", null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startService(new Intent(this, GetAllTestService.class));
                CommonUtil.setSharePreferenceString(this, "SHARE_USER_LEVEL", "2");
                if (returnflag) {
                    setResult(RESULT_OK);
                } else {
                    startActivity(new Intent(SelectCityActivity.this, HomePageActivity.class));
                }
            }
        }
        // Always reached, so the screen closes after any default city and result have been set.
        super.onBackPressed();
    }

    private class GetSearchResult extends MyAsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... arg0) {
            // Fallback "fail" reply used when the POST throws, so showCity still receives
            // parseable JSON.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://app.server.example:1000/Services1/index.php/getLocation", arg0);
            } catch (Exception e) {
            }

            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showCity(result, false);
        }
    }

    /**
     * Set once the adapter is attached; later ok parses only notify it.
     */
    boolean isDone = false;

    /**
     * Keeps the previous bean in shown. On a syntax error beanCity stays untouched, because the
     * assignment never completes. On a non-ok reply after the grid exists, the old bean is put
     * back so the adapter keeps reading the last good list. Before the grid exists, a non-ok reply
     * stays in beanCity and no adapter is attached.
     */
    private void showCity(String json, boolean isLocal) {
        Gson gson = new Gson();
        BeanCityLocation shown = beanCity;
        try {
            beanCity = gson.fromJson(json, BeanCityLocation.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return;
        }
        if (beanCity != null && beanCity.getStatus() != null && beanCity.getStatus().equalsIgnoreCase("ok")) {
            if (!isDone) {
                CityListAdapter adapter = new CityListAdapter();
                cgvTest.setAdapter(adapter);
                cgvTest.setOnItemClickListener(adapter);
                isDone = true;
            } else {
                ((BaseAdapter) cgvTest.getAdapter()).notifyDataSetChanged();
            }
            if (!isLocal) {
                // Only server replies are cached; a string read from the cache is never written
                // back.
                CommonUtil.setSharePreferenceString(this, "SHARE_CITY_JSON", json);
            }

        } else if (isDone) {
            beanCity = shown;
        }

    }

    /**
     * Serves the rows and handles taps from one object, and both read beanCity at call time.
     */
    class CityListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public int getCount() {
            return beanCity.getJsonArray().size();
        }

        @Override
        public Object getItem(int position) {
            return beanCity.getJsonArray().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row;
            if (null == convertView) {
                // Uses the platform's single-line list row, whose only text view is text1.
                row = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
                holder = new ViewHolder();
                holder.tvCity = (TextView) row.findViewById(android.R.id.text1);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }
            holder.tvCity.setText(beanCity.getJsonArray().get(position).getCity_name());
            return row;
        }

        class ViewHolder {

            TextView tvCity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The tapped index maps straight into beanCity's list, because getItemId is the
            // position itself.
            CommonUtil.setSharePreferenceString(SelectCityActivity.this, "SHARE_CITY_ID", beanCity.getJsonArray().get(position).getId());
            CommonUtil.setSharePreferenceString(SelectCityActivity.this, "SHARE_LATITUTE", beanCity.getJsonArray().get(position).getLatitude());
            try {
                CommonUtil.setSharePreferenceString(SelectCityActivity.this, "SHARE_LONGITUTE", beanCity.getJsonArray().get(position).getLongitude());

            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                CommonUtil.setSharePreferenceString(SelectCityActivity.this, "SHARE_CITY_NAME", beanCity.getJsonArray().get(position).getCity_name());
                CommonUtil.setSharePreferenceString(SelectCityActivity.this, "SHARE_ALL_TEST", null);

            } catch (Exception e) {
                e.printStackTrace();
            }
            startService(new Intent(SelectCityActivity.this, GetAllTestService.class));
            CommonUtil.setSharePreferenceString(SelectCityActivity.this, "SHARE_USER_LEVEL", "2");
            // With returnflag the caller gets RESULT_OK, otherwise the home page opens; either way
            // this screen finishes.
            if (returnflag) {
                setResult(RESULT_OK);
            } else {
                startActivity(new Intent(SelectCityActivity.this, HomePageActivity.class));
            }
            finish();

        }
    }
}
