/*
 * Shows a photo read from the file path in the launching intent, lets the user drop arrow markers
 * on it where they touch, and saves the result with typed details as a prescription entry in the
 * global list. The BUNDLE_EDIT_IMAGE extra picks the mode: editable shows the marking controls and
 * OK, otherwise the screen goes straight to details and Continue. OK flattens the photo and
 * markers into saveBm. Continue writes saveBm to a JPEG, adds a BeanPrescription to
 * GlobalData.listPrescription and finishes with RESULT_OK. The activity adds itself to
 * GlobalData.activitiesList on creation and removes the last entry when leaving by Continue or
 * back.
 */
package com.lantenor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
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
import com.lantenor.beans.BeanPrescription;
import com.lantenor.utils.GlobalData;

import java.util.LinkedList;

public class SelectMultiMedicineActivity extends AppCompatActivity 
{
	private LinearLayout llLayout;
	private Button btOk,btUndo;
	private EditText etDetails;
	private ImageView imgPreview;
	private FrameLayout flView,flViewMain;
	private Button btContinue,btClear;
	CheckBox cbUpload;
	/**
	 * Managed dialog id: showDialog builds the dialog once in onCreateDialog, and onPrepareDialog
	 * rebinds its buttons on every showing.
	 */
	private static final int DIALOG_FILE_DETAILS=101;
	
	
	boolean isUploadImage;
	String filePath;
	Bundle b;
	EditText etTitle,etPatient,etDescription,etTags;
	/**
	 * Shared by the details dialog, which fills title, patient, description and tags, and by
	 * Continue, which adds details and image path and then puts it in the list.
	 */
	BeanPrescription bean;
	boolean isEditable;
	
