/*
 * Handles the push-messaging lifecycle for the device. Registration results are logged, shown
 * through CommonUtilities.displayMessage and reported to the web service through ServerUtilities.
 * Each incoming message carries a JSON payload under "message", and its "type" decides the path.
 * "G_NOTF" builds a titled notification, with a picture when a URL is given. "NEW_MESSAGE",
 * "P_NOTF" and "O_NOTF" give a plain notification that opens HomePageActivity. In both cases the
 * raw payload travels in the intent extras under "GCM_NOTIFICATION".
 */
package com.lantenor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalribex.lib_project.CommonUtil;
import com.google.android.gcm.GCMBaseIntentService;
import com.lantenor.image.WebImage;
import com.lantenor.utils.GlobalData;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    @SuppressWarnings("hiding")
    private static final String TAG = "GCMIntentService";

    public GCMIntentService() {
        // The sender id handed to the base service selects which sender this device registers
        // with.
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Device registered: regId = " + registrationId);
        CommonUtilities.displayMessage(context, "Your device registred with PUSH");

        // sending push key to webservice
        String ver = GlobalData.getCurrentAppVersion(context);
        // Alternating keys and values, five pairs in all; user_type and device_type are fixed at
        // "1", and version is the installed app version read through GlobalData.
        String[] param = {
                "imei", CommonUtil.getIMEI(context),
                "gcm_key", registrationId,
                "user_type", "1",
                "device_type", "1",
                "version", ver};
        ServerUtilities.register(context, param);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.i(TAG, "Device unregistered");
        CommonUtilities.displayMessage(context, context.getString(R.string.gcm_unregistered));
        ServerUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.i(TAG, "Received message");

        String message = intent.getExtras().getString("message");
        String desc = "";
        String type = null;
        String order_id = null;

        // Any failure inside (an unparseable payload, or a missing "type", "description" or
        // "order_id") lands in the catch. Because order_id is read last, it is still null then and
        // nothing is shown. Example: a "P_NOTF" payload with a description but no order_id ends
        // silently.
        try{
            JSONObject obj = new JSONObject(message);
            type = obj.getString("type");
            if(type != null && type.equalsIgnoreCase("NEW_MESSAGE")){
                desc = obj.getString("description");
                order_id = obj.getString("order_id");
            }else if(type != null && type.equalsIgnoreCase("G_NOTF")){
                // G_NOTF payloads are handled entirely by generateBigNotification; returning skips
                // displayMessage and the order_id check below.
                generateBigNotification(context, obj, message);

                return;
            }
            else if(type != null && type.equalsIgnoreCase("P_NOTF")){
                desc = obj.getString("description");
                order_id = obj.getString("order_id");
            }
            else if(type != null && type.equalsIgnoreCase("O_NOTF")){
                desc = obj.getString("description");
                order_id = obj.getString("order_id");
            }
        }catch (Exception e){
            desc = null;
        }

        // Needs a recognised type whose order_id was read; an unknown type leaves order_id null,
        // so no notification is posted.
        if(type != null && order_id != null) {
            CommonUtilities.displayMessage(context, desc);
            // notifies user
            generateNotification(context, desc, message);
        }
    }

    /**
     * Only "url" is required: title and description default to empty strings, but a missing url
     * returns with no notification. A non-empty url gives a big-picture notification, and an empty
     * one gives a plain notification that opens HomePageActivity.
     */
    private void generateBigNotification(Context context, JSONObject notification, String message)  {

        String title = "";
        String url = "";
        String description = "";

        try {
            title = notification.getString("title");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            url = notification.getString("url");
        }
        catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        try {
            description = notification.getString("description");
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_IMAGE_URL", url);
        bundle.putString("BUNDLE_NOTIF_TITLE", title);
        bundle.putString("BUNDLE_NOTIF_DESC", description);
        bundle.putString("GCM_NOTIFICATION", message);

        if(url != null && ! url.equalsIgnoreCase("")) {

            NotificationCompat.Builder nb = new NotificationCompat.Builder(this);
            nb.setSmallIcon(R.drawable.ic_launcher);
            nb.setContentTitle(title);
            nb.setContentText(url);
            nb.setTicker(description);
            nb.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

            Bitmap bitmap_image = WebImage.getBitmapFromUrl(url);
            NotificationCompat.BigPictureStyle s = new
                    NotificationCompat.BigPictureStyle().bigPicture(bitmap_image);
            s.setSummaryText(description);

            nb.setStyle(s);
            Intent resultIntent = new Intent(this, NotificationActivity.class);
            resultIntent.putExtras(bundle);

            TaskStackBuilder TSB = TaskStackBuilder.create(this);
            // Adds the parent activities declared for HomePageActivity beneath
            // NotificationActivity, so Back from the opened screen follows that declared
            // hierarchy.
            TSB.addParentStack(HomePageActivity.class);
            TSB.addNextIntent(resultIntent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and replaces
            // its extras, so it carries the latest message's bundle.
            PendingIntent resultPendingIntent =
                    TSB.getPendingIntent(
                            0,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            nb.setContentIntent(resultPendingIntent);
            nb.setAutoCancel(true);

            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id makes each new picture notification replace the previous one instead of
            // stacking.
            mNotificationManager.notify(11221, nb.build());
        }
        else {
            long when = System.currentTimeMillis();
            // A random request code gives each PendingIntent its own identity, so earlier
            // notifications keep their own extras; FLAG_ONE_SHOT lets each be used only once.
            int notificationId = new Random().nextInt();
            Intent notificationIntent = new Intent(context, HomePageActivity.class);
            notificationIntent.putExtras(bundle);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                    notificationIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationCompat.Builder b = new NotificationCompat.Builder(context);

            // setDefaults is called twice in this chain, and the later sound-and-lights value
            // replaces DEFAULT_ALL.
            b.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(when)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setTicker(context.getResources().getString(R.string.app_name))
                    .setContentTitle(title)
                    .setContentText(description)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                    .setContentIntent(pendingIntent);
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Id 1 is shared with generateNotification, so plain notifications from either path
            // replace one another.
            notificationManager.notify(1, b.build());
        }

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        Log.i(TAG, "Received deleted messages notification");
        // total is the number of messages the server discarded, inserted into the gcm_deleted
        // format string.
        String message = context.getString(R.string.gcm_deleted, total);
        CommonUtilities.displayMessage(context, message);
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i(TAG, "Received error: " + errorId);
        CommonUtilities.displayMessage(context, context.getString(R.string.gcm_error, errorId));
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i(TAG, "Received recoverable error: " + errorId);
        CommonUtilities.displayMessage(context, context.getString(R.string.gcm_recoverable_error, errorId));
        // Returns the base class's answer, which decides whether the failed operation is retried.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String details, String message) {

        long when = System.currentTimeMillis();
        int notificationId = new Random().nextInt();
        Intent notificationIntent = new Intent(context, HomePageActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("GCM_NOTIFICATION", message);//sending the bundle to next intent
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Uses the same random-request-code and one-shot scheme as the plain branch of
        // generateBigNotification, but the extras hold only the raw payload.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                notificationIntent.putExtras(bundle), PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context);

        b.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(when)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(context.getResources().getString(R.string.app_name))
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setContentText(details)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(1, b.build());
    }
}
