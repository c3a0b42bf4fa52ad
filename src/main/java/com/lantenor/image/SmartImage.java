/*
 * Contract for objects that produce a Bitmap from a Context.
 */
package com.lantenor.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface SmartImage
{
    public Bitmap getBitmap(Context context);
}
