/*
 * Lets the user get a prescription image from the camera, the gallery picker or a separate storage
 * screen, preview it, and pass its path on to SelectMedicineActivity. Camera and gallery both
 * first create a timestamped jpg path in mFileTemp and start an outside app. onActivityResult then
 * copies gallery content into that file, sends camera and gallery files through CropImage, and
 * decodes the cropped or storage file into the preview, storing its path in img1Path.
 * isUploadImage is true for camera or gallery images and false for storage picks, and it travels
 * in the bundle to the next screen. The activity adds itself to GlobalData.activitiesList on
 * creation and removes the last entry when it leaves through back or after a successful result
 * from the next screen.
 */
package com.lantenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.image_process.CropImage;
import com.lantenor.utils.GlobalData;
import com.lantenor.utils.InternalStorageContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Screen to select prescription image from camera, gallery and phone storage.
 *
 */
public class SelectImageActivity extends AppCompatActivity {
    static final int FRAGMENT_GROUPID = 123;
    private static final int BUTTON1_CAMERA = 1;
    private static final int BUTTON1_GALARY = 5;
    private static final int CROP_FROM_CAMERA1 = 9;
    private static final int FROM_STORAGE = 191;
    private static final int SET_DATA_CODE = 111;
    /**
     * Request codes kept in static fields; each is set to its constant just before launch, so
     * onActivityResult matches them by the constant values.
     */
    private static int PICK_IMAGE;
    private static int PICK_CAMERA_IMAGE;
    public final static int REQUEST_CODE_CROP_IMAGE = 3;
    /**
     * Order must match the positions in showDialog's switch: 0 starts the camera, while 1 and 2
     * both open the gallery picker.
     */
    String[] actionList = {"Camera", "Gallery", "My Storage"};
    Uri imageUri;
    private Button btAll, btSelect, btGallery, btStorage;
    private LinearLayout llLayout1, llLayout2;
    private Button ibCamera;
    private ImageButton btOldPres;
    private ImageView imgPreview;
    /**
     * The jpg the camera writes to or the gallery copy lands in; the crop screen reads this path,
     * so it must be set before any crop starts.
     */
    private File mFileTemp;
    /**
     * Path of the image now in the preview; both select buttons do nothing while it is null or
     * empty.
     */
    private String img1Path;

