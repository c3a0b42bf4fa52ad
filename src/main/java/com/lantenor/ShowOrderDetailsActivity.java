/*
 * Shows an order for review before it is sent and collects the patient's name and age plus a date
 * and time. The screen lists the provider, the delivery address, each test with its price and each
 * attached prescription, then the total, any discount from a stored promo code and the amount to
 * pay. onCreate reads the order bean and its address, and initActivity fills the screen and sets
 * totalAmount, discountAmount and promo, which finalAmount and placeOrder reuse later. placeOrder
 * checks the form, builds a BeanPlaceOrder from the same bean and passes it to PlaceOrderTask,
 * which encodes the prescription images and posts the order. On an ok reply the promo is marked
 * used and the order status screen opens.
 */
package com.lantenor;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.beans.BeanOrderDetails;
import com.lantenor.beans.BeanPlaceOrder;
import com.lantenor.beans.BeanPrescription;
import com.lantenor.beans.BeanPromocode;
import com.lantenor.beans.BeanProviderList;
import com.lantenor.beans.BeanTest;
import com.lantenor.beans.BeanUserAddress;
import com.lantenor.databases.TablePromocode;
import com.lantenor.utils.GlobalData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ShowOrderDetailsActivity extends AppCompatActivity {
    Toolbar toolbar;
    private Context context;
    private BeanOrderDetails beanOrderDetails;
    /**
     * Comes from the order bean, otherwise from the default address saved in preferences. It is
     * null when neither exists, and in that case placeOrder refuses to send.
     */
    private BeanUserAddress.JsonArrayEntity deliveryAddress;
    /**
     * Set only when a stored code matches an unused row in the promo table and the total is above
     * zero. While it is null there is no discount, the discount line is hidden and the request's
     * promocode is empty.
     */
    private BeanPromocode promo;
    /**
     * Sum of the test prices, rounded to two places. Prescriptions add nothing to it.
     */
    private double totalAmount;
    /**
     * Stays 0 unless a promo applies, and it is always between 0 and totalAmount because
     * promoDiscount clamps it.
     */
    private double discountAmount;

    private EditText etPatientName, etPatientAge;
    private TextView tvOrderDate, tvOrderTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_order_details);
        context = this;
        toolbar = GlobalData.initToolBar(this, getString(R.string.order_details_title), true);
        // Added to the shared activity list here; onBackPressed takes it out again.
        GlobalData.activitiesList.add(this);

        Bundle b = getIntent().getExtras();
        if (b != null)
            beanOrderDetails = (BeanOrderDetails) b.getSerializable("BUNDLE_ORDER_DETAILS");
        // A missing extra or a null bean gives an empty BeanOrderDetails, so the getters below
        // need no null check on the bean itself.
        if (beanOrderDetails == null)
            beanOrderDetails = new BeanOrderDetails();
        deliveryAddress = beanOrderDetails.getUserAddressBean();
        if (deliveryAddress == null)
            deliveryAddress = getDefaultAddress();

        initActivity();
    }

    private void initActivity() {
        LinearLayout llProvider = (LinearLayout) findViewById(R.id.llProvider);
        BeanProviderList.JsonArrayEntity provider = beanOrderDetails.getProviderBean();
        // With no provider the section is hidden, and placeOrder later sends empty provider ids.
        if (provider == null) {
            llProvider.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvProviderName)).setText(textOf(provider.getName()));
            ((TextView) findViewById(R.id.tvProviderAddress)).setText(textOf(provider.getDetails()));
        }

        TextView tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddress);
        if (deliveryAddress != null) {
            tvDeliveryAddress.setText(joinAddress(deliveryAddress));
        } else {
            tvDeliveryAddress.setText(getString(R.string.text_no_address_found));
        }

        // Items with their prices, then the attached prescriptions
        LinearLayout llOrderItems = (LinearLayout) findViewById(R.id.llOrderItems);
        // Each test adds its effective price from priceOf. A missing or unparsable price counts as
        // 0, yet the row is still listed.
        totalAmount = 0;
        LinkedList<BeanTest> tests = beanOrderDetails.getListTest();
        if (tests != null) {
            for (int i = 0; i < tests.size(); i++) {
                BeanTest test = tests.get(i);
                double price = parseAmount(priceOf(test));
                totalAmount += price;
                addItemRow(llOrderItems, textOf(test.getTestName()), getString(R.string.text_rupee) + " " + formatAmount(price));
            }
        }
        LinkedList<BeanPrescription> prescriptions = beanOrderDetails.getListPrescription();
        if (prescriptions != null) {
            for (int i = 0; i < prescriptions.size(); i++) {
                String details = prescriptions.get(i).getDetails();
                // Prescriptions are numbered from 1 and have no price, so their price column stays
                // blank. Details are added after a colon only when they are non-empty.
                String name = getString(R.string.order_prescription_item, i + 1);
                if (details != null && details.length() > 0)
                    name = name + ": " + details;
                addItemRow(llOrderItems, name, "");
            }
        }
        // Rounding after the sum removes floating-point leftovers, for example 0.1 + 0.2 =
        // 0.30000000000000004 becomes 0.3.
        totalAmount = round2(totalAmount);

        // A stored, unused promo code lowers the total
        String promoString = CommonUtil.getSharePreferenceString(this, "SHARE_PROMO_CODE", "");
        // Skipped for a zero total, so a code is never applied to an order with nothing to charge,
        // or marked used for one.
        if (totalAmount > 0 && promoString != null && promoString.length() > 0) {
            LinkedList<BeanPromocode> list = new TablePromocode(this).selectPromo(promoString);
            // Only the first matching row counts, and only while its isUsed flag is 0. A used code
            // leaves promo null.
            if (list.size() > 0 && list.get(0).getIsUsed() == 0) {
                promo = list.get(0);
                discountAmount = promoDiscount(promo, totalAmount);
            }
        }

        ((TextView) findViewById(R.id.tvTotalAmount)).setText(getString(R.string.text_rupee) + " " + formatAmount(totalAmount));
        TextView tvPromoDiscount = (TextView) findViewById(R.id.tvPromoDiscount);
        if (promo != null) {
            tvPromoDiscount.setText(getString(R.string.order_promo_discount, promo.getPromoCode())
                    + " - " + getString(R.string.text_rupee) + " " + formatAmount(discountAmount));
        } else {
            tvPromoDiscount.setVisibility(View.GONE);
        }
        ((TextView) findViewById(R.id.tvFinalAmount)).setText(getString(R.string.text_rupee) + " " + formatAmount(finalAmount()));

        etPatientName = (EditText) findViewById(R.id.etPatientName);
        etPatientAge = (EditText) findViewById(R.id.etPatientAge);
        tvOrderDate = (TextView) findViewById(R.id.tvOrderDate);
        tvOrderDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any error from an earlier failed submit is cleared when the picker is reopened.
                tvOrderDate.setError(null);
                // true: an order is for today or later
                GlobalData.showDatePicker(ShowOrderDetailsActivity.this, v, true);
            }
        });
        tvOrderTime = (TextView) findViewById(R.id.tvOrderTime);
        tvOrderTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvOrderTime.setError(null);
                showTimePicker();
            }
        });

        Button btPlaceOrder = (Button) findViewById(R.id.btPlaceOrder);
        btPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder(v);
            }
        });
    }

    /**
     * Opens a 24-hour picker at the current time and writes the choice as zero-padded HH:mm, so
     * 9:05 becomes "09:05". Locale.US keeps ASCII digits whatever the device language is.
     */
    private void showTimePicker() {
        Calendar c = Calendar.getInstance();
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                tvOrderTime.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
            }
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    private void addItemRow(LinearLayout parent, String name, String price) {
        // The row is inflated against the parent so it gets the parent's layout params.
        // attachToRoot is false, so the addView call below is what inserts it.
        View row = getLayoutInflater().inflate(R.layout.order_item_row, parent, false);
        ((TextView) row.findViewById(R.id.tvItemName)).setText(name);
        ((TextView) row.findViewById(R.id.tvItemPrice)).setText(price);
        parent.addView(row);
    }

    /**
     * Validates the form, then the address and the network, and only then builds the request. Each
     * failed check returns before anything is sent.
     */
    private void placeOrder(View v) {
        GlobalData.hideSoftKeyboard(context);
        etPatientName.setError(null);
        etPatientAge.setError(null);
        tvOrderDate.setError(null);
        tvOrderTime.setError(null);

        String name = etPatientName.getText().toString().trim();
        String age = etPatientAge.getText().toString().trim();
        String date = tvOrderDate.getText().toString().trim();
        String time = tvOrderTime.getText().toString().trim();

        // Fields are checked from the bottom of the form upwards and each failure overwrites
        // focusView. Every empty field shows its own error, and focus lands on the topmost one.
        View focusView = null;
        if (time.length() == 0) {
            tvOrderTime.setError(getString(R.string.error_field_required));
            focusView = tvOrderTime;
        }
        if (date.length() == 0) {
            tvOrderDate.setError(getString(R.string.error_field_required));
            focusView = tvOrderDate;
        }
        if (age.length() == 0) {
            etPatientAge.setError(getString(R.string.error_field_required));
            focusView = etPatientAge;
        }
        if (name.length() == 0) {
            etPatientName.setError(getString(R.string.error_field_required));
            focusView = etPatientName;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }
        if (deliveryAddress == null) {
            Toast.makeText(this, getString(R.string.text_no_address_found), Toast.LENGTH_LONG).show();
            return;
        }
        if (!CommonUtil.isNetworkAvailable(this)) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
            return;
        }

        BeanPlaceOrder order = new BeanPlaceOrder();
        // Ids and email come from preferences, with "0" as the default for the numeric ids and an
        // empty string for the email.
        order.setConsumer_user_id(CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "0"));
        order.setEmail_id(CommonUtil.getSharePreferenceString(this, "SHARE_USER_EMAIL", ""));
        order.setCategory_id(CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0"));
        order.setConsumer_address_id(deliveryAddress.getId());
        BeanProviderList.JsonArrayEntity provider = beanOrderDetails.getProviderBean();
        order.setProvider_category_id(provider != null ? textOf(provider.getProvider_category_id()) : "");
        order.setProvider_address_id(provider != null ? textOf(provider.getProvider_address_id()) : "");
        order.setPatient_name(name);
        order.setPatient_age(age);
        order.setOrder_date(date);
        order.setOrder_time(time);
        order.setPromocode(promo != null ? promo.getPromoCode() : "");
        // Amounts go out through formatAmount, so a total of 350.0 is sent as "350" and 349.5 as
        // "349.5".
        order.setTotalamount(formatAmount(totalAmount));
        order.setFinalamount(formatAmount(finalAmount()));

        List<BeanPlaceOrder.ProductArrayEntity> products = new ArrayList<BeanPlaceOrder.ProductArrayEntity>();
        if (beanOrderDetails.getListTest() != null) {
            for (int i = 0; i < beanOrderDetails.getListTest().size(); i++) {
                BeanTest test = beanOrderDetails.getListTest().get(i);
                BeanPlaceOrder.ProductArrayEntity p = new BeanPlaceOrder.ProductArrayEntity();
                p.setProduct_id(test.getId());
                p.setProduct_name(test.getTestName());
                // product_price keeps the raw test price string when there is one, otherwise the
                // effective price. new_price is the effective price in normalized form, so
                // "349.50" is sent as "349.5". Each test counts as one unit.
                p.setProduct_price(test.getTestPrice() != null ? test.getTestPrice() : priceOf(test));
                p.setNew_price(formatAmount(parseAmount(priceOf(test))));
                p.setQty("1");
                products.add(p);
            }
        }
        order.setProductArray(products);

        // media_url is filled off the main thread (the image is sent as a data URL)
        List<BeanPlaceOrder.MediaArrayEntity> media = new ArrayList<BeanPlaceOrder.MediaArrayEntity>();
        // Kept index-aligned with media: entry i of both lists comes from prescription i.
        // doInBackground depends on this when it pairs a path with its media entry.
        List<String> mediaPaths = new ArrayList<String>();
        if (beanOrderDetails.getListPrescription() != null) {
            for (int i = 0; i < beanOrderDetails.getListPrescription().size(); i++) {
                BeanPrescription pres = beanOrderDetails.getListPrescription().get(i);
                BeanPlaceOrder.MediaArrayEntity m = new BeanPlaceOrder.MediaArrayEntity();
                // The type is taken from the file extension now. It is then both sent as
                // media_type and used as the prefix of the data URL.
                m.setMedia_type(mimeTypeOf(pres.getImagePath()));
                m.setDetails1(textOf(pres.getDetails()));
                media.add(m);
                mediaPaths.add(pres.getImagePath());
            }
        }
        order.setMediaArray(media);

        new PlaceOrderTask(v, order, mediaPaths).executeContent();
    }

    /**
     * Holds the request body and the image paths. The images are encoded and the POST is made on
     * the worker thread, and the reply is handled on the main thread.
     */
    private class PlaceOrderTask extends MyAsyncTask<String, Void, String> {
        private final BeanPlaceOrder placeOrder;
        private final List<String> paths;

        public PlaceOrderTask(View view, BeanPlaceOrder placeOrder, List<String> paths) {
            super(view);
            this.placeOrder = placeOrder;
            this.paths = paths;
        }

        @Override
        protected String doInBackground(String... params) {
            // Returned unchanged when encoding, serializing or the POST throws. onPostExecute then
            // shows its message as a failure.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                List<BeanPlaceOrder.MediaArrayEntity> media = placeOrder.getMediaArray();
                // Walks from the end so that removing entry i does not shift entries not yet
                // visited, which keeps media.get(i) paired with paths.get(i). A prescription whose
                // image cannot be read is dropped instead of being sent without a URL.
                for (int i = media.size() - 1; i >= 0; i--) {
                    String url = toDataUrl(paths.get(i), media.get(i).getMedia_type());
                    if (url == null)
                        media.remove(i);
                    else
                        media.get(i).setMedia_url(url);
                }
                // Serialized only after the loop, so the JSON carries the filled media_url values
                // and none of the dropped entries.
                String json = new Gson().toJson(placeOrder);
                data = WebCommunicator.setHttpPOSTCall("http://app.example:1000/Services1/index.php/" + GlobalData.SERVICE_PLACE_ORDER, "json", json);
            } catch (Exception e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            try {
                JSONObject obj = new JSONObject(s);
                String status = obj.getString("status");
                String message = obj.optString("message", "");
                if (status.equalsIgnoreCase("ok")) {
                    // The promo is marked used only after the server accepts the order. A failed
                    // order leaves the code available.
                    if (promo != null)
                        new TablePromocode(context).updatePromoCode(promo.getPromoCode());
                    if (message.length() > 0)
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    Bundle b = new Bundle();
                    // getString throws if order_id is missing, and so does parsing a reply that is
                    // not JSON. Both end in the catch below, and the screen stays open.
                    b.putString("BUNDLE_ORDER_ID", obj.getString("order_id"));
                    startActivity(new Intent(ShowOrderDetailsActivity.this, OrderStatusActivity.class).putExtras(b));
                } else {
                    // On any status other than ok the server's message is shown. It may be empty
                    // if the reply had no message.
                    GlobalData.showSnackBar(view, message, true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown before the request starts and is closed in onPostExecute. Being
            // cancelable, it can be dismissed while the request keeps running.
            pd = new TransparentProgressDialog(context, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }

    @Override
    public void onBackPressed() {
        GlobalData.activitiesList.remove(this);
        super.onBackPressed();
    }

    /**
     * Reads the whole file into memory and returns "data:<mime>;base64,<bytes>" with no line
     * breaks. A null path or any read failure returns null, and the caller then drops that
     * prescription.
     */
    private static String toDataUrl(String path, String mimeType) {
        if (path == null)
            return null;
        File file = new File(path);
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked, so it loops until the buffer is full. If the
            // stream ends early, only the bytes actually read are encoded.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0)
                    break;
                read += n;
            }
            return "data:" + mimeType + ";base64," + Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closed in finally, so the stream is released on success and on failure alike.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String mimeTypeOf(String path) {
        String type = null;
        if (path != null && path.lastIndexOf('.') >= 0) {
            // Only the text after the last dot is used, lowercased, so "scan.PNG" gives
            // "image/png". No dot, a null path or an unknown extension falls back to image/jpeg.
            String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return type != null ? type : "image/jpeg";
    }

    /**
     * Parses the address list cached in preferences and returns the first entry whose isdefault is
     * "1". Malformed JSON, a status other than ok, or no flagged entry gives null.
     */
    private BeanUserAddress.JsonArrayEntity getDefaultAddress() {
        String s = CommonUtil.getSharePreferenceString(this, "SHARE_ALL_ADDRESS", "");
        BeanUserAddress beanUser = null;
        try {
            beanUser = new Gson().fromJson(s, BeanUserAddress.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        if (beanUser != null && "ok".equalsIgnoreCase(beanUser.getStatus()) && beanUser.getJsonArray() != null) {
            for (int i = 0; i < beanUser.getJsonArray().size(); i++) {
                if ("1".equals(beanUser.getJsonArray().get(i).getIsdefault()))
                    return beanUser.getJsonArray().get(i);
            }
        }
        return null;
    }

    /**
     * For example, a total of 500 with a 10% promo gives a discount of 50 and a final amount of
     * 450.
     */
    private double finalAmount() {
        return round2(totalAmount - discountAmount);
    }

    // promo_code_type "percentage" (or "%") takes a share of the total, any other type a flat amount
    private static double promoDiscount(BeanPromocode promo, double total) {
        String type = promo.getDiscountType() == null ? "" : promo.getDiscountType().trim();
        double discount;
        if (type.equalsIgnoreCase("percentage") || type.equals("%"))
            discount = total * promo.getDiscount() / 100;
        else
            discount = promo.getDiscount();
        // Clamped to the range 0 to total, so the final amount never goes below zero. A flat 200
        // on a 150 total gives 150, and 10% of 299 gives 29.9.
        return round2(Math.max(0, Math.min(discount, total)));
    }

    /**
     * Prefers the non-empty new price, otherwise the listed test price, which may itself be null.
     */
    private static String priceOf(BeanTest test) {
        if (test.getNewTestPrice() != null && test.getNewTestPrice().length() > 0)
            return test.getNewTestPrice();
        return test.getTestPrice();
    }

    /**
     * Catches every exception, so a null, empty or non-numeric string all give 0. " 250 " is
     * trimmed and gives 250.0.
     */
    private static double parseAmount(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static double round2(double d) {
        // Rounds half up to two decimals, so 12.3456 becomes 1234.56 before rounding, then 1235,
        // then 12.35.
        return Math.round(d * 100) / 100.0;
    }

    // "350" for whole amounts, "349.5" otherwise
    private static String formatAmount(double d) {
        double r = round2(d);
        // Compares against rint after rounding, so 349.999 first becomes 350.0 and then prints
        // "350" through the long cast.
        if (r == Math.rint(r))
            return String.valueOf((long) r);
        return String.valueOf(r);
    }

    private static String textOf(String s) {
        // Turns null into an empty string so TextViews and the request fields never receive null.
        return s == null ? "" : s;
    }

    /**
     * Joins name, house number, building and address with ", ", trimming each part and skipping
     * null or blank ones. A blank house number between "Home" and "A Wing" gives "Home, A Wing".
     */
    private static String joinAddress(BeanUserAddress.JsonArrayEntity a) {
        String[] parts = {a.getName(), a.getHouse_number(), a.getBuilding(), a.getAddress()};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && parts[i].trim().length() > 0) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(parts[i].trim());
            }
        }
        return sb.toString();
    }
}
