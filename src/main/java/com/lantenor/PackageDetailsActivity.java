/*
 * Shows one package and the provider addresses where it can be booked. onCreate reads the package
 * from the intent extras, showDetails fills the price fields and attaches AddressListAdapter, and
 * a Book tap on a row calls bookMyOrder with that row's position. bookMyOrder needs a default
 * saved address whose location matches the stored city; with none it raises openAlert, and with a
 * different city it opens SelectAddressActivity and repeats the booking from onActivityResult
 * using the remembered position. A complete booking goes to ShowOrderDetailsActivity as a
 * serialized BeanOrderDetails holding the provider, the address and one test item for the package.
 */
package com.lantenor;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanGsonPackages;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanProviderList;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.custome.GridViewScrollable;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class PackageDetailsActivity extends AppCompatActivity {
	private TextView tvPackageName, tvPrice, tvDetails, tvDescription, tvDiscount, tvCurrentPrice;
	private GridViewScrollable gvsAddress;
	BeanGsonPackages.JsonArrayEntity.PackageArrayEntity bean;
	Toolbar toolbar;
	/**
	 * Request code for SelectAddressActivity; onActivityResult acts only on this code with
	 * RESULT_OK.
	 */
	public static final int DEFAULT_CODE = 101;
	private BeanOrderDetails beanOrderDetails;
	BeanProviderList.JsonArrayEntity beanProvider;
	BeanUserAddress beanUser;
	boolean notiFlag = false;
	long packageId = 0;
	/**
	 * Address row saved before SelectAddressActivity opens, so the booking can resume there after
	 * it returns.
	 */
	int bookPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_details);
		GlobalData.activitiesList.add(this);
		toolbar = GlobalData.initToolBar(this, "Package Details", true);
		Bundle b = getIntent().getExtras();
		try {
			// A missing or wrongly typed extra leaves bean null; showDetails reads bean right
			// after.
			bean = (BeanGsonPackages.JsonArrayEntity.PackageArrayEntity) b.getSerializable("BUNDLE_PACKAGE_DETAILS");
		} catch (Exception e) {
			bean = null;
			e.printStackTrace();
		}
		initActivity();
		showDetails();
	}

	private void initActivity() {
		tvPackageName = (TextView) findViewById(R.id.tvPackageName);
		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvDetails = (TextView) findViewById(R.id.tvDetails);
		tvDescription = (TextView) findViewById(R.id.tvDescription);
		tvDiscount = (TextView) findViewById(R.id.tvDiscount);
		tvCurrentPrice = (TextView) findViewById(R.id.tvCurrentPrice);
		gvsAddress = (GridViewScrollable) findViewById(R.id.cgvAddress);
	}

	private void showDetails() {
		tvPackageName.setText(bean.getProvider_package());
		tvPrice.setText(bean.getPrice() + getString(R.string.text_rupee));
		// With no package detail, the package name stands in as the detail text and the
		// description is cleared.
		if (bean.getPackage_detail() != null && !bean.getPackage_detail().equals("")) {
			tvDetails.setText(bean.getPackage_detail());
			tvDescription.setText(bean.getPackage_description());
		} else {
			tvDetails.setText(bean.getProvider_package());
			tvDescription.setText("");
		}

		// Three price cases: a discount shows the new price, the discount percent and the
		// struck-through original price; otherwise an md_discount does the same using md_price;
		// otherwise only the rounded price shows and the discount views are hidden. For example,
		// price "500", discount "20" and new_price "400" show 400 after the rupee string,
		// "Discount : 20%" and a struck-through 500.
		if (bean.getDiscount() != null && bean.getDiscount().length() > 0) {
			// Each value is parsed apart, so one bad number leaves only its own view unchanged;
			// tvPrice then keeps the unrounded price with the rupee string after it, as set above.
			try {
				tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getNew_price())));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			try {
				tvDiscount.setText("Discount : " + Math.round(Double.parseDouble(bean.getDiscount())) + "%");
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			try {
				tvCurrentPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getPrice())));
				tvCurrentPrice.setPaintFlags(tvCurrentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else {
			if (bean.getMd_discount() != null && bean.getMd_discount().length() > 0) {
				try {
					tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getMd_price())));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				try {
					tvDiscount.setText("Discount : " + Math.round(Double.parseDouble(bean.getMd_discount())) + "%");
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

				try {
					tvCurrentPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getPrice())));
					tvCurrentPrice.setPaintFlags(tvCurrentPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else {
				try {
					tvPrice.setText(getString(R.string.text_rupee) + Math.round(Double.parseDouble(bean.getPrice())));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				tvDiscount.setVisibility(View.GONE);
				tvCurrentPrice.setVisibility(View.GONE);
			}
		}

		gvsAddress.setAdapter(new AddressListAdapter());
		// Expanded mode is set so the grid shows all address rows inside the scrolling page.
		gvsAddress.setExpanded(true);
	}

	/**
	 * One row per entry of the package's address array; every row shows the same provider name
	 * from the package, with its own address and distance.
	 */
	class AddressListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bean.getAddressArray().size();
		}

		@Override
		public Object getItem(int position) {
			return bean.getAddressArray().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			// Only a newly inflated row gets a holder; a recycled row reuses the holder stored in
			// its tag.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.provider_address_list_adapter, parent, false);
				holder = new ViewHolder();
				holder.tvDistance = (TextView) row.findViewById(R.id.tvDistance);
				holder.tvProvider = (TextView) row.findViewById(R.id.tvProviderName);
				holder.tvAddress = (TextView) row.findViewById(R.id.tvAddress);
				holder.btBook = (TextView) row.findViewById(R.id.btBook);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			// The position is copied to a final local so the click listener books the row it was
			// bound to, even after the view is recycled.
			final int p = position;
			BeanGsonPackages.JsonArrayEntity.PackageArrayEntity.AddressArrayEntity beanPack = bean.getAddressArray().get(position);
			holder.tvProvider.setText(bean.getProvider_name());
			holder.tvAddress.setText(beanPack.getDetails());

			try {
				// The distance is rounded to whole kilometres, "3.6" giving "4 km"; an unparseable
				// value clears the text.
				holder.tvDistance.setText(Math.round(Double.parseDouble(beanPack.getDistance())) + " km");
			} catch (NumberFormatException e) {
				e.printStackTrace();
				holder.tvDistance.setText("");
			}

			holder.btBook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bookMyOrder(p);
				}
			});

			return row;
		}

		class ViewHolder {
			TextView tvDistance, tvProvider, tvAddress, btBook;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == DEFAULT_CODE && resultCode == RESULT_OK)
			bookMyOrder(bookPosition);
	}

	private void bookMyOrder(int p) {
		BeanUserAddress.JsonArrayEntity obj = getDefaultAddress();
		if (obj == null)
			openAlert();
		else {
			// City compared is the stored SHARE_CITY_ID, "0" when unset, against the default
			// address's location id, ignoring case; a mismatch stops here until an address is
			// picked.
			String cityId = CommonUtil.getSharePreferenceString(this, "SHARE_CITY_ID", "0");
			try {
				if (!cityId.equalsIgnoreCase(obj.getLocation_id())) {
					bookPosition = p;
					startActivityForResult(new Intent(this, SelectAddressActivity.class), DEFAULT_CODE);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (beanOrderDetails == null)
				beanOrderDetails = new BeanOrderDetails();
			BeanGsonPackages.JsonArrayEntity.PackageArrayEntity.AddressArrayEntity addressBean = bean.getAddressArray().get(p);
			beanProvider = new BeanProviderList.JsonArrayEntity();
			beanProvider.setName(bean.getProvider_name());
			beanProvider.setDetails(addressBean.getDetails());
			beanProvider.setProvider_category_id(bean.getProvider_category_id());
			beanProvider.setProvider_address_id(addressBean.getProvider_address_id());
			beanProvider.setDistance("");
			LinkedList<BeanTest> list = new LinkedList<BeanTest>();
			BeanTest test = new BeanTest();
			test.setTestName(bean.getProvider_package());
			test.setTestPrice(bean.getPrice());

			if (bean.getDiscount() != null && bean.getDiscount().length() > 0) {
				try {
					double disPer = Double.parseDouble(bean.getDiscount());
					double amt = Double.parseDouble(bean.getPrice());
					double disAmt = amt - (((disPer) / 100) * amt);
					test.setNewTestPrice(String.valueOf(disAmt));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} else
				test.setNewTestPrice(bean.getPrice());

			// This block sets the price that is finally sent: new_price under a discount, else
			// md_price under an md_discount, else the plain price.
			if (bean.getDiscount() != null && bean.getDiscount().length() > 0)
				test.setNewTestPrice(bean.getNew_price());
			else if (bean.getMd_discount() != null && bean.getMd_discount().length() > 0)
				test.setNewTestPrice(bean.getMd_price());
			else
				test.setNewTestPrice(bean.getPrice());

			test.setId(bean.getPackages_id());
			list.add(test);
			beanOrderDetails.setProviderBean(beanProvider);
			beanOrderDetails.setUserAddressBean(obj);
			beanOrderDetails.setListTest(list);
			Bundle b = new Bundle();
			b.putSerializable("BUNDLE_ORDER_DETAILS", beanOrderDetails);
			// BeanOrderDetails is created once and reused, so later bookings from this screen
			// overwrite its provider, address and test list.
			startActivity(new Intent(this, ShowOrderDetailsActivity.class).putExtras(b));
		}
	}

	/**
	 * Reads the saved address list from shared preferences and returns the first entry whose
	 * isdefault is "1". It returns null when parsing fails, the status is not "ok", the list is
	 * empty (then with a toast) or no entry is marked default.
	 */
	private BeanUserAddress.JsonArrayEntity getDefaultAddress() {
		String s = CommonUtil.getSharePreferenceString(this, "SHARE_ALL_ADDRESS", "");
		Gson gson = new Gson();
		try {
			beanUser = gson.fromJson(s, BeanUserAddress.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			beanUser = null;
		}
		if (beanUser != null && beanUser.getStatus() != null && beanUser.getStatus().equalsIgnoreCase("ok")) {
			if (beanUser.getJsonArray() != null && beanUser.getJsonArray().size() > 0) {
				for (int i = 0; i < beanUser.getJsonArray().size(); i++) {
					if (beanUser.getJsonArray().get(i).getIsdefault().equals("1"))
						return beanUser.getJsonArray().get(i);
				}
			} else
				Toast.makeText(this, getString(R.string.text_no_address_found), Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * The alert has only an Ok button, which opens LatLngMapServiceActivity; the booking is not
	 * resumed afterwards, so the user must tap Book again.
	 */
	private void openAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Address");
		alertDialogBuilder.setMessage("Address not found. Please add your address");
		alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(PackageDetailsActivity.this, LatLngMapServiceActivity.class));
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
}
