package com.lantenor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.lantenor.utils.InternalStorageContentProvider;

import org.robolectric.Robolectric;

import java.io.File;

/** The phone's media scanner, which a camera intent's file Uri passes through (the host has none): the file keeps its Uri. */
public class MediaScan extends InternalStorageContentProvider {
    static void install() {
        Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }
}
