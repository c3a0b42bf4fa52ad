package com.lantenor;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

/**
 * Receives Parse push notifications and only logs their arrival.
 */
public class JSONCustomReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        Log.d("Push", "Push received");
    }
}
