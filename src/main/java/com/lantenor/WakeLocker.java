/*
 * Keeps at most one wake lock that turns the screen on. acquire first releases any earlier lock
 * and then takes a new full lock, and release drops it and clears the field. Both methods are
 * synchronized on the class, so the shared static field is never swapped in the middle of a call.
 */
package com.lantenor;

import android.content.Context;
import android.os.PowerManager;

/**
 * Wakes the screen when a push message arrives.
 */
public final class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    private WakeLocker() {
    }

    public static synchronized void acquire(Context context) {
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "lantenor:WakeLock");
        wakeLock.acquire();
    }

    public static synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}
