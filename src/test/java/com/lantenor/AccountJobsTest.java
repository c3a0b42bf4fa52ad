/*
 * Robolectric tests that drive the change-password and profile screens for user 8, opened the way
 * the home screen's drawer opens them, against the TestServer that setUp starts. open builds a
 * screen and waits until its first-name field is filled or absent. submit fills fields, taps a
 * button and returns the new toast's text. login posts straight to the server to show which
 * password it now accepts. takePicture plays the camera or gallery app by writing a 400x300 JPEG
 * to the expected file and returns the crop intent the profile then starts; the upload test then
 * runs that crop and checks that a freshly opened profile shows the result.
 */
package com.lantenor;

import static com.lantenor.HomeJobsTest.drawerItem;
import static com.lantenor.HomeJobsTest.home;
import static com.lantenor.HomeJobsTest.pref;
import static com.lantenor.HomeJobsTest.text;
import static com.lantenor.HomeJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.image_process.CropImage;
import com.lantenor.utils.InternalStorageContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Change password and profile (details, gender rule, picture): the real screens against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Base URL for the direct posts in login and in the password restore, which skip the screens
     * so the server's state can be checked or reset on its own.
     */
    private static final String SERVICES = "http://api.example:1000/Services1/";

    @Before
    public void setUp() {
        // Runs before each test so the screens' requests and the direct WebCommunicator posts get
        // replies.
        TestServer.start();
    }

    /** User 8's screen as the home screen's drawer opens it, once its details have come. */
    private static <T extends Activity> T open(Class<T> screen, int drawerItem) {
        // setup() runs the lifecycle through resume, so the screen has already sent its request
        // for user 8's details.
        final T activity = Robolectric.buildActivity(screen, drawerItem(home("8"), drawerItem)).setup().get();
        // The wait ends at once on a screen with no first-name field, such as the password screen;
        // otherwise it ends when the server's reply has filled that field, so callers never read
        // an empty form.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.etFirstName) == null || text(activity, R.id.etFirstName).length() > 0;
            }
        });
        return activity;
    }

    /** Fills the fields in order, taps the button and returns the toast it brings. */
    private static String submit(Activity screen, int button, int[] fields, String... values) {
        // values are paired with fields by index: extra values are ignored, and too few throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(values[i]);
        }
        // The toast count is taken before the click so the wait sees a new toast even if its text
        // repeats an earlier one.
        final int shown = ShadowToast.shownToastCount();
        screen.findViewById(button).performClick();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > shown;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Returns the raw reply of loginConsumer for the mobile number 9823008008, so a test reads
     * "ok" or the server's error without the sign-in screen.
     */
    private static String login(String password) throws Exception {
        return WebCommunicator.setHttpPOSTCall(SERVICES + "index.php/loginConsumer", "mobile", "9823008008", "password", password);
    }

    @Test
    public void newPasswordSignsInAWrongOldOneGetsTheServersMessage() throws Exception {
        Activity screen = open(ChangePasswordActivity.class, R.id.nav_about);
        int[] fields = {R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword};
        // Old and new get renewed88 and confirm gets renewed89, so the mismatch is caught on the
        // screen and shown as an error on the confirm field.
        for (int i = 0; i < 3; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(i < 2 ? "renewed88" : "renewed89");
        }
        screen.findViewById(R.id.btChangePassword).performClick();
        assertEquals(screen.getString(R.string.change_password_mismatch),
                ((EditText) screen.findViewById(fields[2])).getError().toString());
        // A wrong old password reaches the server, and its message comes back as the toast.
        assertEquals("The old password is incorrect", submit(screen, R.id.btChangePassword, fields, "not-mine", "renewed88", "renewed88"));
        // After both refusals the screen stays open and the server still accepts account88.
        assertTrue(!screen.isFinishing() && login("account88").contains("\"ok\""));

        // The finally block sets user 8's password back from renewed88 to account88, so tests that
        // sign in with account88 still work if an assertion here fails.
        try {
            assertEquals("Your password has been changed",
                    submit(screen, R.id.btChangePassword, fields, "account88", "renewed88", "renewed88"));
            // Only a successful change finishes the screen; afterwards the old password is refused
            // and the new one signs in as user 8.
            assertTrue(screen.isFinishing());
            assertTrue(login("account88").contains("Incorrect password"));
            assertTrue(login("renewed88").contains("\"consumer_user_id\":\"8\""));
        } finally {
            WebCommunicator.setHttpPOSTCall(SERVICES + "index.php/changeConsumerPassword",
                    "id_user", "8", "old_password", "renewed88", "new_password", "account88");
        }
    }

    @Test
    public void profileFillsFromTheServerUpdateNeedsAGender() {
        Activity profile = open(ProfileActivity.class, R.id.nav_profile);
        // All four values come from the server's record for user 8, joined with spaces.
        assertEquals("Kiran Patil kiran.patil@mail.example 9823008008", text(profile, R.id.etFirstName) + " "
                + text(profile, R.id.etLastName) + " " + text(profile, R.id.etEmail) + " " + text(profile, R.id.tvMobile));
        int[] name = {R.id.etFirstName};
        // No gender is selected when the screen opens, so the update is refused with this toast.
        assertEquals("Please select gender", submit(profile, R.id.btUpdate, name, "Kiran R"));

        profile.findViewById(R.id.rbMale).performClick();
        assertEquals("Profile updated successfully", submit(profile, R.id.btUpdate, name, "Kiran R"));
        assertTrue(profile.isFinishing());
        // The stored display name joins the new first name with the unchanged last name: "Kiran R"
        // + " " + "Patil".
        assertEquals("Kiran R Patil", pref("SHARE_USER_NAME"));
        // A fresh profile screen loads the details again and shows the new first name.
        assertEquals("Kiran R", text(open(ProfileActivity.class, R.id.nav_profile), R.id.etFirstName));
    }

    /** Picks Camera (0) or Gallery (1) from the picture's context menu, then plays that app: a 400x300 photo. */
    private static Intent takePicture(Activity profile, int item) throws Exception {
        // Tapping the picture opens a dialog whose list has Camera at position 0 and Gallery at
        // position 1.
        profile.findViewById(R.id.imgPreview).performClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(item == 0 ? "Camera" : "Gallery", menu.getAdapter().getItem(item).toString());
        menu.performItemClick(null, item, item);
        Intent source = shadowOf(profile).getNextStartedActivity();
        // For the camera, the photo must go to the file the screen named in EXTRA_OUTPUT; for the
        // gallery, the test picks a file in the cache directory and returns its Uri as the result
        // data.
        Uri out = item == 0 ? (Uri) source.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.fromFile(new File(profile.getCacheDir(), "picked.jpg"));
        FileOutputStream file = new FileOutputStream(out.getPath());
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        file.close();
        // The camera's result carries no data, so the screen must rely on the output path it chose
        // itself.
        shadowOf(profile).receiveResult(source, Activity.RESULT_OK, new Intent().setData(item == 0 ? null : out));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        // Only the camera pass checks that the crop receives the same file path; the gallery path
        // is not compared.
        assertTrue(item == 1 || out.getPath().equals(crop.getStringExtra("image-path")));
        return crop;
    }

    @Test
    public void cameraPhotoGoesToTheCropAfterTheScreenIsRebuiltMeanwhile() throws Exception {
        // External storage is reported as mounted before the screen is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaScan.install();
        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                drawerItem(home("8"), R.id.nav_profile)).setup();
        screen.get().findViewById(R.id.imgPreview).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Intent camera = shadowOf(screen.get()).getNextStartedActivity();
        screen.recreate(); // the system needed the memory while the camera app was open
        // The result goes to the rebuilt instance with an empty intent, yet the crop must still
        // get the output path that only the first instance chose.
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
                shadowOf(screen.get()).getNextStartedActivity().getStringExtra("image-path"));
        // Lets the background work started by the screens finish before the test ends.
        TestServer.waitForTasks();
    }

    @Test
    public void pictureIsCroppedUploadedAndLoadedBackFromTheServer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaScan.install();
        Activity profile = open(ProfileActivity.class, R.id.nav_profile);
        // The camera pass only checks its crop intent; the gallery pass's intent is the one
        // actually cropped.
        takePicture(profile, 0);
        Intent crop = takePicture(profile, 1);
        // The crop screen is built from that intent and its Save is tapped; its result code and
        // data are then passed back to the profile, which starts the upload.
        Activity cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(com.jalribex.lib_project.R.id.save).performClick();
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        TestServer.waitForTasks();
        // A new profile screen is opened, so the picture it shows is loaded again after the upload
        // instead of being left over from the screen that cropped it.
        final ImageView picture = open(ProfileActivity.class, R.id.nav_profile).findViewById(R.id.imgPreview);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
                return shown.getWidth() == 256 && shown.getHeight() == 256; // the square crop, scaled to fit
            }
        });
    }
}
