/*
 * Collects a medical document's title, patient, date, tags, description and type, lets the user
 * attach a file, and posts everything as a multipart form in the background. For the first type
 * the user chooses camera or gallery: the image is saved into a timestamped file under a .pipeline
 * folder, cropped by CropImage, and its path becomes path. For the other type a general file
 * chooser sets path directly. onActivityResult routes each reply by request code.
 * uploadFileAndData validates the fields and hands a ten-element array to UploadFileToServer, and
 * the activity finishes only when JSONParser accepts the server's reply.
 */
package com.lantenor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.Validator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.jalribex.lib_project.image_process.CropImage;
import com.ipaulpro.afilechooser.utils.FileUtils;
import com.lantenor.parser.JSONParser;
import com.lantenor.utils.AndroidMultiPartEntity;
import com.lantenor.utils.GlobalData;
import com.lantenor.utils.InternalStorageContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MyFileUploaderActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    EditText etTitle, etPatient, etDescription, etTags;
    Spinner spType;
    Button btSubmit;
    ImageView imgPreview;
    TextView tvDate;
    LinearLayout llUploadImage;
    /**
     * Spinner labels; the selected index plus one is sent as storage_type_id, so "Prescription"
     * sends "1" and "Report" sends "2".
     */
    String[] docType = {"Prescription", "Report"};
    String[] service = {"Medicine", "Diagnostics"};
    static final int FRAGMENT_GROUPID = 123;
    /**
     * Set to BUTTON1_CAMERA just before the camera is launched, so the camera reply arrives with
     * request code 1.
     */
    private static int PICK_CAMERA_IMAGE;
    /**
     * Request codes: camera replies come as 1 and gallery replies as 5; both routes then open the
     * cropper, whose reply comes as 9.
     */
    private static final int BUTTON1_CAMERA = 1, CROP_FROM_CAMERA1 = 9, BUTTON1_GALARY = 5;
    public static final int REQUEST_CODE_CROP_IMAGE = 3;
    private static int PICK_IMAGE;
    /**
     * Path of the file to upload; it stays empty until an image is cropped or a file is chosen,
     * and while empty the submit validation blocks the upload.
     */
    String path = "";
    private static final int REQUEST_CODE = 6384;
    /**
     * Length of the multipart body, set just before sending and used as the denominator for
     * progress percentages.
     */
    long totalSize = 0;
    private String img1Path;
    /**
     * First the .pipeline folder, then reassigned to a timestamped image file inside it; the
     * camera writes to it, gallery content is copied into it, and the cropper reads from it.
     */
    private File mFileTemp;
    Uri imageUri;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_my_file);
        toolbar = GlobalData.initToolBar(this, getString(R.string.title_file_upload), true);
        initActivity();
    }

    private void initActivity() {
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        etTitle = (EditText) findViewById(R.id.etTitle);
        etPatient = (EditText) findViewById(R.id.etPatient);
        etDescription = (EditText) findViewById(R.id.etDescription);
        etTags = (EditText) findViewById(R.id.etTags);
        spType = (Spinner) findViewById(R.id.spType);
        spType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection hides the camera/gallery panel, including the spinner's initial
                // selection.
                llUploadImage.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spType.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, docType));
        btSubmit = (Button) findViewById(R.id.btSubmit);
        tvDate = (TextView) findViewById(R.id.tvDate);
        Calendar curDate = Calendar.getInstance();
        tvDate.setText(CommonUtil.formatDate(curDate.getTime(), "dd MMM,yyyy"));
        tvDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GlobalData.showDatePicker(MyFileUploaderActivity.this, view, false);
            }
        });
        btSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadFileAndData();
            }
        });
        findViewById(R.id.btUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 ("Prescription") reveals the camera/gallery panel; any other type
                // opens a generic file chooser instead.
                if (spType.getSelectedItemPosition() == 0)
                    llUploadImage.setVisibility(View.VISIBLE);
                else
                    showChooser();
            }
        });
        findViewById(R.id.imgBCamera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llUploadImage.setVisibility(View.GONE);
                captureImage();
            }
        });
        findViewById(R.id.imgBGallary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llUploadImage.setVisibility(View.GONE);
                getImageFromGallery();
            }
        });
        // Assigned last; the listeners above read it only when they fire, which is after this
        // method returns.
        llUploadImage = (LinearLayout) findViewById(R.id.llUploadImage);
    }

    private void uploadFileAndData() {
        String strTitle = etTitle.getText().toString();
        String strPaitient = etPatient.getText().toString();
        String strDescription = etDescription.getText().toString();
        String strTags = etTags.getText().toString();
        String strDate = tvDate.getText().toString();
        // Zero-based position shifted to the server's numbering, e.g. position 1 becomes "2".
        String strDocType = String.valueOf(spType.getSelectedItemPosition() + 1);
        // Checks run in order and only the first failure is shown; a field passes only when
        // Validator.checkForText returns 1, and the file path is checked last.
        if (Validator.checkForText(strTitle) != 1)
            Snackbar.make(etTitle, "Please enter title", Snackbar.LENGTH_LONG).show();
        else if (Validator.checkForText(strPaitient) != 1)
            Snackbar.make(etPatient, "Please enter patient's name", Snackbar.LENGTH_LONG).show();
        else if (Validator.checkForText(strDate) != 1)
            Snackbar.make(tvDate, "Please select date", Snackbar.LENGTH_LONG).show();
        else if (Validator.checkForText(path) != 1)
            Snackbar.make(tvDate, "Please select file for upload", Snackbar.LENGTH_LONG).show();
        else {
            // Index order must match the parts built in uploadFile: 0 user id (default "0"), 1
            // empty category, 2 document type, 3 and 4 fixed "1", 5 tags, 6 title, 7 description,
            // 8 patient, 9 date.
            String[] data = new String[10];
            data[0] = CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "0");
            data[1] = "";
            data[2] = strDocType;
            data[3] = "1";
            data[4] = "1";
            data[5] = strTags;
            data[6] = strTitle;
            data[7] = strDescription;
            data[8] = strPaitient;
            data[9] = strDate;
            UploadFileToServer uploadFileToServer = new UploadFileToServer(btSubmit);
            uploadFileToServer.executeContent(data);
        }
    }

    /**
     * The chosen file comes back under REQUEST_CODE; if no app can handle the chooser, the
     * exception is dropped and nothing happens.
     */
    private void showChooser() {
        // Use the GET_CONTENT intent from the utility class
        Intent target = FileUtils.createGetContentIntent();
        // Create the chooser Intent
        Intent intent = Intent.createChooser(
                target, getString(R.string.app_name));
        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void captureImage() {
        // Uses external storage when it is mounted, otherwise the app's internal files directory.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), ".pipeline/");
        } else {
            mFileTemp = new File(getFilesDir(), ".pipeline/");
        }
        if (!mFileTemp.exists()) {
            // mkdir creates only the last folder level, and its result is not checked.
            mFileTemp.mkdir();
        }
        // The current millisecond time in the name keeps repeated captures from overwriting each
        // other.
        mFileTemp = new File(mFileTemp, "img_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                imageUri = Uri.fromFile(mFileTemp);
            } else {
                // When external storage is not mounted, the camera is given the content provider's
                // URI instead of a file URI.
                imageUri = InternalStorageContentProvider.CONTENT_URI;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("return-data", true);
            PICK_CAMERA_IMAGE = BUTTON1_CAMERA;
            startActivityForResult(intent, PICK_CAMERA_IMAGE);
        } catch (ActivityNotFoundException e) {
            Log.d("SellFragment", "cannot take picture", e);
        }
    }

    private void getImageFromGallery() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(), ".pipeline/");
        } else {
            mFileTemp = new File(getFilesDir(), ".pipeline/");
        }
        if (!mFileTemp.exists()) {
            mFileTemp.mkdir();
        }
        // The picked gallery image is copied into this file before it is cropped.
        mFileTemp = new File(mFileTemp, "img_" + System.currentTimeMillis() + ".jpg");
        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            PICK_IMAGE = BUTTON1_GALARY;
            startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), PICK_IMAGE);
        } catch (Exception e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * CropImage opens the image at mFileTemp's path with a 3:3 (square) aspect, and its reply
     * under REQUEST_ID carries the result in the "image-path" extra.
     */
    private void startCropImage(int REQUEST_ID) {
        Intent intent = new Intent(this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", false);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, REQUEST_ID);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller must close them.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Reply code for which a successful result sets OK, drops the last entry of activitiesList and
     * closes this screen.
     */
    private static final int SET_DATA_CODE = 111;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled replies from the camera, gallery, cropper or chooser are ignored, leaving path
        // and the preview as they were.
        if (resultCode == Activity.RESULT_OK) {
            Bitmap imgBitmap;
            switch (requestCode) {
                case BUTTON1_CAMERA: {
                    // The camera already wrote to the output URI, so the cropper opens mFileTemp
                    // directly.
                    startCropImage(CROP_FROM_CAMERA1);
                }
                break;
                case SET_DATA_CODE: {
                    setResult(RESULT_OK);
                    GlobalData.activitiesList.removeLast();
                    finish();
                }
                break;
                case CROP_FROM_CAMERA1: {
                    if (data != null) {
                        // The cropped file's path becomes the upload path and is decoded for the
                        // preview.
                        img1Path = data.getStringExtra("image-path");
                        if (img1Path != null) {
                            imgBitmap = BitmapFactory.decodeFile(img1Path);
                            path = img1Path;
                            imgPreview.setImageBitmap(imgBitmap);
                        }
                    }
                }
                break;
                case BUTTON1_GALARY: {
                    if (resultCode == Activity.RESULT_OK) {
                        if (data.getData() != null) {
                            InputStream inputStream = null;
                            FileOutputStream fileOutputStream = null;
                            try {
                                // The picked content is copied into mFileTemp so the cropper can
                                // open it as a file path.
                                inputStream = getContentResolver().openInputStream(data.getData());
                                fileOutputStream = new FileOutputStream(mFileTemp);
                                copyStream(inputStream, fileOutputStream);
                                fileOutputStream.close();
                                inputStream.close();
                                if (mFileTemp != null) {
                                    switch (requestCode) {
                                        case BUTTON1_GALARY:
                                            startCropImage(CROP_FROM_CAMERA1);
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure while opening or copying shows a toast and starts no
                                // crop, so path keeps its previous value.
                                Toast.makeText(MyFileUploaderActivity.this, "Internal error",
                                        Toast.LENGTH_LONG).show();
                                Log.e(e.getClass().getName(), e.getMessage(), e);
                            } finally {
                                try {
                                    // Closes again whatever is still open, covering the case where
                                    // an exception skipped the closes above.
                                    if (inputStream != null) inputStream.close();
                                    if (fileOutputStream != null) fileOutputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;
                case REQUEST_CODE:
                    // If the file selection was successful
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            // Get the URI of the selected file
                            final Uri uri = data.getData();
                            CommonUtil.printMessage("Uri = " + uri.toString());
                            try {
                                // Get the file path from the URI
                                path = FileUtils.getPath(this, uri);
                                imgPreview.setImageResource(R.drawable.attachment);
                                imgPreview.setVisibility(View.VISIBLE);


                                System.out.println("File Path:" + path);
                            } catch (Exception e) {
                                CommonUtil.printError(e);
                            }
                        }
                    }
                    break;
            }
        }
    }


    /**
     * Uploads in the background while the inherited pd progress dialog is shown; onPreExecute
     * creates it and onPostExecute dismisses it.
     */
    private class UploadFileToServer extends MyAsyncTask<String, Integer, String> {

        public UploadFileToServer(View v) {
            super(v);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(MyFileUploaderActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }

        @Override
        protected String doInBackground(String... params) {

            return uploadFile(params);
        }

        @SuppressWarnings("deprecation")
        private String uploadFile(String... param) {
            String responseString = null;
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost("http://uploads.example:3000/webapi/AddFileInStorage");
            try {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // Percent of the body sent so far, e.g. 512000 of 1024000 bytes
                                // gives 50.
                                publishProgress((int) ((num / (float) totalSize) * 100));
                            }
                        });

                File sourceFile = new File(path);
                // Adding file data to http body
                entity.addPart("consumer_user_id", new StringBody(param[0]));
                entity.addPart("category_id", new StringBody(param[1]));
                entity.addPart("storage_type_id", new StringBody(param[2]));
                entity.addPart("sub_type_id", new StringBody(param[3]));
                entity.addPart("user_type", new StringBody(param[4]));
                entity.addPart("tags", new StringBody(param[5]));
                entity.addPart("title", new StringBody(param[6]));
                entity.addPart("desc", new StringBody(param[7]));
                entity.addPart("patient_name", new StringBody(param[8]));
                entity.addPart("date", new StringBody(param[9]));
                entity.addPart("fileuploader", new FileBody(sourceFile));
                // Must be computed before execute so the progress callback has a denominator.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);
                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == 200) {
                    // Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = "Error occurred! Http Status Code: " + statusCode;
                }
            } catch (ClientProtocolException e) {
                responseString = e.toString();
            } catch (IOException e) {
                responseString = e.toString();
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.e("", "Response from server: " + result);
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            // The same call receives both success bodies and error strings such as "Error
            // occurred! Http Status Code: 500"; the activity finishes only when it returns true.
            if (JSONParser.parseResult(MyFileUploaderActivity.this, result))
                finish();
            super.onPostExecute(result);
        }

    }
}
