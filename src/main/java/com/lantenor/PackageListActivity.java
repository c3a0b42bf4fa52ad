/*
 * Shows the tests collected in the shared GlobalData.listTest list, lets the user add more through
 * SearchTestActivity or remove them, and hands the list to SelectAddressActivity at checkout.
 * initView is the single place that syncs the screen with the list. It runs at start, after an add
 * returns RESULT_OK, and when a delete empties the list. The adapter reads GlobalData.listTest
 * directly, so every change to that list must be followed by a rebuild or a notifyDataSetChanged
 * call.
 */
package com.lantenor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.utils.GlobalData;

public class PackageListActivity extends AppCompatActivity {
    Toolbar toolbar;
    private Button btAddTests, btCheckout;
    TextView tvSubTitle;

    private Context context;
    GridViewScrollable gridViewTest;
    TestListAdapter adapterTest;
    LinearLayout llTest;
    /**
     * Category from shared preferences; it picks the title and button texts in initView.
     */
    String categoryId;
    BeanOrderDetails beanOrderDetails;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_list);
        // finishAll runs before this instance joins GlobalData.activitiesList, so it only acts on
        // entries that were already in the list.
        GlobalData.finishAll();
        GlobalData.activitiesList.add(this);
        // With no stored category the default "0" matches none of the checks in initView, so the
        // title from initToolBar stays.
        categoryId = CommonUtil.getSharePreferenceString(PackageListActivity.this, "SHARE_CATEGORY_ID", "0");
        context = this;
        toolbar = GlobalData.initToolBar(this, getString(R.string.text_package), true);
        initActivity();
    }

    private void initActivity() {
        btAddTests = (Button) findViewById(R.id.btAddTest);
        btAddTests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is the only one onActivityResult handles.
                startActivityForResult(new Intent(PackageListActivity.this, SearchTestActivity.class), 1);
            }
        });
        tvSubTitle = (TextView) findViewById(R.id.tvSubTitle);
        btCheckout = (Button) findViewById(R.id.btCheckout);
        btCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new order bean is built on each click, so nothing from an earlier checkout
                // carries over.
                beanOrderDetails = new BeanOrderDetails();
                // An empty or null list is left unset on the bean; checkout is disabled in that
                // state anyway.
                if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
                    beanOrderDetails.setListTest(GlobalData.listTest);
                }
                Bundle b = new Bundle();
                b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
                startActivity(new Intent(PackageListActivity.this, SelectAddressActivity.class).putExtras(b));
            }
        });
        gridViewTest = (GridViewScrollable) findViewById(R.id.gridViewTest);
        llTest = (LinearLayout) findViewById(R.id.llTest);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled search leaves the screen as it was; only RESULT_OK triggers a rebuild.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            initView();
        }
    }

    private void initView() {
        btAddTests.setVisibility(View.VISIBLE);
        // A fresh adapter is attached on each call, and only when the list has items, so the
        // adapter never counts a null list. Checkout is enabled only in this branch.
        if (GlobalData.listTest != null && GlobalData.listTest.size() > 0) {
            adapterTest = new TestListAdapter();
            gridViewTest.setAdapter(adapterTest);
            llTest.setVisibility(View.VISIBLE);
            CommonUtil.setEnable(btCheckout, true);
        } else {
            llTest.setVisibility(View.GONE);
            CommonUtil.setEnable(btCheckout, false);
        }
        // Category "3" uses the package string, "5" the emergency string and "6" the find-doctor
        // string; any other value leaves the texts unchanged.
        if (categoryId.equals("3")) {
            toolbar.setTitle(getString(R.string.text_package));
            btAddTests.setText("Add " + getString(R.string.text_package));
            tvSubTitle.setText(getString(R.string.text_package) + " List");
        }
        if (categoryId.equals("5")) {
            toolbar.setTitle(getString(R.string.title_emergency));
            btAddTests.setText("Add " + getString(R.string.title_emergency));
            tvSubTitle.setText(getString(R.string.title_emergency) + " List");
        }
        if (categoryId.equals("6")) {
            toolbar.setTitle(getString(R.string.title_find_doctor));
            btAddTests.setText("Add " + getString(R.string.title_find_doctor));
            tvSubTitle.setText(getString(R.string.title_find_doctor) + " List");
        }
    }

    /**
     * Binds each entry of GlobalData.listTest to a row with a name and a delete button.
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

            // Inflation and findViewById run only for new rows; recycled rows reuse the ViewHolder
            // stored in the tag.
            if (row == null) {
                row = getLayoutInflater().inflate(
                        R.layout.adapter_test_selected, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) row.findViewById(R.id.tvTestName);
                holder.imbDelete = (ImageButton) row.findViewById(R.id.imbDelete);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            holder.tvTitle.setText(GlobalData.listTest.get(position).getTestName());

            // The listener is replaced on every bind, so it always removes the position of the
            // item shown at that moment.
            holder.imbDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GlobalData.listTest.remove(position);
                    // notifyDataSetChanged rebinds the remaining rows, which refreshes the
                    // positions captured by their listeners.
                    adapterTest.notifyDataSetChanged();
                    // Once the last item is removed, initView hides the list block and disables
                    // checkout.
                    if (GlobalData.listTest.size() == 0) {
                        initView();
                    }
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
