/*
 * Robolectric tests of the app's smaller parts: the push receiver's logging, the refetch of the
 * test list when a city is chosen, the crash handler installed by the sign-in screen, the
 * library's arc view and the order-status row view. setUp starts TestServer and keeps the
 * application, which serves as the Context and is where broadcasts are sent and started services
 * are recorded. The crash test replaces the JVM-wide default handler and restores it in finally.
 */
package com.lantenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.custom.MyView1;
import com.lantenor.beans.BeanOrderStatus;
import com.lantenor.custome.CustomProviderView;
import com.lantenor.services.GetAllTestService;
import com.lantenor.utils.CustomExceptionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Parse receiver, test-list prefetch on choosing a city, crash traces, and the library's views. */
@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
    private Application app;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void parsePushBroadcastReachesTheReceiverWhichLogsIt() {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", "{\"alert\":\"Hi\"}"));
        // Delivery runs on the main looper, so it is idled before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Push")) {
            // Every log line under the tag is scanned, and any matching one sets the flag.
            logged |= "Push received".equals(item.msg);
        }
        assertTrue(logged);
    }

    @Test
    public void choosingACityRefillsTheTestListForThatCityAndAFailedReplyKeepsIt() {
        CommonUtil.setSharePreferenceString(app, "SHARE_USER_ID", "1");
        CommonUtil.setSharePreferenceString(app, "SHARE_USER_LEVEL", "1");
        // The test list is given a known text, so its clearing and its refill can both be seen.
        CommonUtil.setSharePreferenceString(app, "SHARE_ALL_TEST", "tests of the last city");
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The city screen is built from the intent the home screen started.
        final SelectCityActivity screen = Robolectric.buildActivity(SelectCityActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The city grid gets its adapter only after the server's city list arrives, so the test
        // waits for it.
        assertTrue(TestServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.cgvTest.getAdapter() != null;
            }
        }));
        // Services started so far are cleared, so the next one recorded comes from the city tap.
        shadowOf(app).clearStartedServices();
        // Row 1 of the city grid is the city whose id is stored as "2".
        screen.cgvTest.performItemClick(screen.cgvTest.getAdapter().getView(1, null, screen.cgvTest), 1, 1);
        assertEquals("2", CommonUtil.getSharePreferenceString(app, "SHARE_CITY_ID", ""));
        // The old list is emptied at once, before the service has fetched the new one.
        assertEquals("", CommonUtil.getSharePreferenceString(app, "SHARE_ALL_TEST", ""));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GetAllTestService.class.getName(), started.getComponent().getClassName());
        // Runs the recorded service intent; city 2's reply includes the kidney test but not the
        // liver test.
        TestServer.runService(GetAllTestService.class, started);
        String tests = CommonUtil.getSharePreferenceString(app, "SHARE_ALL_TEST", "");
        assertTrue(tests, tests.contains("Kidney Function Test") && !tests.contains("Liver Function Test"));

        // the server fails for an unknown city: the list stays as it was
        CommonUtil.setSharePreferenceString(app, "SHARE_CITY_ID", "99");
        // The same intent is run again, so the 99 it requests must be read from preferences when
        // the service runs.
        TestServer.runService(GetAllTestService.class, started);
        assertEquals(tests, CommonUtil.getSharePreferenceString(app, "SHARE_ALL_TEST", ""));
    }

    @Test
    public void launcherInstallsTheCrashHandlerOnceWhichWritesTheTraceAndPassesItOn() throws Exception {
        // The default handler is JVM-wide, so the original is kept here and put back in finally.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<>();
        // This recorder is set before sign-in, so the handler installed by the sign-in screen is
        // expected to pass crashes on to it.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                passedOn.add(e);
            }
        });
        try {
            Robolectric.buildActivity(SignInActivity.class).setup();
            Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(installed instanceof CustomExceptionHandler);
            // A second sign-in screen must leave the same handler in place; wrapping it again
            // would pass each crash on more than once.
            Robolectric.buildActivity(SignInActivity.class).setup();
            assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());

            CustomExceptionHandler.DIR_SD_CARD.mkdirs();
            Thread crashing = new Thread(new Runnable() {
                @Override
                public void run() {
                    throw new IllegalStateException("crash for the trace test");
                }
            });
            crashing.start();
            // join waits until the crash has gone through the handler before the counts are
            // checked.
            crashing.join();
            assertEquals(1, passedOn.size());
            assertEquals("crash for the trace test", passedOn.get(0).getMessage());
            boolean written = false;
            // Any file in the crash directory whose text starts with the exception line counts, so
            // files from earlier runs do no harm.
            for (File f : new File(CustomExceptionHandler.DIR_SD_CARD, "lantenor_crash").listFiles()) {
                String trace = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                written |= trace.startsWith("java.lang.IllegalStateException: crash for the trace test");
            }
            assertTrue(written);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void myView1DrawsItsArcInTheGivenColourAndProviderViewShowsAStatusRow() {
        MyView1 view = new MyView1(app, R.color.colorRed);
        view.layout(0, 0, 400, 200);
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        assertEquals(1, shadow.getArcPaintHistoryCount());
        ShadowCanvas.ArcPaintHistoryEvent arc = shadow.getDrawnArc(0);
        assertEquals(app.getResources().getColor(R.color.colorRed), arc.paint.getColor());
        // The arc's oval is the 100x100 square centred in the 400x200 view: centre (200, 100),
        // half-side 50, giving 150..250 by 50..150.
        assertEquals(new RectF(150, 50, 250, 150), arc.oval);
        assertEquals(90f, arc.startAngle, 0f);
        assertEquals(150f, arc.sweepAngle, 0f);

        BeanOrderStatus done = new BeanOrderStatus();
        done.setStatusName("Sample collected");
        done.setIsDone(true);
        // Position 0 is the first row: the left connector is hidden, the right shown, and a done
        // status uses the filled circle.
        CustomProviderView first = new CustomProviderView(app, done, 0);
        assertEquals("Sample collected", ((TextView) first.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.tvLeft).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.tvRight).getVisibility());
        assertEquals(R.drawable.fill_circle,
                shadowOf(((ImageButton) first.findViewById(R.id.ibPlaced)).getDrawable()).getCreatedFromResId());
        BeanOrderStatus pending = new BeanOrderStatus();
        pending.setStatusName("Report ready");
        // Position -1 is the last row: the left connector is shown, the right hidden, and a status
        // not marked done uses the empty circle.
        CustomProviderView last = new CustomProviderView(app, pending, -1);
        assertEquals(View.VISIBLE, last.findViewById(R.id.tvLeft).getVisibility());
        assertEquals(View.INVISIBLE, last.findViewById(R.id.tvRight).getVisibility());
        assertEquals(R.drawable.blank_circle,
                shadowOf(((ImageButton) last.findViewById(R.id.ibPlaced)).getDrawable()).getCreatedFromResId());
    }
}
