// Stand-in for the old GCM client library (not served). The push service is not rebuilt: register()
// makes a registration id locally, stores it and delivers it to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Only the C2D_MESSAGE permission is checked here, while the library's checkManifest also
     * inspects the manifest's broadcast receivers.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /**
     * The stored id is returned as is, whereas the library returns an empty string once the app's
     * version code has changed.
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No sender id");
        }
        String regId = "local-" + UUID.randomUUID();
        setRegistrationId(context, regId);
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    // nothing is held between calls in this stand-in
    public static void onDestroy(Context context) {
    }

    static void setRegistrationId(Context context, String regId) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        if (regId == null) {
            editor.remove(PROPERTY_REG_ID);
        } else {
            editor.putString(PROPERTY_REG_ID, regId);
        }
        editor.apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
