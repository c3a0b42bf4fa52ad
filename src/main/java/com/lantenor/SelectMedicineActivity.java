/*
 * Shows a prescription photo read from the path passed in the launching intent, lets the user
 * place arrow markers on it when editing is enabled, and on Continue saves the result as a new
 * JPEG and appends a BeanPrescription to the shared GlobalData list. onCreate must read the extras
 * before initActivity, which decodes the file and binds the views, and imageEditable then picks
 * the starting mode. In edit mode the touch listener on flView adds markers and OK flattens them
 * into saveBm; otherwise Continue is available at once. The optional upload checkbox opens a
 * details dialog whose fields go onto the same bean that Continue later fills and adds.
 */
package com.lantenor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.FileHandler;
import com.jalribex.lib_project.Validator;
import com.lantenor.beans.BeanPrescription;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class SelectMedicineActivity extends AppCompatActivity {
    private Button btOk, btContinue, btClear, btUndo;
    private LinearLayout llLayout;
    private EditText etDetails;
    /**
     * Number of markers now in flView; a new marker is inserted at this index and Undo removes the
     * one just below it, so it must drop back to 0 whenever flView is emptied by Clear.
     */
    int viewIndex;
    /**
     * Marker that later move events reposition; set to each newly added marker on touch down.
     */
    ImageView iv;
    private FrameLayout flView, flViewMain;
    private ImageView imgPreview;

    boolean isUploadImage, isEditable;
    EditText etTitle, etPatient, etDescription, etTags;
    CheckBox cbUpload;
    Bundle bundle;
    String filePath;
    /**
     * Bitmap that Continue writes to disk: the decoded photo at first, then the flattened snapshot
     * after OK. It stays null when the file can't be decoded, which makes Continue show an error
     * instead of saving.
     */
    Bitmap saveBm = null;

    /**
     * Created lazily by either the details dialog or Continue, so details entered in the dialog
     * carry into the bean that Continue adds.
     */
    BeanPrescription bean;
    private static final int DIALOG_FILE_DETAILS = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_medicine);
        GlobalData.activitiesList.add(this);
        try {
            // getExtras returns null when the intent carries none; the resulting exception is
            // caught and the fields keep their defaults of no path, not editable and no upload.
            bundle = getIntent().getExtras();
            isUploadImage = bundle.getBoolean("BUNDLE_UPLOAD_IMAGE");
            filePath = bundle.getString("BUNDLE_FILEPATH");
            isEditable = bundle.getBoolean("BUNDLE_EDIT_IMAGE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewIndex = 0;
        // initActivity needs filePath and the flags read above, and imageEditable needs the views
        // initActivity binds, so this order matters.
        initActivity();
        imageEditable();
    }

    /**
     * Non-editable mode shows Continue and the details box at once; editable mode shows the marker
     * toolbar and OK, and Continue appears only after OK flattens the markers.
     */
    private void imageEditable() {
        if (!isEditable) {
            flView.removeAllViews();
            btContinue.setVisibility(View.VISIBLE);
            llLayout.setVisibility(View.GONE);
            etDetails.setVisibility(View.VISIBLE);
        } else {
            flView.removeAllViews();
            btContinue.setVisibility(View.GONE);
            llLayout.setVisibility(View.VISIBLE);
            btOk.setVisibility(View.VISIBLE);
            etDetails.setVisibility(View.GONE);
        }
    }

    private void initActivity() {
        imgPreview = (ImageView) findViewById(R.id.imgPreview);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A full-size photo (e.g. one kept in My Storage) is read shrunk to about 2048 pixels a
        // side, as the crop screen keeps camera and gallery images.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        options.inJustDecodeBounds = false;
        // Rounds up the ratio of the longer side to 2048: a 4000x3000 photo gives 3999/2048 + 1 =
        // 2, a 2048-pixel one gives 1 and a 4097-pixel one gives 3. If the bounds pass fails, both
        // sides are -1 and the result is still 1.
        options.inSampleSize = (Math.max(options.outWidth, options.outHeight) - 1) / 2048 + 1;
        saveBm = BitmapFactory.decodeFile(filePath, options);
        imgPreview.setImageBitmap(saveBm);
        cbUpload = (CheckBox) findViewById(R.id.cbUpload);
        // Only checking opens the dialog; the dialog's Cancel unchecks the box, which arrives here
        // with false and does nothing.
        cbUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    showDialog(DIALOG_FILE_DETAILS);
                }
            }
        });
        // Upload is offered only when the caller asked for it and the stored subscription flag is
        // "1"; the default "0" hides it.
        String isSubsrb = CommonUtil.getSharePreferenceString(this, "SHARE_IS_SUBSCRIBED", "0");
        if (isUploadImage && isSubsrb.equalsIgnoreCase("1")) {
            cbUpload.setVisibility(View.VISIBLE);
        } else {
            cbUpload.setVisibility(View.GONE);
        }

        llLayout = (LinearLayout) findViewById(R.id.llLayout);
        btOk = (Button) findViewById(R.id.btOk);


        btUndo = (Button) findViewById(R.id.btUndo);
        btUndo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the most recently added marker: with viewIndex 3 it removes child 2 and
                // leaves 2. Nothing happens at 0.
                if (viewIndex != 0)
                    flView.removeViewAt(--viewIndex);
            }
        });

        etDetails = (EditText) findViewById(R.id.etDetails);
        // The stored category id also steers Continue: "1" opens the prescription list, while any
        // other value returns to the caller.
        if (CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0").equalsIgnoreCase("2"))
            etDetails.setHint(getString(R.string.text_add_more_info));
        etDetails.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    GlobalData.hideSoftKeyboard(SelectMedicineActivity.this);
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flatten the image together with the placed markers into one bitmap
                flViewMain.setDrawingCacheEnabled(true);
                flViewMain.buildDrawingCache(true);
                saveBm = Bitmap.createBitmap(flViewMain.getDrawingCache());
                flViewMain.setDrawingCacheEnabled(false);
                imgPreview.setImageBitmap(saveBm);
                // Detaching the touch listeners ends marker placement, and the overlay is then
                // cleared because the markers now live in saveBm.
                flView.setOnTouchListener(null);
                if (iv != null)
                    iv.setOnTouchListener(null);
                flView.removeAllViews();
                btContinue.setVisibility(View.VISIBLE);
                llLayout.setVisibility(View.GONE);
                etDetails.setVisibility(View.VISIBLE);
                etDetails.setFocusable(true);
            }
        });

        btContinue = (Button) findViewById(R.id.btContinue);
        btContinue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String details = etDetails.getText().toString();
                if (saveBm != null) {
                    // The saved copy is named by the current time in milliseconds, and the
                    // original photo path is kept beside it on the bean.
                    String filename = FileHandler.writeBitmapToFile(".lantenor", System.currentTimeMillis() + ".jpg", saveBm);
                    if (GlobalData.listPrescription == null)
                        GlobalData.listPrescription = new LinkedList<>();
                    if (bean == null)
                        bean = new BeanPrescription();
                    bean.setDetails(details);
                    bean.setImagePath(filename);
                    bean.setOriginalImgPath(filePath);
                    bean.setIsLocal(true);
                    bean.setUpload(cbUpload.isChecked());
                    // The list is created on first use; each press appends the bean.
                    GlobalData.listPrescription.add(bean);
                    if (CommonUtil.getSharePreferenceString(SelectMedicineActivity.this, "SHARE_CATEGORY_ID", "0").equalsIgnoreCase("1")) {
                        startActivity(new Intent(SelectMedicineActivity.this, PrescriptionListActivity.class));
                    } else {
                        Toast.makeText(SelectMedicineActivity.this, "Prescription is added", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        // Drops this activity's entry, matching the add in onCreate; back press
                        // does the same.
                        GlobalData.activitiesList.removeLast();
                        finish();
                    }
                } else {
                    Snackbar.make(v, R.string.error_problem_in_saving_file, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        btClear = (Button) findViewById(R.id.btClear);
        btClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resetting the counter keeps Undo's index in step with the now empty overlay.
                viewIndex = 0;
                flView.removeAllViews();
            }
        });

        flView = (FrameLayout) findViewById(R.id.flView);
        flViewMain = (FrameLayout) findViewById(R.id.flViewMain);
        if (isEditable)
            flView.setOnTouchListener(touch);
        else
            flView.setOnTouchListener(null);
    }

    @Override
    public void onBackPressed() {
        // Reports a cancel to the caller and drops the entry onCreate added, taking this activity
        // to be the last one in the list.
        setResult(RESULT_CANCELED);
        GlobalData.activitiesList.removeLast();
        super.onBackPressed();
    }

    View.OnTouchListener click = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                iv = (ImageView) v;
                flView.setOnTouchListener(touch);
            }
            return true;
        }
    };

    // Adds an arrow marker on touch down and moves it with the finger until release
    View.OnTouchListener touch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch down creates a new arrow marker, makes it the current one and inserts it
            // at viewIndex, so later moves in the same gesture drag it.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ImageView iv = new ImageView(SelectMedicineActivity.this);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setImageResource(R.drawable.arrow_right);
                SelectMedicineActivity.this.iv = iv;
                flView.addView(iv, viewIndex++);
            }
            // Every event except release, including the down that created the marker, repositions
            // it. The left margin is the touch x plus 40 px and the top margin is the touch y, so
            // a touch at (100, 250) places it at (140, 250).
            if (event.getAction() != MotionEvent.ACTION_UP) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(Math.round(event.getX() + 40), Math.round(event.getY()), 0, 0);
                iv.setLayoutParams(params);
            }
            // Returning true keeps the rest of the gesture coming to this listener.
            return true;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialogDetails = null;

        switch (id) {
            case DIALOG_FILE_DETAILS:
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogview = inflater.inflate(R.layout.dialog_file_details, null);
                AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(this);
                dialogbuilder.setTitle("Image Details");
                dialogbuilder.setView(dialogview);
                dialogDetails = dialogbuilder.create();
                break;
        }
        return dialogDetails;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        switch (id) {
            case DIALOG_FILE_DETAILS:
                final AlertDialog alertDialog = (AlertDialog) dialog;

                Button btSubmit = (Button) alertDialog.findViewById(R.id.btSubmit);
                Button btCancel = (Button) alertDialog.findViewById(R.id.btCancel);
                etTitle = (EditText) alertDialog.findViewById(R.id.etTitle);
                etPatient = (EditText) alertDialog.findViewById(R.id.etPatient);
                etDescription = (EditText) alertDialog.findViewById(R.id.etDescription);
                etTags = (EditText) alertDialog.findViewById(R.id.etTags);
                btSubmit.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String strTitle = etTitle.getText().toString();
                        String strPatient = etPatient.getText().toString();
                        String strDesc = etDescription.getText().toString();
                        String strTags = etTags.getText().toString();
                        // Title and patient are required: any check result other than 1 keeps the
                        // dialog open with a prompt. Description and tags may be empty.
                        if (Validator.checkForText(strTitle) != 1) {
                            Snackbar.make(etTitle, "Please enter title", Snackbar.LENGTH_SHORT).show();
                        } else if (Validator.checkForText(strPatient) != 1) {
                            Snackbar.make(etPatient, "Please enter patient's name", Snackbar.LENGTH_SHORT).show();
                        } else {
                            if (bean == null)
                                bean = new BeanPrescription();
                            bean.setTitle(strTitle);
                            bean.setDescription(strDesc);
                            bean.setTags(strTags);
                            bean.setPatient(strPatient);
                            // dismiss does not fire the cancel listener below, so a successful
                            // submit leaves the box checked and the bean is marked for upload at
                            // Continue.
                            alertDialog.dismiss();
                        }
                    }
                });

                btCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        // Unchecking after closing records that no details were given, so Continue
                        // stores upload as false.
                        cbUpload.setChecked(false);
                    }
                });
                // Back or a tap outside leaves the details unsaved, as Cancel does.
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface d) {
                        cbUpload.setChecked(false);
                    }
                });
                break;
        }
    }
}
