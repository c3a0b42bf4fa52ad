package com.jalribex.lib_project.anim;

import android.app.Activity;

import com.jalribex.lib_project.R;

/** Activity transitions of the library. */
public class AnimationClass {

    /** Slide transition for going back: the screen leaves to the right, the previous one enters from the left. */
    public static void setActivityTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
    }
}
