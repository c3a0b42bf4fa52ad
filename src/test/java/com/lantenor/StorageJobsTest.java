/*
 * Drives the storage screens end to end against the server replacement: a signed-in user is sent
 * to the plans, subscribes, uploads files from camera, gallery or chooser, lists and filters them,
 * and opens or downloads them. Helpers read shared preferences, build each screen from the intent
 * the previous one started, and call TestServer.waitForTasks or await so background tasks finish
 * before assertions. The static helpers are reused by StorageOrderTest, so their assertions hold
 * for both classes. Files from earlier runs stay on the server, so each test tags its uploads with
 * a patient name unique to the run.
 */
package com.lantenor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalribex.lib_project.CommonUtil;
import com.jalribex.lib_project.image_process.CropImage;
import com.lantenor.beans.BeanStoredFile;
import com.lantenor.utils.InternalStorageContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Storage plans, uploading a file and My Files, through the real screens against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StorageJobsTest {
    /** Seeded accounts no other test class subscribes: USER takes the free plan, PAID_USER a paid one. */
    static final String USER = "2";
    static final String PAID_USER = "3";

    @Before
    public void setUp() {
        // Runs before every test, so the server and the mounted shared storage are in place for
        // each screen built afterwards.
        TestServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // a device with its shared storage
        MediaScan.install();
    }

    /**
     * Writes straight into the app's shared preferences through the same CommonUtil call the
     * screens use.
     */
    static void set(String key, String value) {
        CommonUtil.setSharePreferenceString(RuntimeEnvironment.getApplication(), key, value);
    }

    /**
     * Puts the user id and city 1 into the preferences before any screen is built, so screens
     * built afterwards read this user.
     */
    static void signedIn(String userId) {
        set("SHARE_USER_ID", userId);
        set("SHARE_CITY_ID", "1");
    }

    /**
     * A missing key reads as "", so an assertion on "" means the value was never set.
     */
    static String pref(String key) {
        return CommonUtil.getSharePreferenceString(RuntimeEnvironment.getApplication(), key, "");
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected class, so a wrong navigation fails here; a
        // null intent, meaning nothing was started, fails on getComponent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        // Waits until the tasks started by the screen's creation have finished, so callers see its
        // loaded data.
        TestServer.waitForTasks();
        return screen;
    }

    /** A storage screen sends an unsubscribed user to the plans. */
    static Intent sentToPlans(Class<? extends Activity> type, Intent intent) {
        // The intent may be null, as plansFromMyStorage passes; the screen must finish during
        // setup, and the intent it started is returned unchecked for the caller to check.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    static StorageSubscriptionPlanActivity plansFromMyStorage() {
        return start(StorageSubscriptionPlanActivity.class, sentToPlans(MyStorageActivity.class, null));
    }

    static void subscribe(StorageSubscriptionPlanActivity plans, int position, String type) {
        GridView grid = plans.findViewById(R.id.cgvPlan);
        // Builds the row straight from the adapter with no view to reuse, so the button click runs
        // the adapter's own listener without a laid-out grid.
        View row = grid.getAdapter().getView(position, null, grid);
        // The title is checked first so a position maps to the plan the test means, e.g. 0 for
        // "Free" and 1 for "Silver".
        assertEquals(type, ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
        row.findViewById(R.id.btSubscribe).performClick();
        TestServer.waitForTasks();
    }

    /** The free plan subscribes at once and opens the uploader. */
    static MyFileUploaderActivity subscribeFree() {
        StorageSubscriptionPlanActivity plans = plansFromMyStorage();
        subscribe(plans, 0, "Free");
        // Free subscription finishes the plans screen and sets the subscribed flag to "1".
        assertTrue(plans.isFinishing());
        assertEquals("1", pref("SHARE_IS_SUBSCRIBED"));
        return start(MyFileUploaderActivity.class, shadowOf(plans).getNextStartedActivity());
    }

    static MyFileUploaderActivity addFile(MyStorageActivity storage) {
        // The add button must start the uploader, which start checks by class name.
        storage.findViewById(R.id.btAddPrescription).performClick();
        return start(MyFileUploaderActivity.class, shadowOf(storage).getNextStartedActivity());
    }

    static void picture(File file) throws IOException {
        // A 60 by 40 bitmap compressed at JPEG quality 90 gives the crop screen a file it can
        // decode.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    static String snackbar(Activity activity) {
        TestServer.waitForTasks();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar has been shown; waitForTasks runs first so a message posted by a
        // task is already on screen.
        return text == null ? null : text.getText().toString();
    }

    static void pickDate(TextView view, int day) {
        view.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 0 is January; day 7 is then expected to read "07
        // Jan,2024".
        picker.updateDate(2024, 0, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.waitForTasks();
        assertEquals(String.format("%02d Jan,2024", day), view.getText().toString());
    }

    /** Takes a file from "camera", "gallery" or "file" (a report), fills the form and sends it; returns the file. */
    static File upload(MyFileUploaderActivity up, String source, String title, String patient, String tags, int day)
            throws IOException {
        // Any source other than "camera" or "file" is handled as the gallery.
        boolean report = source.equals("file"), camera = source.equals("camera");
        ((Spinner) up.findViewById(R.id.spType)).setSelection(report ? 1 : 0);
        up.findViewById(R.id.btUpload).performClick();
        if (!report) {
            up.findViewById(camera ? R.id.imgBCamera : R.id.imgBGallary).performClick();
        }
        // The intent the uploader started for the camera, gallery or chooser, whose result is
        // answered below.
        Intent taken = shadowOf(up).getNextStartedActivity();
        // A camera capture is written where the app asked through EXTRA_OUTPUT; otherwise the file
        // is made in shared storage from the title, e.g. "CBC report" becomes "CBC report.pdf" for
        // a report.
        File picked = camera ? new File(((Uri) taken.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
                : new File(Environment.getExternalStorageDirectory(), title + (report ? ".pdf" : ".jpg"));
        if (report) {
            Files.write(picked.toPath(), ("%PDF-1.4 " + title).getBytes());
        } else {
            picture(picked);
        }
        // The camera result carries no data, so the app must read its own output file; gallery and
        // chooser results carry the picked file's Uri.
        shadowOf(up).receiveResult(taken, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(picked)));
        if (!report) {
            // Pictures then go through the crop screen; its save result is handed back to the
            // uploader as if that screen had returned.
            Intent toCrop = shadowOf(up).getNextStartedActivity();
            CropImage crop = start(CropImage.class, toCrop);
            crop.findViewById(com.jalribex.lib_project.R.id.save).performClick();
            shadowOf(up).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        }
        ((EditText) up.findViewById(R.id.etTitle)).setText(title);
        ((EditText) up.findViewById(R.id.etPatient)).setText(patient);
        ((EditText) up.findViewById(R.id.etTags)).setText(tags);
        pickDate((TextView) up.findViewById(R.id.tvDate), day);
        up.findViewById(R.id.btSubmit).performClick();
        TestServer.waitForTasks();
        // The latest toast becomes the failure message, so a refused upload shows what the app
        // reported.
        assertTrue(ShadowToast.getTextOfLatestToast(), up.isFinishing());
        return picked;
    }

    static List<BeanStoredFile> listed(MyStorageActivity storage) {
        TestServer.waitForTasks();
        // Reads the screen's list field directly after its tasks end, rather than the grid's
        // adapter.
        return storage.list;
    }

    /**
     * A null patient keeps every file; list order is kept and toString gives "[a, b]".
     */
    static String titles(List<BeanStoredFile> files, String patient) {
        List<String> titles = new ArrayList<>();
        for (BeanStoredFile f : files) {
            if (patient == null || patient.equals(f.getPatientName())) {
                titles.add(f.getTitle());
            }
        }
        return titles.toString();
    }

    /** The next screen started, once a download on its own thread has started it. */
    static Intent awaitStarted() {
        assertTrue(TestServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent in place for getNextStartedActivity below to take.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        }));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until a download started after ShadowDialog.reset() has shown its progress dialog and taken it down. */
    static void awaitDownloaded() {
        assertTrue(TestServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a ProgressDialog that has closed counts; calling ShadowDialog.reset first
                // keeps an earlier dialog from matching.
                return dialog != null && dialog.getClass() == ProgressDialog.class && !dialog.isShowing();
            }
        }));
    }

    /** A patient of this run: files of earlier tests stay on the server. */
    static String patient(String name) {
        // Appends the nanosecond clock in base 36, so each run's patient name differs and filters
        // by patient see only this run's files.
        return name + " " + Long.toString(System.nanoTime(), 36);
    }

    @Test
    public void paidPlanStaysPendingAndUnsubscribedUntilMarkedPaid() {
        signedIn(PAID_USER);
        StorageSubscriptionPlanActivity plans = plansFromMyStorage();
        // Position 1 is the paid plan; it only shows a pending toast and leaves the plans screen
        // open.
        subscribe(plans, 1, "Silver");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("pending"));
        assertFalse(plans.isFinishing());
        // still unsubscribed: no My Storage button; its stored files screen sends to the plans
        View storage = Robolectric.buildActivity(SelectImageActivity.class).setup().get().findViewById(R.id.btStorage);
        assertEquals(View.GONE, storage.getVisibility());
        assertEquals(StorageSubscriptionPlanActivity.class.getName(),
                sentToPlans(SelectMyStorageFileActivity.class, null).getComponent().getClassName());
        // the home screen asks the server: unpaid stays unsubscribed, paid subscribes
        Robolectric.buildActivity(HomePageActivity.class).setup();
        TestServer.waitForTasks();
        // The unpaid plan leaves the flag unset, read back as "".
        assertEquals("", pref("SHARE_IS_SUBSCRIBED"));
        // markPaid must succeed before the next home screen is built, so this reply reports the
        // plan as paid.
        assertTrue(backend.Server.markPaid(PAID_USER));
        Robolectric.buildActivity(HomePageActivity.class).setup();
        TestServer.waitForTasks();
        assertEquals("1", pref("SHARE_IS_SUBSCRIBED"));
    }

    /**
     * Opens the drawer through the action_task menu item and sets type, tag and patient before
     * Apply; the date fields are left as they are, so dates picked earlier stay in force.
     */
    private static void filter(MyStorageActivity storage, int type, String tag, String patient) {
        shadowOf(storage).clickMenuItem(R.id.action_task);
        View panel = storage.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        ((Spinner) panel.findViewById(R.id.spFilterType)).setSelection(type);
        ((EditText) panel.findViewById(R.id.etFilterTag)).setText(tag);
        ((EditText) panel.findViewById(R.id.etFilterPatient)).setText(patient);
        panel.findViewById(R.id.btFilterApply).performClick();
    }

    @Test
    public void filesUploadedFromCameraGalleryAndChooserListFilterOnTheServerAndOpen() throws IOException {
        signedIn(USER);
        MyFileUploaderActivity up = subscribeFree();
        String who = patient("Ravi");
        // required fields are refused on the screen
        up.findViewById(R.id.btSubmit).performClick();
        assertEquals("Please enter title", snackbar(up));
        ((EditText) up.findViewById(R.id.etTitle)).setText("Fever prescription");
        ((EditText) up.findViewById(R.id.etPatient)).setText(who);
        up.findViewById(R.id.btSubmit).performClick();
        assertEquals("Please select file for upload", snackbar(up));
        upload(up, "camera", "Fever prescription", who, "fever", 10);
        // The controller is kept so the screen can be paused and resumed after the uploads.
        ActivityController<MyStorageActivity> screen = Robolectric.buildActivity(MyStorageActivity.class).setup();
        MyStorageActivity storage = screen.get();
        upload(addFile(storage), "gallery", "Cough syrup", who, "cough", 12);
        File report = upload(addFile(storage), "file", "CBC report", who, "blood", 14);
        screen.pause().resume(); // back on My Storage
        // Listed newest first: the report uploaded last comes first.
        assertEquals("[CBC report, Cough syrup, Fever prescription]", titles(listed(storage), who));

        // the filter drawer narrows the list on the server
        filter(storage, 2, "", who);
        assertEquals("[CBC report]", titles(listed(storage), null));
        assertEquals(View.GONE, storage.findViewById(R.id.btBeginOrder).getVisibility());
        // Type 0 with a tag keeps the one file tagged "fever" and shows Begin Order again.
        filter(storage, 0, "fever", who);
        assertEquals("[Fever prescription]", titles(listed(storage), null));
        assertEquals(View.VISIBLE, storage.findViewById(R.id.btBeginOrder).getVisibility());
        View panel = storage.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // Days 11 to 20 drop the file dated the 10th and keep those dated the 12th and 14th; type
        // 0 keeps both prescriptions and reports.
        pickDate((TextView) panel.findViewById(R.id.tvFilterFromDate), 11);
        pickDate((TextView) panel.findViewById(R.id.tvFilterToDate), 20);
        filter(storage, 0, "", who);
        assertEquals("[CBC report, Cough syrup]", titles(listed(storage), null));

        // a tap downloads the file to shared storage and opens it in a viewer
        ((GridView) storage.findViewById(R.id.cgvStorage)).performItemClick(null, 0, 0);
        Intent view = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File opened = new File(view.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "lantenor"), opened.getParentFile());
        assertArrayEquals(Files.readAllBytes(report.toPath()), Files.readAllBytes(opened.toPath()));
        // one cut off midway opens nothing and leaves no part behind to be taken for the whole file later
        String cut = listed(storage).get(1).getStorageUrl();
        assertTrue(backend.Server.cutDownloads(cut));
        ShadowDialog.reset();
        ((GridView) storage.findViewById(R.id.cgvStorage)).performItemClick(null, 1, 1);
        awaitDownloaded();
        // The second call is asserted false once the cut download has run.
        assertFalse(backend.Server.cutDownloads(cut));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // No file named after the URL's last part is left in the lantenor folder.
        assertFalse(new File(opened.getParentFile(), new File(cut).getName()).exists());

        // A tag no file carries empties the list and shows a toast.
        filter(storage, 0, "no-such-tag", who);
        assertEquals(0, listed(storage).size());
        assertEquals("No files found", ShadowToast.getTextOfLatestToast());
    }
}
