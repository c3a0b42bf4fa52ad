/*
 * Static helpers for the rest of the app: reading and writing the default shared preferences,
 * checking connectivity, getting a device identifier with fallbacks, formatting dates, taking a
 * file name from a URL, logging under one tag, and enabling or dimming views. getIMEI builds on
 * the preference helpers, keeping a generated UUID under its own key, and logs through
 * printMessage when the device id can't be read. The default preferences file is the only state
 * the methods share.
 */
package com.jalribex.lib_project;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/** Small helpers shared by every screen: preferences, network state, device id, dates and logging. */
public class CommonUtil {

    private static final String TAG = "lib_project";
    /**
     * getIMEI stores its generated UUID under this key, so every later call returns the same id
     * instead of a new one.
     */
    private static final String KEY_DEVICE_UUID = "lib_project_device_uuid";

    private static SharedPreferences prefs(Context context) {
        // Every preference helper here reads and writes the same default preferences file, reached
        // through the application context.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** The stored value, or def when the key is absent. */
    public static String getSharePreferenceString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    /** Stores the value; a null value removes the key. */
    public static void setSharePreferenceString(Context context, String key, String value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        editor.apply();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo() returns null when no network is active, and that case counts as
        // offline.
        return info != null && info.isConnected();
    }

    /** The device id; where it can't be read, the Android id, else an id made once and kept. */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        String id = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                // Without the phone-state permission this throws SecurityException, and on devices
                // without telephony it may return null; both cases fall through to the next
                // source.
                id = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            printMessage("Device id not readable: " + e.getMessage());
        }
        // TextUtils.isEmpty is true for both null and "", so an empty device id also moves on to
        // ANDROID_ID.
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(id)) {
            id = getSharePreferenceString(context, KEY_DEVICE_UUID, null);
            // A UUID is generated and stored only when none is stored yet; the first call creates
            // it and every later call reads it back.
            if (id == null) {
                id = UUID.randomUUID().toString();
                setSharePreferenceString(context, KEY_DEVICE_UUID, id);
            }
        }
        return id;
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter is built on each call, so no formatter instance is shared between
        // threads; an invalid pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** Last path segment of a URL, without query or fragment. */
    public static String getFileNameFromURL(String url) {
        String name = url;
        int cut = name.indexOf('?');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        cut = name.indexOf('#');
        if (cut >= 0) {
            name = name.substring(0, cut);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static void printMessage(String message) {
        // String.valueOf logs a null message as the text "null".
        Log.d(TAG, String.valueOf(message));
    }

    public static void printError(Exception e) {
        // getMessage() may be null; it is logged as "null", and the stack trace is still passed to
        // Log.e.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    /** Enables or disables the view and dims it while disabled. */
    public static void setEnable(View view, boolean enable) {
        view.setEnabled(enable);
        // A disabled view is drawn at half opacity, and an enabled one at full opacity.
        view.setAlpha(enable ? 1f : 0.5f);
    }
}
