// Stand-in for the old GCM client library (not served): forwards GCM RECEIVE/REGISTRATION
// broadcasts to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (GCMBaseIntentService.ACTION_RECEIVE.equals(action)
                || GCMBaseIntentService.ACTION_REGISTRATION.equals(action)) {
            Intent service = new Intent(intent);
            service.setClassName(context, context.getPackageName() + ".GCMIntentService");
            context.startService(service);
        }
    }
}
