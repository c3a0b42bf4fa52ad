/*
 * Lets the user enter a promo code and shows the details of the code currently kept in
 * preferences. A code already in the local promo table is answered from there, with used codes
 * shown as an error in red. Only codes not stored yet go to the apply-promo service, whose parsed
 * reply is inserted into the table before the current-code details are shown again. The field
 * mPromoTask blocks a second request while one is running.
 */
package com.lantenor;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.Validator;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.beans.BeanPromocode;
import com.lantenor.databases.TablePromocode;
import com.lantenor.parser.JSONParser;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class PromocodeActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private EditText tvPromocode;
    private TextView tvDetails;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promocode);
        context = this;
        toolbar = GlobalData.initToolBar(PromocodeActivity.this, getResources().getString(R.string.title_apply_promocode), true);
        tvPromocode = (EditText) findViewById(R.id.tvPromocode);
        tvDetails = (TextView) findViewById(R.id.tvDetails);
        Button bt_promo_apply = (Button) findViewById(R.id.bt_promo_apply);
        bt_promo_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyPromocode(view);
            }
        });
        // The current code's name comes from preferences and its details from the local table; a
        // used code, where the flag is 1, clears the text.
        TablePromocode db = new TablePromocode(this);
        String promoString = CommonUtil.getSharePreferenceString(this, "SHARE_PROMO_CODE", "");
        if (promoString != null && promoString.length() > 0) {
            LinkedList<BeanPromocode> list = db.selectPromo(promoString);
            if (list.size() > 0) {
                BeanPromocode bean = list.get(0);
                if (bean.getIsUsed() == 0) {
                    tvDetails.setText("Current Promo Code : " + bean.getPromoCode() + "\nDetails : " + bean.getDetails());
                    tvDetails.setTextColor(getResources().getColor(R.color.colorBlack));
                } else {
                    tvDetails.setText("");
                }
            }
        }
    }

    /**
     * Non-null only while a request is running; every path that ends a request sets it back to
     * null so later taps can send again.
     */
    private ApplyPromocodeTask mPromoTask = null;

    private void applyPromocode(View v) {
        GlobalData.hideSoftKeyboard(context);
        if (mPromoTask != null) {
            return;
        }
        tvPromocode.setError(null);

        String promocode = tvPromocode.getText().toString().trim();


        // An empty entry fails checkForText, which must return 1 to pass; the alphanumeric check
        // reports invalid input by returning true.
        if ((Validator.checkForText(promocode) != 1)) {
            tvPromocode.setError(getString(R.string.error_promocode_empty));
            tvPromocode.requestFocus();
        } else if (Validator.alfaNumericTextValidation(promocode)) {
            tvPromocode.setError(getString(R.string.error_promocode));
            tvPromocode.requestFocus();
        } else {
            TablePromocode db = new TablePromocode(this);
            LinkedList<BeanPromocode> list = db.selectPromo(promocode);
            // A code already stored locally never reaches the server; the flag 1 means used and
            // shows an error, any other value shows its details.
            if (list.size() > 0) {
                BeanPromocode bean = list.get(0);
                if (bean.getIsUsed() == 1) {
                    tvDetails.setText(getString(R.string.error_used_promocode));
                    tvDetails.setTextColor(getResources().getColor(R.color.colorRed));
                } else {
                    tvDetails.setText("Promo Code : " + bean.getPromoCode() + "\nDetails : " + bean.getDetails());
                    tvDetails.setTextColor(getResources().getColor(R.color.colorBlack));
                }
            } else {
                String userId = CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "0");
                mPromoTask = new ApplyPromocodeTask(v);
                if (CommonUtil.isNetworkAvailable(PromocodeActivity.this)) {
                    mPromoTask.executeContent(new String[]{"id_user", "" + userId, "promocode", "" + promocode});
                } else {
                    // Cleared again when offline, since the task was never started and would
                    // otherwise block every later tap.
                    mPromoTask = null;
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalData.hideSoftKeyboard(this);
    }

    private class ApplyPromocodeTask extends MyAsyncTask<String, Void, String> {
        public ApplyPromocodeTask(View view) {
            super(view);
        }

        @Override
        protected String doInBackground(String... params) {
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                // Posts the user id and the code as name and value pairs; if the call throws, the
                // fallback "fail" reply is returned instead.
                data = WebCommunicator.setHttpPOSTCall("http://api.example:1000/Services1/index.php/" + GlobalData.SERVICE_APPLY_PROMO, params);
            } catch (Exception e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            mPromoTask = null;
            // The parser also receives tvDetails and returns null when it yields no promo code, in
            // which case nothing is stored.
            BeanPromocode bean = JSONParser.parsePromocode(tvDetails, PromocodeActivity.this, s);
            if (bean != null) {
                TablePromocode db = new TablePromocode(PromocodeActivity.this);
                db.insert(bean);
                tvPromocode.setText("");
                // After storing the new code, the text shows the code named in preferences, which
                // may not be the one just applied.
                String promoString = CommonUtil.getSharePreferenceString(PromocodeActivity.this, "SHARE_PROMO_CODE", "");
                if (promoString != null && promoString.length() > 0) {
                    LinkedList<BeanPromocode> list = db.selectPromo(promoString);
                    if (list.size() > 0) {
                        bean = list.get(0);
                        if (bean.getIsUsed() == 0) {
                            tvDetails.setText("Current Promo Code : " + bean.getPromoCode() + "\nDetails : " + bean.getDetails());
                            tvDetails.setTextColor(getResources().getColor(R.color.colorBlack));
                        } else {
                            tvDetails.setText("");
                        }
                    }
                }
            }
            // Dismissed only if still showing, since the user may already have cancelled it.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelling also frees the guard, so a new code can be applied.
            mPromoTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(PromocodeActivity.this.context, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }
}
