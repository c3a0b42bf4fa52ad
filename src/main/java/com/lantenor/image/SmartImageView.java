package com.lantenor.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView that loads its picture from a URL off the main thread. A recycled list row only
 * shows the picture it asked for last: a later setImageUrl, setImageResource or setImageBitmap
 * makes an earlier load's result be dropped.
 */
public class SmartImageView extends ImageView {

    private static final ExecutorService LOADER = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String currentUrl;

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(final String url, int width, int height, ScalingUtilities.ScalingLogic logic) {
        currentUrl = url;
        if (url == null || url.length() == 0) {
            return;
        }
        final SmartImage image = new WebImage(url, width, height, logic);
        final Context context = getContext().getApplicationContext();
        LOADER.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = image.getBitmap(context);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null && url.equals(currentUrl)) {
                            SmartImageView.super.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void setImageResource(int resId) {
        currentUrl = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        currentUrl = null;
        super.setImageBitmap(bm);
    }
}
