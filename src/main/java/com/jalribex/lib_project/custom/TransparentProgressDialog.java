/*
 * A ProgressDialog that shows only one drawable, spinning, in place of the usual spinner and
 * message. The constructor builds the image inside a layout, onCreate installs that layout as the
 * content, onStart starts an endless rotation and onStop clears it. Each time the dialog is shown
 * again, a fresh rotation starts.
 */
package com.jalribex.lib_project.custom;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalribex.lib_project.R;

/** A borderless progress dialog: the given drawable, turning. */
public class TransparentProgressDialog extends ProgressDialog {

    /**
     * Both views are built in the constructor, before onCreate hands the layout to setContentView.
     */
    private final ImageView image;
    private final LinearLayout layout;

    public TransparentProgressDialog(Context context, int drawableRes) {
        super(context, R.style.TransparentProgressDialog);
        setTitle(null);
        // By default the dialog can't be dismissed with the back key; callers may enable that
        // after construction.
        setCancelable(false);
        setOnCancelListener(null);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        image = new ImageView(context);
        image.setImageResource(drawableRes);
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Our own content instead of ProgressDialog's spinner and message.
        setContentView(layout);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pivot values are relative to the image, so 0.5/0.5 turns it around its own centre;
        // each full turn takes 1000 ms at constant speed and repeats forever.
        RotateAnimation rotation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(1000);
        image.startAnimation(rotation);
    }

    @Override
    protected void onStop() {
        // Clearing the animation stops the spinning while the dialog is hidden; the next onStart
        // attaches a new one.
        image.clearAnimation();
        super.onStop();
    }
}