	/**
	 * Holds the decoded photo at first and is replaced by the flattened snapshot after OK;
	 * Continue refuses to save while it is null.
	 */
	Bitmap saveBm=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_medicine);
		GlobalData.activitiesList.add(this);
		
		// If the extras are missing the exception is caught and the fields keep their defaults:
		// false for both flags and a null path.
		try
		{
			b=getIntent().getExtras();
			isUploadImage=b.getBoolean("BUNDLE_UPLOAD_IMAGE");
			filePath=b.getString("BUNDLE_FILEPATH");
			isEditable=b.getBoolean("BUNDLE_EDIT_IMAGE");
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		viewIndex=0;
		Toast.makeText(this,"Please select test or medicine that you want to order",Toast.LENGTH_LONG).show();
		
		// initActivity must run first because imageEditable uses the views it looks up.
		initActivity();
		imageEditable();
	}
	
	private void imageEditable ()
	{
		
		// Both branches clear any markers. Read-only mode shows the details field and Continue,
		// while edit mode hides them and shows the marking bar with OK.
		if(!isEditable)
		{	
			flView.removeAllViews();
			btContinue.setVisibility(View.VISIBLE);
			llLayout.setVisibility(View.GONE);
			etDetails.setVisibility(View.VISIBLE);
		}
		else
		{
			flView.removeAllViews();
			btContinue.setVisibility(View.GONE);
			llLayout.setVisibility(View.VISIBLE);
			btOk.setVisibility(View.VISIBLE);
			etDetails.setVisibility(View.GONE);
		}
	}

	private void initActivity()
	{
		imgPreview=(ImageView)findViewById(R.id.imgPreview);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// a full-size photo is read shrunk to about 2048 pixels a side, as the crop screen keeps it
		options.inJustDecodeBounds=true;
		BitmapFactory.decodeFile(filePath, options);
		options.inJustDecodeBounds=false;
		// Picks the smallest whole sample size that brings the longer side to 2048 or less; for
		// example 4000x3000 gives (3999/2048)+1 = 2, while a 2048-pixel side gives 2047/2048+1 =
		// 1, which means no shrinking.
		options.inSampleSize=(Math.max(options.outWidth, options.outHeight)-1)/2048+1;
		
		saveBm=BitmapFactory.decodeFile(filePath, options);
        imgPreview.setImageBitmap(saveBm);
        
        cbUpload =(CheckBox)findViewById(R.id.cbUpload);
        
        cbUpload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
			{
				// Ticking opens the details dialog; cancelling that dialog unticks the box again,
				// which lands in the else branch and shows its toast.
				if(isChecked)
				{
					showDialog(DIALOG_FILE_DETAILS);
				}
				else
				{
					Toast.makeText(SelectMultiMedicineActivity.this, "False", Toast.LENGTH_LONG).show();
				}
			}
		});
        
        String isSubsrb=CommonUtil.getSharePreferenceString(this, "SHARE_IS_SUBSCRIBED", "0");
        
        // The upload option appears only when the caller asked for it and the stored subscription
        // flag is "1".
        if(isUploadImage && isSubsrb.equalsIgnoreCase("1"))
        	cbUpload.setVisibility(View.VISIBLE);
        else
        	cbUpload.setVisibility(View.GONE);
        
        
        llLayout=(LinearLayout)findViewById(R.id.llLayout);

        btOk=(Button)findViewById(R.id.btOk);

        btUndo=(Button)findViewById(R.id.btUndo);

        btUndo.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				if(viewIndex!=0)
				{
					// viewIndex counts the markers, so it is decremented before use to point at
					// the newest one; with 3 markers, index 2 is removed and the count drops to 2.
					flView.removeViewAt(--viewIndex);
				}
			}
		});

        etDetails=(EditText)findViewById(R.id.etDetails);
        
        // Category "2" swaps the hint text of the details field.
        if(CommonUtil.getSharePreferenceString(this, "SHARE_CATEGORY_ID", "0").equalsIgnoreCase("2"))
        {
        	etDetails.setHint(getString(R.string.text_add_more_info));
        }
        
        etDetails.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(!hasFocus)
				{
					GlobalData.hideSoftKeyboard(SelectMultiMedicineActivity.this);
				}
			}
		});
         
        btOk.setOnClickListener(new View.OnClickListener()
        {
		
			@Override
			public void onClick(View v)
			{
				// The drawing cache captures flViewMain, the photo with its marker overlay, as one
				// bitmap. It is copied with createBitmap before the cache is disabled, because
				// disabling it drops the cached bitmap.
				flViewMain.setDrawingCacheEnabled(true);
				flViewMain.buildDrawingCache(true);
				saveBm= Bitmap.createBitmap(flViewMain.getDrawingCache());
				flViewMain.setDrawingCacheEnabled(false);
				imgPreview.setImageBitmap(saveBm);
				// Touch handlers are detached so no more markers can be placed. The marker views
				// are removed because they are now drawn into saveBm, which the preview shows.
				flView.setOnTouchListener(null);
				if(iv!=null)
					iv.setOnTouchListener(null);
				flView.removeAllViews();
				btContinue.setVisibility(View.VISIBLE);
				llLayout.setVisibility(View.GONE);
				etDetails.setVisibility(View.VISIBLE);
				etDetails.setFocusable(true);
			}
		});

        btContinue=(Button)findViewById(R.id.btContinue);
        btContinue.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				
				String details=etDetails.getText().toString();
				String filename="";
				// With no bitmap, from a failed decode, nothing is saved; a Snackbar reports it
				// and the screen stays open.
				if(saveBm!=null)
				{
					// The file name is the current millisecond time, so each save gets a new name.
					filename=FileHandler.writeBitmapToFile(".lantenor", System.currentTimeMillis()+".jpeg", saveBm);
				}
				else
				{
					Snackbar.make(v, R.string.error_problem_in_saving_file, Snackbar.LENGTH_LONG).show();
					return;
				}
					
				// The shared list is created on first use.
				if(GlobalData.listPrescription==null)
					GlobalData.listPrescription=new LinkedList<BeanPrescription>();
				
				// The bean may already exist from the details dialog; reusing it keeps the title,
				// patient, description and tags entered there.
				if(bean==null)
					bean=new BeanPrescription();
					
				bean.setDetails(details);
				bean.setImagePath(filename);
				bean.setIsLocal(true);
				bean.setUpload(cbUpload.isChecked());
				
				GlobalData.listPrescription.add(bean);
				
				CommonUtil.getSharePreferenceString(SelectMultiMedicineActivity.this, "SHARE_CATEGORY_ID", "0");
				
				Toast.makeText(SelectMultiMedicineActivity.this, "Prescription is added", Toast.LENGTH_SHORT).show();
				// Sets the result, pops this activity from the global list, then finishes, the
				// same order as onBackPressed but with RESULT_OK.
				setResult(Activity.RESULT_OK);
		   		GlobalData.activitiesList.removeLast();
		   		finish();
			}
		});

        btClear=(Button)findViewById(R.id.btClear);
        btClear.setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				// The counter is reset with the views so later inserts and undos start at index 0.
				viewIndex=0;
				flView.removeAllViews();
			}
		});

        flView=(FrameLayout)findViewById(R.id.flView);
        flViewMain=(FrameLayout)findViewById(R.id.flViewMain);
        // Marking is possible only in edit mode; otherwise flView ignores touches.
        if(isEditable)
        	flView.setOnTouchListener(touch);
        else
        	flView.setOnTouchListener(null);
        
	}
	
	ImageView iv;
	/**
	 * On a press, makes the touched marker the current one and reattaches the placing listener to
	 * flView.
	 */
	View.OnTouchListener click=new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				iv=(ImageView)v;
				flView.setOnTouchListener(touch);
			}
			return true;
		}
	};
	
	/**
	 * Places markers. A press creates a new arrow and inserts it at viewIndex, and every event
	 * except release moves the current arrow by its top and left margins. For example, a touch at
	 * (100.4, 250.6) gives margins 140 and 251, since the arrow sits 40 px right of the finger.
	 * The release keeps the last position.
	 */
	View.OnTouchListener touch=new View.OnTouchListener() 
	{
		
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
				ImageView iv=new ImageView(SelectMultiMedicineActivity.this);
				iv.setScaleType(ImageView.ScaleType.CENTER);
				iv.setImageResource(R.drawable.arrow_right);
				// Recorded in the field so OK can detach any touch listener from the last marker.
				SelectMultiMedicineActivity.this.iv=iv;
				flView.addView(iv,viewIndex++);
			}
			if(event.getAction()!=MotionEvent.ACTION_UP)
			{
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.setMargins(Math.round(event.getX()+40), Math.round(event.getY()), 0,0);
				iv.setLayoutParams(lp);
				
			}
			
			return true;
		}
	};
	
	
	
	/**
	 * Number of markers in flView, which is also the next insert index; undo and clear depend on
	 * it matching the child count.
	 */
	int viewIndex=0;
	
	@Override
	public void onBackPressed() 
	{
		// Cancel result, then pop this activity from the global list before the default back
		// handling finishes it.
		setResult(Activity.RESULT_CANCELED);
		GlobalData.activitiesList.removeLast();
		super.onBackPressed();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		
		// Any id other than DIALOG_FILE_DETAILS gets a null dialog.
		Dialog dialog=null;
		switch(id)
		{
			case DIALOG_FILE_DETAILS:
				
				View dialogview=LayoutInflater.from(this).inflate(R.layout.dialog_file_details, null);
				AlertDialog.Builder dialogbuilder=new AlertDialog.Builder(this);
				dialogbuilder.setTitle("Image Details");
				dialogbuilder.setView(dialogview);
				dialog=dialogbuilder.create();
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) 
	{
		
		switch(id)
		{
			case DIALOG_FILE_DETAILS:
				
				final AlertDialog alertDialog=(AlertDialog)dialog;
				Button btSubmit=(Button)alertDialog.findViewById(R.id.btSubmit);
				Button btCancel=(Button)alertDialog.findViewById(R.id.btCancel);
				
				// The fields are looked up again on each showing because the dialog's views are
				// only reachable once it exists.
				etTitle=(EditText)alertDialog.findViewById(R.id.etTitle);
				etPatient=(EditText)alertDialog.findViewById(R.id.etPatient);
				etDescription=(EditText)alertDialog.findViewById(R.id.etDescription);
				etTags=(EditText)alertDialog.findViewById(R.id.etTags);
						
				btSubmit.setOnClickListener(new View.OnClickListener() 
				{
					
					@Override
					public void onClick(View v) 
					{
						String strTitle=etTitle.getText().toString();
						String strPatient=etPatient.getText().toString();
						String strDesc=etDescription.getText().toString();
						String strTags=etTags.getText().toString();
						
						// Submit only fills the bean; the bean reaches the list only when Continue
						// is pressed.
						if(bean==null)
							bean=new BeanPrescription();
						
						bean.setTitle(strTitle);
						bean.setDescription(strDesc);
						bean.setTags(strTags);
						bean.setPatient(strPatient);
						
						alertDialog.dismiss();
					}
			});
			
			btCancel.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					// Cancel and a back-press dismissal both untick the box, so a ticked box means
					// details were submitted.
					alertDialog.dismiss();
					cbUpload.setChecked(false);
				}
			});
			alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				
				@Override
				public void onCancel(DialogInterface d)
				{
					cbUpload.setChecked(false);
				}
			});
				break;
		}
	}
}
