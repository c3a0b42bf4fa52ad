package com.lantenor.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes and scales bitmaps to a requested size: FIT keeps the whole picture inside the size,
 * CROP fills the size and cuts the overflow from the centre.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        CROP, FIT
    }

    /** Decodes the data subsampled to about the requested size; null when it is no image. */
    public static Bitmap decodeByteArray(byte[] data, int dstWidth, int dstHeight, ScalingLogic logic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, logic);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** A new bitmap of the given size (FIT: shrunk to the picture's aspect ratio) drawn from the source. */
    public static Bitmap createScaledBitmap(Bitmap unscaled, int dstWidth, int dstHeight, ScalingLogic logic) {
        Rect src = calculateSrcRect(unscaled.getWidth(), unscaled.getHeight(), dstWidth, dstHeight, logic);
        Rect dst = calculateDstRect(unscaled.getWidth(), unscaled.getHeight(), dstWidth, dstHeight, logic);
        Bitmap scaled = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(scaled);
        canvas.drawBitmap(unscaled, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    private static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
        float srcAspect = (float) srcWidth / srcHeight;
        float dstAspect = (float) dstWidth / dstHeight;
        boolean byWidth = (logic == ScalingLogic.FIT) == (srcAspect > dstAspect);
        int sample = byWidth ? srcWidth / dstWidth : srcHeight / dstHeight;
        return Math.max(1, sample);
    }

    private static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
        if (logic == ScalingLogic.CROP) {
            float srcAspect = (float) srcWidth / srcHeight;
            float dstAspect = (float) dstWidth / dstHeight;
            if (srcAspect > dstAspect) {
                int w = Math.round(srcHeight * dstAspect);
                int left = (srcWidth - w) / 2;
                return new Rect(left, 0, left + w, srcHeight);
            }
            int h = Math.round(srcWidth / dstAspect);
            int top = (srcHeight - h) / 2;
            return new Rect(0, top, srcWidth, top + h);
        }
        return new Rect(0, 0, srcWidth, srcHeight);
    }

    private static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic logic) {
        if (logic == ScalingLogic.FIT) {
            float srcAspect = (float) srcWidth / srcHeight;
            float dstAspect = (float) dstWidth / dstHeight;
            if (srcAspect > dstAspect) {
                return new Rect(0, 0, dstWidth, Math.max(1, Math.round(dstWidth / srcAspect)));
            }
            return new Rect(0, 0, Math.max(1, Math.round(dstHeight * srcAspect)), dstHeight);
        }
        return new Rect(0, 0, dstWidth, dstHeight);
    }
}
