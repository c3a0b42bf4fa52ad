/*
 * Clips the image to a circle each time it draws. Both constructors set CENTER_CROP so the picture
 * covers the whole view before it is clipped.
 */
package com.lantenor.custome;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.lantenor.image.SmartImageView;

/**
 * A SmartImageView drawn as a circle: the picture fills the view and is clipped to the largest
 * centred circle.
 */
public class CircularSmartImageView extends SmartImageView {

    /**
     * Reused across draws and reset each time, so no Path is allocated per frame.
     */
    private final Path clip = new Path();

    public CircularSmartImageView(Context context) {
        super(context);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public CircularSmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        clip.reset();
        // The radius is half the shorter side: a 200x120 view gets a circle of radius 60 centred
        // at (100, 60).
        clip.addCircle(cx, cy, Math.min(cx, cy), Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
