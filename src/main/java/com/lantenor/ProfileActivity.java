/*
 * Lets the signed-in user view and edit their profile and change their profile picture. On start
 * it posts the stored user id to the profile service and fills the form from the first record in
 * the reply. The update button turns the form into one JSON body and posts it, closing the screen
 * when the reply's status is "ok". The picture flow runs through onActivityResult: camera or
 * gallery output lands in the shared file mFileTemp, goes to the crop activity, and the cropped
 * file is shown and uploaded in the background.
 */
package com.lantenor;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.Validator;
import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.custom.MyAsyncTask;
import com.jalribex.lib_project.custom.TransparentProgressDialog;
import com.jalribex.lib_project.image_process.CropImage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lantenor.beans.BeanProfileDetails;
import com.lantenor.beans.BeanRequestStatus;
import com.lantenor.custome.CircularSmartImageView;
import com.lantenor.image.ScalingUtilities;
import com.lantenor.utils.GlobalData;
import com.lantenor.utils.InternalStorageContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    Toolbar toolbar;
    private CircularSmartImageView imgPreview;
    private RadioButton rbMale, rbFemale, rbDefault;
    private EditText etFirstName, etLastName, etEmail;
    private RadioGroup rgGender;
    private Button btUpdate;
    boolean imageChanged = false;
    private Uri imageUri;
    /**
     * Set from BUTTON1_CAMERA or BUTTON1_GALARY just before each launch, so they hold 1 or 5 when
     * used.
     */
    private static int PICK_IMAGE, PICK_CAMERA_IMAGE;

    public static final int REQUEST_CODE_CROP_IMAGE = 3;
    private String img1Path;
    /**
     * Working image file shared by the camera, the gallery copy and the crop step; it is kept in
     * the saved-instance bundle so a result that arrives after the activity is recreated still
     * finds it.
     */
    private File mFileTemp;
    private TextView tvMobile;
    /**
     * User id read from preferences, defaulting to "0" when none is stored; sent with the profile
     * fetch, the update and the picture upload.
     */
    String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        GlobalData.activitiesList.add(this);
        toolbar = GlobalData.initToolBar(ProfileActivity.this, "Profile", true);
        initActivity();
        // Restored after initActivity, so the views exist first; the key must match the one
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mFileTemp = (File) savedInstanceState.getSerializable("BUNDLE_TEMP_FILE");
        }
        userId = CommonUtil.getSharePreferenceString(this, "SHARE_USER_ID", "0");
        if (CommonUtil.isNetworkAvailable(this)) {
            // The array gives the field name followed by its value.
            new GetMyProfile().executeContent(new String[]{"id_user", userId});
        } else {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("BUNDLE_TEMP_FILE", mFileTemp);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // These titles must match the ones added in onCreateContextMenu, since both items share
        // the same group and item id and only the title tells them apart.
        if (item.getTitle() == "Camera") {
            captureImage();
        } else if (item.getTitle() == "Gallery") {
            getImageFromGallery();
        }
        // Always reports the selection as handled, even when neither title matched.
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Please Select");
        // Both entries use group 123 and the id of the tapped view.
        menu.add(FRAGMENT_GROUPID, v.getId(), 0, "Camera");
        menu.add(FRAGMENT_GROUPID, v.getId(), 0, "Gallery");
    }

    static final int FRAGMENT_GROUPID = 123;

    private void initActivity() {
        imageUri = null;
        imgPreview = (CircularSmartImageView) findViewById(R.id.imgPreview);
        // A plain tap opens the context menu at once; registerForContextMenu below also enables it
        // on long press.
        imgPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.showContextMenu();
            }
        });
        tvMobile = (TextView) findViewById(R.id.tvMobile);
        registerForContextMenu(imgPreview);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etEmail = (EditText) findViewById(R.id.etEmail);
        rgGender = (RadioGroup) findViewById(R.id.rgGender);
        rbMale = (RadioButton) findViewById(R.id.rbMale);
        rbFemale = (RadioButton) findViewById(R.id.rbFemale);
        rbDefault = (RadioButton) findViewById(R.id.rbDefault);
        // Starting on the neutral option means the update click refuses to send until male or
        // female is picked.
        rbDefault.setChecked(true);
        btUpdate = (Button) findViewById(R.id.btUpdate);
        btUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject obj = new JSONObject();
                String fname = etFirstName.getText().toString();
                String lname = etLastName.getText().toString();
                String email = etEmail.getText().toString();
                // The email is stored locally only when the validator returns 1, and this happens
                // before the gender check and the server reply, so it stays stored even if the
                // update is refused or fails.
                if (Validator.validateEmail(email) == 1) {
                    CommonUtil.setSharePreferenceString(ProfileActivity.this, "SHARE_USER_EMAIL", email);
                }
                String gender;
                // Male maps to "M" and female to "F"; any other checked id stops the click with a
                // toast and sends nothing.
                if (rgGender.getCheckedRadioButtonId() == R.id.rbMale) {
                    gender = "M";
                } else if (rgGender.getCheckedRadioButtonId() == R.id.rbFemale) {
                    gender = "F";
                } else {
                    Toast.makeText(ProfileActivity.this, "Please select gender", Toast.LENGTH_LONG

                    ).show();
                    return;
                }
                try {
                    obj.put("id_user", userId);
                    obj.put("fname", fname);
                    obj.put("lname", lname);
                    obj.put("email", email);
                    obj.put("gender", gender);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (CommonUtil.isNetworkAvailable(ProfileActivity.this)) {
                    // The whole form travels as a single field named "json".
                    new SetMyProfile().executeContent(new String[]{"json", obj.toString()});
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }


    private void captureImage() {

        String state = android.os.Environment.getExternalStorageState();
        // Uses a hidden folder on external storage when it is mounted, otherwise one under the
        // app's private files directory; the folder is created if it does not exist.
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(android.os.Environment.getExternalStorageDirectory(), ".lantenor/");
        } else {
            mFileTemp = new File(getFilesDir(), ".lantenor/");
        }
        if (!mFileTemp.exists()) {
            mFileTemp.mkdir();
        }
        // A timestamped name such as img_ followed by the current milliseconds gives each capture
        // a new file.
        mFileTemp = new File(mFileTemp, "img_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // With external storage the camera gets a file Uri for mFileTemp; otherwise it gets
            // InternalStorageContentProvider.CONTENT_URI instead of a file path.
            if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
                imageUri = Uri.fromFile(mFileTemp);
            } else {
                imageUri = InternalStorageContentProvider.CONTENT_URI;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("return-data", true);
            PICK_CAMERA_IMAGE = BUTTON1_CAMERA;
            startActivityForResult(intent, PICK_CAMERA_IMAGE);
        } catch (ActivityNotFoundException e) {

            // If no app can take the picture, the failure is only logged and the flow ends here.
            Log.d("SellFragment", "cannot take picture", e);
        }
    }

    private void getImageFromGallery() {
        String state = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(android.os.Environment.getExternalStorageDirectory(), ".lantenor/");
        } else {
            mFileTemp = new File(getFilesDir(), ".lantenor/");
        }
        if (!mFileTemp.exists()) {
            mFileTemp.mkdir();
        }
        // Same folder and naming as captureImage; here the file is the target the picked image is
        // copied into in onActivityResult.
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
     * Request codes 1, 5 and 9 are distinct, which lets onActivityResult tell the camera, gallery
     * and crop results apart.
     */
    private static final int BUTTON1_CAMERA = 1;
    private static final int BUTTON1_GALARY = BUTTON1_CAMERA + 4;
    private static final int CROP_FROM_CAMERA1 = BUTTON1_CAMERA + 8;

    /**
     * The crop activity edits the image at mFileTemp's path with a 3 by 3 aspect, which is square,
     * and no scaling; its result returns under the given request code, which in this class is
     * always CROP_FROM_CAMERA1.
     */
    private void startCropImage(int REQUEST_ID) {
        Intent intent = new Intent(ProfileActivity.this, CropImage.class);
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", false);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);
        startActivityForResult(intent, REQUEST_ID);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; a 2500-byte image is written as 1024, 1024
     * and 452 bytes. Neither stream is closed here, so callers close them.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case BUTTON1_GALARY:
                // Needs both an OK result and a content Uri; a cancelled pick does nothing.
                if (resultCode == RESULT_OK && data.getData() != null) {
                    try {
                        // Copy the picked image into the temp file so it can be cropped
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        try {
                            // Overwrites mFileTemp with the picked image, so mFileTemp must
                            // already have been set by getImageFromGallery.
                            FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
                            try {
                                copyStream(inputStream, fileOutputStream);
                            } finally {
                                fileOutputStream.close();
                            }
                        } finally {
                            inputStream.close();
                        }
                        if (mFileTemp != null) {
                            switch (requestCode) {
                                case BUTTON1_GALARY:
                                    startCropImage(CROP_FROM_CAMERA1);
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(this, "Internal error", Toast.LENGTH_LONG).show();
                        Log.e(e.getClass().getName(), e.getMessage(), e);
                    }
                }
                break;
            case BUTTON1_CAMERA:
                // The camera has already written to the EXTRA_OUTPUT location, so the returned
                // intent is not read and cropping starts straight away.
                if (resultCode == RESULT_OK) {
                    startCropImage(CROP_FROM_CAMERA1);
                }
                break;
            case CROP_FROM_CAMERA1:
                // The crop activity reports the cropped file through the "image-path" extra;
                // without it nothing changes.
                if (data != null) {
                    img1Path = data.getStringExtra("image-path");
                    if (img1Path != null) {
                        Bitmap imgBitmap = BitmapFactory.decodeFile(img1Path);
                        imgPreview.setImageBitmap(imgBitmap);
                        imageChanged = true;
                        if (CommonUtil.isNetworkAvailable(ProfileActivity.this)) {
                            // The upload runs off the main thread and nothing reads its outcome,
                            // so the preview updates whether or not the upload succeeds.
                            new MyAsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    GlobalData.uploadFileProfile(img1Path, userId);
                                    return null;
                                }
                            }.executeContent();
                        } else {
                            Snackbar.make(findViewById(android.R.id.content), getString(R.string.text_check_internet), Snackbar.LENGTH_LONG).show();
                        }

                    }
                }
                break;
        }
    }

    /**
     * Set by GetMyProfile; null when the reply could not be parsed.
     */
    BeanProfileDetails beanProfile;

    /**
     * Only the first record of the reply is used, and an absent or empty list leaves the form
     * untouched; the loaded email is also stored in preferences.
     */
    private void setDetails() {
        if (beanProfile != null && beanProfile.getJsonArray() != null && beanProfile.getJsonArray().size() > 0) {
            BeanProfileDetails.JsonArrayEntity obj = beanProfile.getJsonArray().get(0);

            etFirstName.setText(obj.getFname());
            etLastName.setText(obj.getLname());
            etEmail.setText(obj.getEmail());
            CommonUtil.setSharePreferenceString(this, "SHARE_USER_EMAIL", obj.getEmail());
            tvMobile.setText(obj.getMobile());
            // Gender is matched case-insensitively, so "m" and "M" both check the male button.
            if (obj.getGender().equalsIgnoreCase("m")) {
                rbMale.setChecked(true);
            } else if (obj.getGender().equalsIgnoreCase("f")) {
                rbFemale.setChecked(true);
            } else {
                rbDefault.setChecked(false);
            }
            // A value containing "https:" is loaded as a full address; any other non-empty value
            // is appended to the service's base path, and both load at 256 by 256 with FIT
            // scaling.
            if (obj.getImage() != null && obj.getImage().length() > 0) {
                if (obj.getImage().contains("https:")) {
                    imgPreview.setImageUrl(obj.getImage(), 256, 256, ScalingUtilities.ScalingLogic.FIT);
                } else {
                    imgPreview.setImageUrl("http://api.example:1000/Services1/" + obj.getImage(), 256, 256, ScalingUtilities.ScalingLogic.FIT);
                }
            }
        }
    }

    class SetMyProfile extends MyAsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Fallback reply with status "fail", returned when the call throws, so onPostExecute
            // shows its message and keeps the screen open.
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://api.example:1000/Services1/index.php/setConsumerProfile", params);
            } catch (Exception e) {

            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Gson gson = new Gson();
            BeanRequestStatus status = null;
            try {
                status = gson.fromJson(s, BeanRequestStatus.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (status != null) {
                // On success the display name is stored as first name, a space and last name,
                // taken from the fields as they are now.
                if (status.getStatus().equalsIgnoreCase("ok")) {
                    CommonUtil.setSharePreferenceString(ProfileActivity.this, "SHARE_USER_NAME", etFirstName.getText() + " " + etLastName.getText());
                }
            }
            if (status != null && status.getMessage() != null) {
                Toast.makeText(ProfileActivity.this, status.getMessage(), Toast.LENGTH_LONG).show();
            }
            // The dialog is dismissed and cleared before the screen may close.
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            // on failure the screen stays, with the user's edits, for another try
            if (status != null && status.getStatus().equalsIgnoreCase("ok")) {
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(ProfileActivity.this, R.drawable.progress);
            pd.show();
            // The dialog can be cancelled by the user.
            pd.setCancelable(true);
        }
    }

    class GetMyProfile extends MyAsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String data = "{\"message\":\"No response from server, Please try again or try after some time\",\"status\":\"fail\"}";
            try {
                data = WebCommunicator.setHttpPOSTCall("http://api.example:1000/Services1/index.php/getConsumerProfile", params);
            } catch (Exception e) {

            }
            return data;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Gson gson = new Gson();
            try {
                // A reply that is not valid JSON leaves beanProfile null, so setDetails fills
                // nothing and the form stays empty.
                beanProfile = gson.fromJson(s, BeanProfileDetails.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
                beanProfile = null;
            }
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
            setDetails();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new TransparentProgressDialog(ProfileActivity.this, R.drawable.progress);
            pd.show();
            pd.setCancelable(true);
        }
    }
}
