/*
 * Shows the terms and conditions and reports the user's choice back to the caller as the activity
 * result. onCreate starts a background POST for the terms. When the task completes, the response
 * is turned into HTML by JSONParser.parseTnC and loaded into the WebView. Agree finishes with
 * RESULT_OK and Disagree with RESULT_CANCELED, whether or not the terms have loaded yet.
 */
package com.lantenor;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.lantenor.parser.JSONParser;
import com.lantenor.utils.GlobalData;

public class ActivityTandC extends AppCompatActivity {

    // View elements
    Toolbar toolbar;
    private Button btAgree;
    private Button btDisagree;
    private WebView wv;
    /**
     * Progress dialog shared by the task: onPreExecute creates and shows it, and onPostExecute
     * dismisses it and clears it to null.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termsandconditions);

        //initialise toolbar
        toolbar = GlobalData.initToolBar(this, "Terms & Conditions", true);

        btAgree = (Button) findViewById(R.id.buttonAgree);
        btDisagree = (Button) findViewById(R.id.buttonDisagree);
        wv = (WebView) findViewById(R.id.webViewTC);

        // Runs with no arguments, so the POST in doInBackground receives an empty params array.
        new GetTnCTask(null).executeContent();

        btDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityTandC.this.setResult(RESULT_CANCELED);
                ActivityTandC.this.finish();
            }
        });

        btAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ActivityTandC.this.setResult(RESULT_OK);
                ActivityTandC.this.finish();
            }
        });
    }

    @SuppressWarnings({"deprecation", "unused"})
    private class GetTnCTask extends MyAsyncTask<String, Void, String> {
        public GetTnCTask(View view) {
            super(view);
        }

        @Override
        protected String doInBackground(String... params) {
            // Fallback response: if the POST throws, this fail-status JSON is what onPostExecute
            // hands to the parser instead.
            String str = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                str = WebCommunicator.setHttpPOSTCall("http://app.pharmacy-service.example:1000/Services1/index.php/getTNC", params);
            } catch (Exception e) {
            }
            return str;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Parsing runs on the UI thread, and the resulting HTML text is loaded as inline data
            // rather than from a URL.
            wv.loadData(JSONParser.parseTnC(ActivityTandC.this, s), "text/html", "UTF-8");
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(ActivityTandC.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }
}
