/*
 * Turns server response strings shaped as a JSON object with "status", "message" and often
 * "jsonArray" into a boolean, a bean, a list of beans or a text, and shows the server's message to
 * the user when asked to. Every method first parses the whole string and compares "status" with
 * "ok" ignoring case; the list and bean methods then read the records under "jsonArray". Each
 * record field is read in its own try block, so a missing or mistyped key skips only that field
 * and the bean keeps whatever value it had. No state is shared between the static methods, but the
 * ones that show Toasts, Snackbars or change a TextView touch the UI and so belong on the UI
 * thread.
 */
package com.lantenor.parser;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.lantenor.R;
import com.lantenor.beans.BeanPromocode;
import com.lantenor.beans.BeanStoragePlan;
import com.lantenor.beans.BeanStoredFile;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

    /**
     * Returns the "is_subscribed" flag only when status is "ok"; a non-ok status, text that is not
     * JSON, or a missing or non-boolean flag all end in false.
     */
    public static boolean parseIsSubscribed(Context ctx, String result) {
        JSONObject jsonObject;


        boolean isSubscribed = false;
        try {
            jsonObject = new JSONObject(result);
            String status = jsonObject.getString("status");
            if (status.equalsIgnoreCase("ok")) {
                 isSubscribed = jsonObject.getBoolean("is_subscribed");
                return isSubscribed;
            } else {
                jsonObject.getString("message");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isSubscribed;
    }

    /**
     * Reports success as true only when status is "ok" and a "message" is present, and shows that
     * message in a long Toast in either case.
     */
    public static boolean parseResult(Context context, String result) {
        JSONObject jsObj = null;
        boolean ret = false;
        try {
            jsObj = new JSONObject(result);
            String status = jsObj.getString("status");
            if (status.equalsIgnoreCase("ok")) {
                ret = true;
                String msg = jsObj.getString("message");
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            } else {
                ret = false;
                String msg = jsObj.getString("message");
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Also reached when status is "ok" but "message" is missing, after ret was set true
            // above, so such a response returns false and shows no Toast.
            ret = false;
        }
        return ret;
    }

    /**
     * Reads only the first record of "jsonArray" into a BeanPromocode and mirrors the outcome in
     * textView; returns null for a non-ok status, malformed text, a missing array or an empty
     * array.
     */
    public static BeanPromocode parsePromocode(TextView textView, Context context, String result) {
        JSONObject jsObj = null;
        BeanPromocode bean = null;
        try {
            jsObj = new JSONObject(result);
            String status = jsObj.getString("status");
            if (status.equalsIgnoreCase("ok")) {
                // Clears any earlier error text so the lines written below start from an empty
                // view.
                textView.setText("");
            } else {
                String msg = jsObj.getString("message");
                // Casting to Activity means the context must be an Activity here, or a
                // ClassCastException escapes, since only JSONException is caught; the Snackbar
                // hangs off the window's content root.
                Snackbar.make(((Activity) context).findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                textView.setText(msg);
                textView.setTextColor(context.getResources().getColor(R.color.colorRed));
                return bean;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            bean = null;
            return bean;
        }
        // The status check and the record reading use separate try blocks, so a failure here
        // yields null without undoing the TextView clearing done above.
        try {
            JSONArray jsonArray = jsObj.getJSONArray("jsonArray");
            if (jsonArray.length() > 0) {
                JSONObject c = jsonArray.getJSONObject(0);
                bean = new BeanPromocode();
                try {
                    bean.setDiscount(c.getDouble("promo_code_value"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    bean.setId(c.getLong("promo_code_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    bean.setDiscountType(c.getString("promo_code_type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    bean.setDetails(c.getString("promo_code_details"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    bean.setEndDate(c.getString("promo_code_end_date"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    bean.setStartDate(c.getString("promo_code_start_date"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    bean.setPromoCode(c.getString("promo_code"));
                    // Shares the try with the promo_code read, so the preference is written only
                    // when that key was read without error.
                    CommonUtil.setSharePreferenceString(context, "SHARE_PROMO_CODE", bean.getPromoCode());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A freshly parsed code is always marked unused here, whatever the server sent.
                bean.setIsUsed(0L);
                // setText replaces the view's text and append adds to it, so with code "X1" and
                // details "10% off" the view shows "Promo Code : X1" then "Details : 10% off" on
                // the next line; without a code, details are appended to the cleared view.
                if(bean.getPromoCode()!=null){
                    textView.setText("Promo Code : "+ bean.getPromoCode() + "\n");
                }
                if(bean.getDetails()!=null){
                    textView.append("Details : "+ bean.getDetails());
                }
            }
        } catch (JSONException e) {
            // Only the array lookup or the first element lookup can land here, because every field
            // read above catches its own exception.
            bean = null;
        }
        return bean;
    }
    /**
     * Builds one BeanStoragePlan per "jsonArray" record; a non-ok status shows the message in a
     * Snackbar and, like malformed text, yields an empty list rather than null.
     */
    public static  LinkedList<BeanStoragePlan> parseStorageSubscriptPlans(Context context, String result) {
        JSONObject jsObj = null;
        LinkedList<BeanStoragePlan> list=new LinkedList<>();
        try {
            jsObj = new JSONObject(result);
            String status = jsObj.getString("status");
            if (status.equalsIgnoreCase("ok")) {

            } else {
                String msg = jsObj.getString("message");
                // Needs an Activity as context for the same reason as in parsePromocode.
                Snackbar.make(((Activity) context).findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG).show();
                return list;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return list;
        }
        try {
            JSONArray jsonArray = jsObj.getJSONArray("jsonArray");
            // An empty array leaves the list empty; records keep the array's order because each
            // plan is appended at the end.
            for(int i=0;i<jsonArray.length();i++) {
                // A non-object element throws here, which ends the loop through the outer catch.
                JSONObject c = jsonArray.getJSONObject(i);
                BeanStoragePlan plan=new BeanStoragePlan();
                try {
                    // getLong also turns a numeric string such as "12" into 12, so ids sent as
                    // strings still parse.
                    plan.setId(c.getLong("subscription_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setTypeId(c.getLong("subscript_type_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setType(c.getString("type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setAmount(c.getString("amount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setMaxUploads(c.getString("max_uploads"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setMaxStorageSize(c.getString("max_storage_size"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setFromDate(c.getString("from_date"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setToDate(c.getString("to_date"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setDetails(c.getString("details"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setExpiryDate(c.getString("expiry_date"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setIsActive(c.getLong("isactive"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setIsPaid(c.getLong("ispaid"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setCreatedDate(c.getString("created"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    plan.setModifiedDate(c.getString("modified"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.add(plan);
            }
        } catch (JSONException e) {
            // plans parsed so far are returned as they are
        }
        return list;
    }

    /**
     * Returns the "tnc" text of the first record, or "" for a non-ok status, an empty array, a
     * missing key or malformed text; unlike the other methods it shows nothing to the user.
     */
    public static String parseTnC(Context context, String result) {
        JSONObject jsObj = null;
        try {
            jsObj = new JSONObject(result);
            String status = jsObj.getString("status");
            if (status.equalsIgnoreCase("ok")) {
                JSONArray jsonArray = jsObj.getJSONArray("jsonArray");
                if (jsonArray.length() > 0) {
                    JSONObject c = jsonArray.getJSONObject(0);
                    return c.getString("tnc");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * Builds one BeanStoredFile per "jsonArray" record; a non-ok status is shown in a Toast, which
     * works with any Context, and returns an empty list.
     */
    public static LinkedList<BeanStoredFile> parseMyFile(Context context, String result) {
        JSONObject jsObj = null;
        LinkedList<BeanStoredFile> list=new LinkedList<>();
        try {
            jsObj = new JSONObject(result);
            String status = jsObj.getString("status");
            if (status.equalsIgnoreCase("ok")) {


            } else {
                String msg = jsObj.getString("message");
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                return list;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return list;
        }

        try {
            JSONArray jsonArray = jsObj.getJSONArray("jsonArray");
            // Each record is added even when some of its keys are absent, so callers can meet
            // files with unset fields.
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject c = jsonArray.getJSONObject(i);
                BeanStoredFile file = new BeanStoredFile();
                try {
                    file.setPatientName(c.getString("patient_name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setTitle(c.getString("title"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setId(c.getLong("storage_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setUploadBy(c.getString("uploaded_by"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setConsumerUserId(c.getLong("consumer_user_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setPackageName(c.getString("package_name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setDescription(c.getString("desc"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setStorageUrl(c.getString("storage_url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setSubTypeId(c.getLong("storage_type_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setTags(c.getString("tags"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setUserType(c.getString("user_type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setCreatedDate(c.getString("created"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setModifiedDate(c.getString("modified"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    file.setStorageType(c.getString("storage_type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                list.add(file);
            }
            // Reached only when every element was a JSON object, so the list then holds one entry
            // per array element.
            return list;
        } catch (JSONException e) {
            e.printStackTrace();
            // If the array is missing the list is empty; if an element is not an object the files
            // added before it are returned.
            return list;
        }
    }

}
