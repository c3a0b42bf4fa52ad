/*
 * Exercises the app's push handling end to end under Robolectric, checking the results as posted
 * notifications, broadcast status texts and registrations held by backend.Server. A broadcast goes
 * through the manifest receiver, and the service start it causes is captured and run by
 * TestServer. setUp starts TestServer and stores a user, city and level in shared preferences
 * before any screen is built. The helpers rely on order: push clears earlier service starts,
 * broadcasts, drains the main looper so the receiver runs, then takes the one start that resulted.
 * displayedMessages reads every display broadcast since the last clear, so tests clear broadcasts
 * when they want only later ones.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.lantenor.utils.GlobalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Push registration with the server, push messages and the screens their notifications open (GCM stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * The action the receiver gets for incoming messages and deleted-message notices; REGISTRATION
     * below carries registration errors and unregistration.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Written before each test so the launcher and the registration see a signed-in user
        // without going through the sign-in form.
        CommonUtil.setSharePreferenceString(app, "SHARE_USER_ID", "1");
        CommonUtil.setSharePreferenceString(app, "SHARE_CITY_ID", "1");
        CommonUtil.setSharePreferenceString(app, "SHARE_CITY_NAME", "Pune");
        CommonUtil.setSharePreferenceString(app, "SHARE_USER_LEVEL", "2");
    }

    /** Runs the GCMIntentService start that the app or the stand-in asked for, as the system would. */
    private void runStartedService() {
        // getNextStartedService removes the start from the queue, so each start is run once; with
        // no start queued it returns null and getComponent fails the test.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        TestServer.runService(GCMIntentService.class, started);
    }

    /** Delivers a broadcast as the push service does: through the manifest's GCM receiver to the service. */
    private void push(Intent intent) {
        // Clearing first makes sure the start taken below came from this broadcast and not from an
        // earlier screen or push.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling it runs the receiver,
        // which is what starts the service.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
    }

    private void pushMessage(String message) {
        push(new Intent(RECEIVE).putExtra("message", message));
    }

    private List<String> displayedMessages() {
        List<String> messages = new ArrayList<>();
        // The recorded broadcasts also include the push intents this test sends itself, which is
        // why only the display-message action is kept.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (CommonUtilities.DISPLAY_MESSAGE_ACTION.equals(i.getAction())) {
                messages.add(i.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
            }
        }
        return messages;
    }

    private HomePageActivity startHomeFromLauncher() {
        // With a user id stored, the sign-in screen forwards at once; home is built from the very
        // intent it started so it gets the launcher's extras.
        SignInActivity launcher = Robolectric.buildActivity(SignInActivity.class).setup().get();
        return Robolectric.buildActivity(HomePageActivity.class, shadowOf(launcher).getNextStartedActivity())
                .setup().get();
    }

    @Test
    public void firstStartRegistersALaterStartSendsTheStoredIdAndUnregisterReachesTheServer() {
        startHomeFromLauncher();
        // peek leaves the registration start queued so runStartedService can still take and run
        // it, while its id is read first to look the record up afterwards.
        Intent registration = shadowOf(app).peekNextStartedService();
        final String regId = registration.getStringExtra("registration_id");
        runStartedService();
        // Returns the fields the server kept for that id, and null once it has been unregistered,
        // as checked further down.
        Map<String, String> kept = backend.Server.registration(regId);
        assertNotNull(kept);
        assertEquals(CommonUtil.getIMEI(app), kept.get("imei"));
        assertEquals(GlobalData.getCurrentAppVersion(app), kept.get("version"));
        assertEquals("1", kept.get("user_type"));
        assertEquals("1", kept.get("device_type"));

        // a later start finds the id and sends it from its own task, without registering anew
        shadowOf(app).clearBroadcastIntents();
        // With starts cleared, the null check below proves the second launch asked for no new
        // registration; waitForTasks lets its background send finish before the texts are read.
        shadowOf(app).clearStartedServices();
        startHomeFromLauncher();
        TestServer.waitForTasks();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("Device registered on the server"), displayedMessages());

        // An unregistered extra on a REGISTRATION intent makes the service unregister the stored
        // id on the server.
        push(new Intent(REGISTRATION).putExtra("unregistered", "com.lantenor"));
        assertNull(backend.Server.registration(regId));
        assertTrue(displayedMessages().contains("Device unregistered on the server"));
        // unregistering again: no id is left, the server refuses it, and the screen is told
        push(new Intent(REGISTRATION).putExtra("unregistered", "com.lantenor"));
        List<String> told = displayedMessages();
        // Only the newest text is checked, since earlier ones stay recorded; the list itself is
        // the failure message so every text shows when it fails.
        assertTrue(told.toString(), told.get(told.size() - 1).startsWith("Could not unregister device on the server: "));
    }

    @Test
    public void orderPackageAndStorageMessagesNotifyAndOpenTheirScreenThroughHome() {
        // Parallel arrays: a message of types[i] must open screens[i].
        String[] types = {"NEW_MESSAGE", "P_NOTF", "O_NOTF"};
        Class<?>[] screens = {MyPlacedOrderDetailsActivity.class, PackageNotificationDetailsActivity.class,
                MyStorageActivity.class};
        for (int i = 0; i < types.length; i++) {
            // For i = 1 this yields type P_NOTF, description "Update 1" and order_id "41".
            String message = "{\"type\":\"" + types[i] + "\",\"description\":\"Update " + i
                    + "\",\"order_id\":\"4" + i + "\"}";
            // Each round reuses notification id 1, so cancelling first ensures getNotification(1)
            // reads this round's notification.
            nm.cancelAll();
            pushMessage(message);
            Notification n = shadowOf(nm).getNotification(1);
            assertEquals("Update " + i, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The tap does not open the target screen directly: it opens home with the raw JSON in
            // GCM_NOTIFICATION, and home picks the screen from it.
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(HomePageActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(message, open.getStringExtra("GCM_NOTIFICATION"));

            HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, open).setup().get();
            Intent routed = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), routed.getComponent().getClassName());
            assertEquals("4" + i, routed.getStringExtra("BUNDLE_ORDER_ID"));
            // For the package message (i = 1) the package id extra carries the same "41" as the
            // order id, and the package flag is set.
            if (i == 1) {
                assertEquals("41", routed.getStringExtra("BUNDLE_PACKAGE_ID"));
                assertTrue(routed.getBooleanExtra("BUNDLE_PACKAGE_NOTIFICATION", false));
            }
        }
    }

    @Test
    public void generalMessageWithAPictureOpensNotificationScreenWithoutOneGoesThroughHomeAndNonJsonPostsNothing() {
        pushMessage("{\"type\":\"G_NOTF\",\"title\":\"Health week\",\"description\":\"Free checks\","
                + "\"url\":\"http://app.example:1000/Services1/images/offers/health-week.png\"}");
        // A message with a picture is posted under id 11221, unlike the id 1 used for plain ones.
        Notification big = shadowOf(nm).getNotification(11221);
        Bitmap picture = (Bitmap) big.extras.get(Notification.EXTRA_PICTURE);
        // A width of 16 shows the picture from the url was fetched and decoded, not left out.
        assertEquals(16, picture.getWidth());
        // This notification holds a stack of intents; the last is the screen on top, here
        // NotificationActivity itself rather than home.
        Intent[] stack = shadowOf(big.contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        assertEquals("Health week", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Free checks", ((TextView) screen.findViewById(R.id.tvDesc)).getText().toString());

        nm.cancelAll();
        // An empty url gives no picture, so this one is posted under id 1 and goes through home
        // instead.
        String plain = "{\"type\":\"G_NOTF\",\"title\":\"Tip\",\"description\":\"Drink water\",\"url\":\"\"}";
        pushMessage(plain);
        Notification n = shadowOf(nm).getNotification(1);
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Tip", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent home = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(plain, home.getStringExtra("GCM_NOTIFICATION"));
        Intent routed = shadowOf(Robolectric.buildActivity(HomePageActivity.class, home).setup().get())
                .getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals("Drink water", routed.getStringExtra("BUNDLE_NOTIF_DESC"));

        nm.cancelAll();
        // Text that is not JSON posts no notification at all.
        pushMessage("Your order is on its way");
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void deletedMessagesAndErrorsTellTheScreenWithTheirFormattedText() {
        push(new Intent(RECEIVE).putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        push(new Intent(REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        push(new Intent(REGISTRATION).putExtra("error", "SERVICE_NOT_AVAILABLE"));
        // Each status text is the resource string formatted with the received count or error code,
        // in the order pushed; SERVICE_NOT_AVAILABLE gets the recoverable-error text,
        // ACCOUNT_MISSING the plain error.
        assertEquals(Arrays.asList(app.getString(R.string.gcm_deleted, 3),
                app.getString(R.string.gcm_error, "ACCOUNT_MISSING"),
                app.getString(R.string.gcm_recoverable_error, "SERVICE_NOT_AVAILABLE")), displayedMessages());
    }
}