    /**
     * Sent as BUNDLE_UPLOAD_IMAGE; true after camera or gallery results, false after a storage
     * pick.
     */
    boolean isUploadImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_image);
        // Paired with removeLast in onBackPressed and in the SET_DATA_CODE result, which assumes
        // this activity is still the last entry.
        GlobalData.activitiesList.add(SelectImageActivity.this);

        initActivity();
        // Must run after initActivity, because setVisibleButtons uses views found there; it hides
        // the action buttons until an image is chosen.
        setVisibleButtons(View.GONE);
        // The camera or gallery app may outlive this screen; the file it fills is kept across.
        if (savedInstanceState != null) {
            mFileTemp = (File) savedInstanceState.getSerializable("BUNDLE_TEMP_FILE");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("BUNDLE_TEMP_FILE", mFileTemp);
    }

    /**
     * Shows actionList in a themed list dialog and cancels the dialog once any row is tapped,
     * after the chosen action has started.
     */
    private void showDialog() {

        final Dialog dialog = new Dialog(SelectImageActivity.this,
                R.style.Theme_Dialog);

        dialog.setContentView(R.layout.custom_list);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        ListView lv = (ListView) dialog.findViewById(R.id.lv);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                SelectImageActivity.this,
                android.R.layout.simple_list_item_1, actionList);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                switch (position) {
                    case 0:
                        captureImage();
                        break;

                    case 1:
                        getImageFromGallery();
                        break;

                    case 2:
                        getImageFromGallery();
                        break;
                }

                dialog.cancel();
            }
        });
        tvTitle.setText(getString(R.string.button_upload_prescription));

        dialog.show();
    }

    private void initActivity() {

        imageUri = null;

        ibCamera = (Button) findViewById(R.id.ibCamera);
        ibCamera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                captureImage();
            }
        });

        btGallery = (Button) findViewById(R.id.btGallery);
        btGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                getImageFromGallery();
            }
        });

        btStorage = (Button) findViewById(R.id.btStorage);
        btStorage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SelectImageActivity.this, SelectMyStorageFileActivity.class), FROM_STORAGE);

            }
        });

        // The storage button shows only when the subscribed preference equals "1", ignoring case;
        // a missing value defaults to "0" and hides it.
        if (CommonUtil.getSharePreferenceString(this, "SHARE_IS_SUBSCRIBED", "0").equalsIgnoreCase("1")) {
            btStorage.setVisibility(View.VISIBLE);
        } else {
            btStorage.setVisibility(View.GONE);
        }

        imgPreview = ((ImageView) findViewById(R.id.imgPreview));

        btAll = (Button) findViewById(R.id.btAll);
        // Category "2" switches both button labels and the toasts to test wording; any other
        // value, including the default "0", uses medicine wording.
        String catId = CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0");
        if (catId.equals("2")) {
            btAll.setText(getString(R.string.button_select_all_test));
            Toast.makeText(SelectImageActivity.this, getString(R.string.show_select_test), Toast.LENGTH_LONG).show();
        } else {
            btAll.setText(getString(R.string.button_select_all));
            Toast.makeText(SelectImageActivity.this, getString(R.string.show_select_medicine), Toast.LENGTH_LONG).show();
        }

        btSelect = (Button) findViewById(R.id.btSelect);
        if (catId.equals("2")) {
            btSelect.setText(getString(R.string.button_select_test));
        } else {

            btSelect.setText(getString(R.string.button_select));
        }

        btSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (img1Path != null && img1Path.length() > 0) {

                    if (catId.equals("2")) {
                        Toast.makeText(SelectImageActivity.this, getString(R.string.toast_msg_select_test), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(SelectImageActivity.this, getString(R.string.toast_msg_select_medicine), Toast.LENGTH_LONG).show();
                    }

                    Bundle b = new Bundle();
                    // BUNDLE_EDIT_IMAGE is true for this button and false for btAll; both send the
                    // same path and upload flag and use SET_DATA_CODE.
                    b.putBoolean("BUNDLE_EDIT_IMAGE", true);
                    b.putBoolean("BUNDLE_UPLOAD_IMAGE", isUploadImage);
                    b.putString("BUNDLE_FILEPATH", img1Path);


                    startActivityForResult(new Intent(SelectImageActivity.this,
                            SelectMedicineActivity.class).putExtras(b), SET_DATA_CODE);
                }
            }
        });

        btAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (img1Path != null && img1Path.length() > 0) {
                    Bundle b = new Bundle();
                    b.putBoolean("BUNDLE_EDIT_IMAGE", false);
                    b.putBoolean("BUNDLE_UPLOAD_IMAGE", isUploadImage);
                    b.putString("BUNDLE_FILEPATH", img1Path);

                    startActivityForResult(new Intent(SelectImageActivity.this,
                            SelectMedicineActivity.class).putExtras(b), SET_DATA_CODE);
                }
            }
        });

        llLayout1 = (LinearLayout) findViewById(R.id.llLayout1);
        llLayout2 = (LinearLayout) findViewById(R.id.llLayout2);
    }

    /**
     * method to captuer image from camera
     */
    private void captureImage() {
        String state = Environment.getExternalStorageState();
        // With external storage mounted, images go in a hidden folder on shared storage; otherwise
        // they go in the app's private files directory.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(),
                    ".pipeline/");
        } else
            mFileTemp = new File(getFilesDir(), ".pipeline/");

        if (!mFileTemp.exists()) {
            // mkdir creates only the last folder level, and its result is not checked.
            mFileTemp.mkdir();
        }

        // Names the file img_ followed by the current milliseconds, so each capture gets a new
        // file unless two start in the same millisecond.
        mFileTemp = new File(mFileTemp, "img_" + System.currentTimeMillis()
                + ".jpg");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // The camera app gets a file URI for shared storage, or the provider's fixed
                // content URI when only the private directory is used.
                imageUri = Uri.fromFile(mFileTemp);
            } else
                imageUri = InternalStorageContentProvider.CONTENT_URI;

            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.putExtra("return-data", true);

            // The camera result comes back as BUTTON1_CAMERA, and onActivityResult sends it
            // straight to cropping.
            PICK_CAMERA_IMAGE = BUTTON1_CAMERA;
            startActivityForResult(intent, PICK_CAMERA_IMAGE);
        } catch (ActivityNotFoundException e) {
            Log.d("SellFragment", "cannot take picture", e);
        }
    }

    /**
     * method to get Image from Gallery
     */
    private void getImageFromGallery() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mFileTemp = new File(Environment.getExternalStorageDirectory(),
                    ".pipeline/");
        } else
            mFileTemp = new File(getFilesDir(), ".pipeline/");

        if (!mFileTemp.exists()) {
            mFileTemp.mkdir();
        }

        // Only a path is built here; the file is written later, when onActivityResult copies the
        // picked image into it.
        mFileTemp = new File(mFileTemp, "img_" + System.currentTimeMillis()
                + ".jpg");

        try {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");

            PICK_IMAGE = BUTTON1_GALARY;
            // A chooser wraps the pick intent so the user chooses which app supplies the image;
            // its result returns as BUTTON1_GALARY.
            SelectImageActivity.this.startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), PICK_IMAGE);

        } catch (Exception e) {
            Log.e(e.getClass().getName(), e.getMessage(), e);
        }
    }

    /**
     * method to crop selected image
     *
     */
    private void startCropImage(int requestCode) {

        Intent intent = new Intent(SelectImageActivity.this, CropImage.class);
        // CropImage reads the image from mFileTemp's path. With CROP_FROM_CAMERA1 its result
        // carries the cropped file under "image-path"; aspect 3 by 3 asks for a square crop.
        intent.putExtra("image-path", mFileTemp.getPath());
        intent.putExtra("scale", false);
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 3);

        startActivityForResult(intent, requestCode);
    }

    /**
     * method to copy image
     *
     * @throws IOException
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {
        // Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte stream gives
        // writes of 1024, 1024 and 452 bytes. Neither stream is closed here; the caller closes
        // them.
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result that is not RESULT_OK is ignored, so a cancelled pick or crop leaves the
        // earlier preview and path unchanged.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {

                // The next screen finished successfully, so this one passes RESULT_OK back, drops
                // its entry from the shared list and closes.
                case SET_DATA_CODE:
                    setResult(Activity.RESULT_OK);
                    GlobalData.activitiesList.removeLast();
                    finish();
                    isUploadImage = true;
                    break;

                case CROP_FROM_CAMERA1:

                    if (data != null) {

                        img1Path = data.getStringExtra("image-path");

                        // A crop result with no path leaves the buttons and upload flag unchanged,
                        // because break skips the rest of this case.
                        if (img1Path == null)
                            break;

                        // decodeFile returns null if the file cannot be decoded, and the preview
                        // then shows nothing, but the buttons still appear.
                        Bitmap imgBitmap = BitmapFactory.decodeFile(img1Path);

                        imgPreview.setImageBitmap(imgBitmap);

                        setVisibleButtons(View.VISIBLE);
                    }

                    isUploadImage = true;
                    break;

                case FROM_STORAGE:
                    if (data != null) {
                        // The storage screen returns its chosen file under FILE_PATH. Such a file
                        // is marked as not needing upload, and no crop step runs.
                        img1Path = data.getStringExtra("FILE_PATH");
                        if (img1Path != null) {

                            Bitmap imgBitmap = BitmapFactory.decodeFile(img1Path);

                            imgPreview.setImageBitmap(imgBitmap);

                            setVisibleButtons(View.VISIBLE);

                            isUploadImage = false;
                        }
                    }
                    break;
                case BUTTON1_GALARY:

                    if (resultCode == RESULT_OK && data.getData() != null) {
                        try {
                            // Copies the picked content URI into mFileTemp. The nested finally
                            // blocks close the output stream and then the input, even when the
                            // copy fails.
                            InputStream inputStream = getContentResolver().openInputStream(data.getData());
                            try {
                                FileOutputStream fileOutputStream = new FileOutputStream(
                                        mFileTemp);
                                try {
                                    copyStream(inputStream, fileOutputStream);
                                } finally {
                                    fileOutputStream.close();
                                }
                            } finally {
                                inputStream.close();
                            }

                            // requestCode is always BUTTON1_GALARY in this case, so a successful
                            // copy always leads to cropping.
                            if (mFileTemp != null) {
                                switch (requestCode) {

                                    case BUTTON1_GALARY:
                                        startCropImage(CROP_FROM_CAMERA1);
                                        break;

                                    default:
                                        break;
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while opening or copying shows a toast and skips the
                            // crop; the preview stays as it was.
                            Toast.makeText(SelectImageActivity.this,
                                    "Internal error", Toast.LENGTH_LONG)
                                    .show();
                            Log.e(e.getClass().getName(), e.getMessage(), e);
                        }
                    }

                    // Set whether or not the copy succeeded.
                    isUploadImage = true;
                    break;
                // The camera has already written to imageUri, so the result intent is not read;
                // mFileTemp, restored after recreation, is cropped directly.
                case BUTTON1_CAMERA:

                    isUploadImage = true;

                    switch (requestCode) {

                        case BUTTON1_CAMERA:
                            startCropImage(CROP_FROM_CAMERA1);
                            break;
                    }
            }


    }

    /**
     * to change visibility of button on prescription upload
     *
     * @param visible
     */
    private void setVisibleButtons(int visible) {

        // VISIBLE shows btAll and llLayout2 and hides llLayout1; any other value applies that
        // value to the first two and shows llLayout1.
        btAll.setVisibility(visible);
        llLayout2.setVisibility(visible);

        if (visible == View.VISIBLE) {
            llLayout1.setVisibility(View.GONE);
        } else {
            llLayout1.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onBackPressed() {
        // Reports a cancelled result and removes the entry this activity added to the shared list
        // in onCreate.
        setResult(RESULT_CANCELED);
        GlobalData.activitiesList.removeLast();
        super.onBackPressed();
    }
}
