/*
 * Shows health packages fetched from a server as swipeable category tabs, with one grid of package
 * cards per tab. onCreate takes coordinates from the saved default address, or else from stored
 * latitude and longitude preferences, and starts GetPackages, which posts the city key and
 * coordinates and parses the reply into beanGsonPackages. The pager and tab strip are built only
 * in onPostExecute, and only when the reply parsed and carries a category array.
 * SectionsPagerAdapter reads beanGsonPackages on every call, so that field must stay set while the
 * pager lives. Each tab's PlaceholderFragment gets its category as a serialized bundle argument
 * and lists its packages with PackageListAdapter, whose book button opens PackageDetailsActivity.
 */
package com.lantenor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanGsonPackages;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanProviderList;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.custome.SlidingTabLayout;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class PackagesActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Parsed server reply. It is null until GetPackages finishes, and is set back to null if the
     * reply is not valid JSON; SectionsPagerAdapter indexes into its array directly.
     */
    BeanGsonPackages beanGsonPackages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_packages);

        GlobalData.activitiesList.add(this);
        toolbar = GlobalData.initToolBar(this, getString(R.string.text_select_packages), true);
        // The network check comes before any request: without a connection only a Snackbar
        // appears, the pager is never set up and the screen stays empty.
        if (CommonUtil.isNetworkAvailable(this)) {
            BeanUserAddress.JsonArrayEntity obj = getDefaultAddress();
            String lat, lon;
            // No default address was found, so stored coordinates are used, with the string "0.0"
            // for each one whose preference is missing.
            if (obj == null) {
                lat = CommonUtil.getSharePreferenceString(this, "SHARE_LATITUTE", "0.0");
                lon = CommonUtil.getSharePreferenceString(this, "SHARE_LONGITUTE", "0.0");
            } else {
                lat = obj.getLatitude();
                lon = obj.getLongitude();
            }

            // Request parameters go as alternating name and value strings: key carries the stored
            // city id (default "1"), then lat and lon.
            new GetPackages().executeContent(
                    "key", CommonUtil.getSharePreferenceString(this, "SHARE_CITY_ID", "1"),
                    "lat", lat,
                    "lon", lon
            );
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the first saved address marked isdefault "1", or null. Null also comes back when the
     * stored JSON fails to parse, when the status is not "ok" (compared ignoring case), or when no
     * entry is marked default. Only a missing or empty array also shows a toast. For example,
     * entries with isdefault "0", "1", "1" yield the second entry.
     */
    private BeanUserAddress.JsonArrayEntity getDefaultAddress() {
        BeanUserAddress.JsonArrayEntity obj = null;
        String s = CommonUtil.getSharePreferenceString(this, "SHARE_ALL_ADDRESS", "");
        Gson gson = new Gson();
        BeanUserAddress beanUser;
        try {
            beanUser = gson.fromJson(s, BeanUserAddress.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            beanUser = null;
        }
        if (beanUser != null) {
            if (beanUser.getStatus() != null && beanUser.getStatus().equalsIgnoreCase("ok")) {
                if (beanUser.getJsonArray() != null && beanUser.getJsonArray().size() > 0) {
                    for (int i = 0; i < beanUser.getJsonArray().size(); i++) {
                        // The break stops at the first match, so any later entries marked default
                        // are ignored.
                        if (beanUser.getJsonArray().get(i).getIsdefault().equals("1")) {
                            obj = beanUser.getJsonArray().get(i);
                            break;
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.text_no_address_found), Toast.LENGTH_LONG).show();
                }
            }
        }
        return obj;
    }

    /**
     * Runs the POST in the background and builds the tabs from the reply. The progress dialog
     * opened in onPreExecute is closed at the end of onPostExecute, whichever branch runs.
     */
    private class GetPackages extends MyAsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... data) {
            // Preset failure reply with status "fail". If the call throws, this string is returned
            // instead, so onPostExecute still parses a reply and toasts its message.
            String response = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                response = WebCommunicator.setHttpPOSTCall("http://app.health-service.example:1000/Services1/index.php/getPackagesNew", data);
            } catch (Exception ignored) {
            }
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Gson gson = new Gson();

            try {
                beanGsonPackages = gson.fromJson(s, BeanGsonPackages.class);

            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                beanGsonPackages = null;
            }
            // Three outcomes: a reply with an array builds the tabs; a parsed reply without one,
            // such as the preset failure reply, toasts its message; unparsable text shows nothing
            // and only closes the dialog.
            if (beanGsonPackages != null && beanGsonPackages.getJsonArray() != null) {
                // The adapter is created here and not in onCreate because getCount dereferences
                // beanGsonPackages.getJsonArray(), which only exists once a reply has been parsed.
                mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
                mViewPager = (ViewPager) findViewById(R.id.container);
                mViewPager.setAdapter(mSectionsPagerAdapter);

                SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.tabs);
                tabs.setDistributeEvenly(true);
                // Every tab's indicator gets colorPrimary, whatever its position.
                tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

                    @Override
                    public int getIndicatorColor(int position) {
                        return getResources().getColor(R.color.colorPrimary);
                    }

                });
                // This runs after setAdapter, so the pager handed to the tab strip already has its
                // page count and titles.
                tabs.setViewPager(mViewPager);
            } else if (beanGsonPackages != null) {
                Toast.makeText(PackagesActivity.this, beanGsonPackages.getMessage(), Toast.LENGTH_LONG).show();
            }

            // The null check and the reset mean a second pass cannot dismiss the same dialog
            // twice.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(PackagesActivity.this, R.drawable.progress);
            pd.show();
            // Being cancelable lets the user close the dialog. Nothing here stops the task, so
            // onPostExecute still runs and can still build the tabs.
            pd.setCancelable(true);
        }

    }

    /**
     * Set only in GetPackages.onPostExecute, once a reply with categories has arrived.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    private ViewPager mViewPager;

    /**
     * One page per category. Count, fragment and title all index the same array, so position i
     * maps to category i and its name. FragmentPagerAdapter keeps the fragments it creates in the
     * FragmentManager, so getItem runs only for pages that don't have a fragment yet.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(beanGsonPackages.getJsonArray().get(position));
        }

        @Override
        public int getCount() {
            return beanGsonPackages.getJsonArray().size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return beanGsonPackages.getJsonArray().get(position).getName();
        }
    }

    /**
     * One tab's page: a grid of the packages in the category passed to newInstance.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        GridViewScrollable cgvPackage;
        View rootView;
        BeanGsonPackages.JsonArrayEntity bean;
        private BeanOrderDetails beanOrderDetails;
        BeanProviderList.JsonArrayEntity beanProvider;

        public PlaceholderFragment() {
        }

        /**
         * The category is passed as a Serializable bundle argument, not as a constructor
         * parameter. The system can then recreate the fragment through the empty constructor and
         * still restore it.
         */
        public static PlaceholderFragment newInstance(BeanGsonPackages.JsonArrayEntity bean) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putSerializable("BUNDLE_PACKAGE_DETAILS", bean);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.fragment_packages, container, false);
            initFragment();
            return rootView;
        }

        private void initFragment() {
            // Expects arguments set by newInstance. Without them getArguments() returns null and
            // this line throws.
            bean = (BeanGsonPackages.JsonArrayEntity) getArguments().getSerializable("BUNDLE_PACKAGE_DETAILS");
            cgvPackage = (GridViewScrollable) rootView.findViewById(R.id.cgvPackage);

            // The adapter is set only when the category has a package array. Otherwise the grid
            // has no adapter, and the empty view below is shown instead.
            if (bean != null && bean.getPackageArray() != null) {
                PackageListAdapter adapter = new PackageListAdapter();
                cgvPackage.setAdapter(adapter);
            }

            // AdapterView shows the empty view whenever its adapter is null or has no items, so
            // tvError covers both cases. A lookup or cast failure here is only logged.
            try {
                TextView tv = (TextView) rootView.findViewById(R.id.tvError);
                tv.setText("No Package available in this category");
                cgvPackage.setEmptyView(tv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void bookMyOrder(int pos) {
            BeanUserAddress.JsonArrayEntity beanUserAddress = null;
            if (0 == 0) {
                openAlert();
            } else {
                if (beanOrderDetails == null) {
                    beanOrderDetails = new BeanOrderDetails();
                }
                BeanGsonPackages.JsonArrayEntity.PackageArrayEntity beanPack = this.bean.getPackageArray().get(pos);
                if (beanProvider == null) {
                    beanProvider = new BeanProviderList.JsonArrayEntity();
                    beanProvider.setName(beanPack.getProvider_name());
                    beanProvider.setProvider_category_id(beanPack.getProvider_category_id());
                    beanProvider.setDistance("");
                }
                LinkedList<BeanTest> list = new LinkedList<>();
                BeanTest test = new BeanTest();
                test.setTestName(beanPack.getProvider_package());
                test.setTestPrice(String.valueOf(Math.round(Double.parseDouble(beanPack.getPrice()))));

                if (beanPack.getDiscount() != null && beanPack.getDiscount().length() > 0) {
                    double disPer = Double.parseDouble(beanPack.getDiscount());
                    disPer = Math.round(disPer);
                    double amt = Double.parseDouble(beanPack.getPrice());
                    amt = Math.round(amt);
                    double disAmt = amt - ((disPer / 100) * amt);
                    test.setNewTestPrice(String.valueOf((double) Math.round(disAmt)));
                } else {
                    test.setNewTestPrice(String.valueOf(Math.round(Double.parseDouble(beanPack.getPrice()))));
                }
                test.setId(beanPack.getPackages_id());
                list.add(test);
                beanOrderDetails.setProviderBean(beanProvider);
                beanOrderDetails.setUserAddressBean(beanUserAddress);
                beanOrderDetails.setListTest(list);
                Bundle b = new Bundle();
                b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
                startActivity(new Intent(getActivity(), ShowOrderDetailsActivity.class).putExtras(b));

            }
        }

        /**
         * Dialog with a single Ok button that opens LatLngMapServiceActivity. There is no other
         * button, so closing it any other way just dismisses it.
         */
        private void openAlert() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle("Address");
            alertDialogBuilder
                    .setMessage("Address not found. Please add your address")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startActivity(new Intent(getActivity(), LatLngMapServiceActivity.class));
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        /**
         * Grid adapter over the enclosing fragment's bean.getPackageArray(). It is set only when
         * that array is non-null, and an item's id is its position.
         */
        class PackageListAdapter extends BaseAdapter {

            @Override
            public int getCount() {
                return bean.getPackageArray().size();
            }

            @Override
            public Object getItem(int position) {
                return bean.getPackageArray().get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                ViewHolder holder;
                // The row is inflated and its views looked up only the first time. Recycled rows
                // reuse the ViewHolder stored in their tag.
                if (row == null) {
                    row = getActivity().getLayoutInflater().inflate(R.layout.adapter_package_list, parent, false);
                    holder = new ViewHolder();
                    holder.tvPackageName = (TextView) row.findViewById(R.id.tvPackageName);
                    holder.tvProvider = (TextView) row.findViewById(R.id.tvProvider);
                    holder.tvPrice = (TextView) row.findViewById(R.id.tvPrice);
                    holder.btBook = (TextView) row.findViewById(R.id.btBook);
                    holder.tvAddress = (TextView) row.findViewById(R.id.tvAddress);

                    holder.tvDiscount = (TextView) row.findViewById(R.id.tvDiscount);
                    holder.tvCurrentPrice = (TextView) row.findViewById(R.id.tvCurrentPrice);

                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }
                // Final copy of the position, so the click listener below can capture it.
                final int p = position;
                BeanGsonPackages.JsonArrayEntity.PackageArrayEntity beanPack = bean.getPackageArray().get(position);
                holder.tvPackageName.setText(beanPack.getProvider_package());
                holder.tvProvider.setText(beanPack.getProvider_name());
                holder.tvAddress.setText(beanPack.getPackage_detail());
                // Both views are made visible again on every bind, because a recycled row may have
                // had them hidden by the no-discount branch.
                holder.tvDiscount.setVisibility(View.VISIBLE);
                holder.tvCurrentPrice.setVisibility(View.VISIBLE);

                // The price source is chosen in order: a discount uses new_price, else an
                // md_discount uses md_price, else the plain price is shown alone. For example,
                // discount "15", new_price "424.5" and price "499" show the rupee string followed
                // by 425, "Discount : 15%", and a struck-through 499.
                if (beanPack.getDiscount() != null && beanPack.getDiscount().length() > 0) {
                    // Each parse has its own try, so a bad number skips only that view's update
                    // and logs it. The view keeps whatever text it had before.
                    try {
                        holder.tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(beanPack.getNew_price())));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    try {
                        holder.tvDiscount.setText("Discount : " + Math.round(Double.parseDouble(beanPack.getDiscount())) + "%");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    try {
                        holder.tvCurrentPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(beanPack.getPrice())));
                        // OR-ing the flag keeps the view's other paint flags. The strike flag is
                        // never cleared on a recycled row, but the no-discount branch hides this
                        // view, so it doesn't show there.
                        holder.tvCurrentPrice.setPaintFlags(holder.tvCurrentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                } else if (beanPack.getMd_discount() != null && beanPack.getMd_discount().length() > 0) {
                    try {
                        holder.tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(beanPack.getMd_price())));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    try {
                        holder.tvDiscount.setText("Discount : " + Math.round(Double.parseDouble(beanPack.getMd_discount())) + "%");
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    try {
                        holder.tvCurrentPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(beanPack.getPrice())));
                        holder.tvCurrentPrice.setPaintFlags(holder.tvCurrentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        holder.tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(beanPack.getPrice())));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    holder.tvDiscount.setVisibility(View.GONE);
                    holder.tvCurrentPrice.setVisibility(View.GONE);
                }


                // A new listener is set on every bind. A recycled row's button therefore opens the
                // package at its current position p, not the one it showed before.
                holder.btBook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The package is looked up again by index at click time, and its bean is
                        // handed to PackageDetailsActivity as a Serializable extra.
                        BeanGsonPackages.JsonArrayEntity.PackageArrayEntity beanPack = bean.getPackageArray().get(p);
                        Bundle b = new Bundle();
                        b.putSerializable("BUNDLE_PACKAGE_DETAILS", beanPack);
                        startActivity(new Intent(getActivity(), PackageDetailsActivity.class).putExtras(b));
                    }
                });
                return row;
            }

            /**
             * Holds a row's looked-up views, so findViewById runs only when the row is first
             * inflated.
             */
            class ViewHolder {
                TextView tvPackageName;
                TextView tvProvider;
                TextView tvPrice;
                TextView btBook;
                TextView tvAddress;

                TextView tvDiscount, tvCurrentPrice;
            }
        }
    }

}
