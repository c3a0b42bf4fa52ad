/*
 * Tells the app server about the device's push registration. register and unregister both go
 * through post. post sends the pairs with WebCommunicator, reads the reply as JSON and picks the
 * success or failure text from its status. The chosen message always goes to
 * CommonUtilities.displayMessage. The private constructor leaves only the static methods.
 */
package com.lantenor;

import android.content.Context;
import android.util.Log;

import com.jalribex.lib_project.WebCommunicator;

import org.json.JSONObject;

/**
 * Tells the app server about the device's push registration. Runs off the UI thread.
 */
public final class ServerUtilities {

    private ServerUtilities() {
    }

    /**
     * Posts the name/value pairs (imei, gcm_key, user_type, device_type, version) to SERVER_URL.
     */
    static void register(Context context, String... namesAndValues) {
        Log.i(CommonUtilities.TAG, "Registering device on the server");
        post(context, CommonUtilities.SERVER_URL, "Device registered on the server",
                "Could not register device on the server", namesAndValues);
    }

    /**
     * Posts gcm_key = regId to unregister.php beside SERVER_URL.
     */
    static void unregister(Context context, String regId) {
        Log.i(CommonUtilities.TAG, "Unregistering device on the server");
        // The last path segment of SERVER_URL is replaced: "a/b/register.php" becomes
        // "a/b/unregister.php". With no '/', lastIndexOf gives -1 and the URL is just
        // "unregister.php".
        String url = CommonUtilities.SERVER_URL.substring(0, CommonUtilities.SERVER_URL.lastIndexOf('/') + 1)
                + "unregister.php";
        post(context, url, "Device unregistered on the server",
                "Could not unregister device on the server", "gcm_key", regId);
    }

    private static void post(Context context, String url, String okMessage, String failMessage,
                             String... namesAndValues) {
        String message;
        try {
            JSONObject reply = new JSONObject(WebCommunicator.setHttpPOSTCall(url, namesAndValues));
            // The status is compared ignoring case; a missing status reads as "" and takes the
            // failure branch, which adds the server's message.
            if ("ok".equalsIgnoreCase(reply.optString("status"))) {
                message = okMessage;
            } else {
                message = failMessage + ": " + reply.optString("message");
            }
        } catch (Exception e) {
            // Network errors, HTTP error statuses and replies that are not JSON all end here; they
            // are logged, and the bare failure text is shown.
            Log.e(CommonUtilities.TAG, failMessage, e);
            message = failMessage;
        }
        // This runs on every path, so the user always sees one outcome message.
        CommonUtilities.displayMessage(context, message);
    }
}
