/*
 * Shows a single notification: onCreate reads the image URL, title and description from the
 * launching intent's extras, then initActivity binds them to an image view and two text views.
 */
package com.lantenor;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.lantenor.image.ScalingUtilities;
import com.lantenor.image.SmartImageView;
import com.lantenor.utils.GlobalData;

public class NotificationActivity extends AppCompatActivity {
	Toolbar toolbar;
	SmartImageView ivImage;
	String title, description;
	TextView tvTitle, tvDesc;
	String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification);
		toolbar = GlobalData.initToolBar(this, "Notification", true);
		Bundle b = getIntent().getExtras();
		url = b.getString("BUNDLE_IMAGE_URL");
		title = b.getString("BUNDLE_NOTIF_TITLE");
		description = b.getString("BUNDLE_NOTIF_DESC");
		initActivity();
	}

	private void initActivity() {
		ivImage = (SmartImageView) findViewById(R.id.ivImage);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvDesc = (TextView) findViewById(R.id.tvDesc);

		// The image is requested at 256 by 256 with FIT scaling; title and description go in as
		// passed, so a missing extra leaves that view blank.
		ivImage.setImageUrl(url, 256, 256, ScalingUtilities.ScalingLogic.FIT);
		tvTitle.setText(title);
		tvDesc.setText(description);
	}
}
