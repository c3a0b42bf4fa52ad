package com.lantenor;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test side of the server replacement: starts it once per JVM and waits for the app's tasks on the main looper. */
public final class TestServer {

    private static final long TIMEOUT_MS = 10000;

    private TestServer() {
    }

    public static void start() {
        try {
            backend.Server.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Idles the main looper until no AsyncTask runs or waits and the looper is idle (at most 10 s). */
    public static void waitForTasks() {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            if (AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
                busy |= pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            }
            quiet = busy ? 0 : quiet + 1;
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds or 10 s pass; returns whether it holds. */
    public static boolean await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception e) {
                // not yet: the views or replies it reads may still be missing
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            sleep();
        }
    }

    /** Runs a service start as the system would, until the service stops itself and its tasks end. */
    public static <T extends Service> void runService(Class<T> type, Intent started) {
        final ServiceController<T> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        }));
        waitForTasks();
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
