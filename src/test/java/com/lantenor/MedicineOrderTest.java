/*
 * Runs the prescription-medicine flow screen by screen under Robolectric, for a signed-in user in
 * Pune who has the free storage plan. takeImage writes a real JPEG where the camera or gallery
 * result points, feeds that result back, then runs the crop screen and returns its result. add
 * builds on takeImage to carry one prescription from the image screen to the prescription list,
 * optionally marking it up and storing it with a title. Each test builds a screen by hand from the
 * intent the previous screen started, and waits for server tasks before reading anything the
 * server answers.
 */
package com.lantenor;

import static com.lantenor.DiagnosticsOrderTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.jalribex.lib_project.WebCommunicator;
import com.jalribex.lib_project.image_process.CropImage;
import com.lantenor.utils.InternalStorageContentProvider;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.*;

import java.io.*;

/** Medicines by prescription, from the home screen to the order's status. */
@RunWith(RobolectricTestRunner.class)
public class MedicineOrderTest {

    /**
     * Runs before each test. Mounted external storage and the MediaScan provider under the
     * MediaStore authority let a camera photo's file path come back as a file Uri.
     */
    @Before
    public void setUp() throws Exception {
        signedInInPune("11");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaScan.install();
        // the free storage plan, so prescriptions may be kept in My Storage
        WebCommunicator.setHttpPOSTCall(STORAGE + "SubscribeStoragePlan", "consumer_user_id", "11", "subscription_id", "1");
    }

    /** A photo from the camera or the gallery, then the crop screen. */
    private static void takeImage(SelectImageActivity image, boolean camera, boolean save) throws IOException {
        // The button clicked decides which request the screen starts; the next started intent is
        // that camera or gallery request.
        image.findViewById(camera ? R.id.ibCamera : R.id.btGallery).performClick();
        Intent source = shadowOf(image).getNextStartedActivity();
        Intent data = new Intent();
        // A gallery pick is a file in the cache directory whose Uri goes into the result data. A
        // camera shot must be the file the screen asked the camera to write, read from
        // EXTRA_OUTPUT, and its result data stays empty.
        File photo = new File(image.getCacheDir(), "picked.jpg");
        if (camera) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, source.getAction());
            photo = new File(((Uri) source.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        } else {
            data.setData(Uri.fromFile(photo));
        }
        // A real 90 by 60 JPEG at quality 90 is written, so the crop screen has an image it can
        // decode.
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The result is delivered against the intent the screen started, so it matches its own
        // request; the screen then starts the crop screen.
        shadowOf(image).receiveResult(source, Activity.RESULT_OK, data);
        Intent crop = shadowOf(image).getNextStartedActivity();
        // The crop screen is built from that intent. Save or Discard sets its result code and
        // data, which are handed back to the image screen as the crop's result.
        CropImage cropper = Robolectric.buildActivity(CropImage.class, crop).setup().get();
        cropper.findViewById(save ? com.jalribex.lib_project.R.id.save : com.jalribex.lib_project.R.id.discard).performClick();
        shadowOf(image).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /** One prescription to the list: marked up when chosen with Select, kept in My Storage when titled. */
    private static PrescriptionListActivity add(SelectImageActivity image, boolean camera, String details, String title) throws IOException {
        takeImage(image, camera, true);
        // Camera photos go on with Select and gallery photos with All.
        image.findViewById(camera ? R.id.btSelect : R.id.btAll).performClick();
        SelectMedicineActivity medicine = next(image, SelectMedicineActivity.class);
        if (camera) { // an arrow on the prescription
            // A single ACTION_DOWN at (20, 20) on the image view places the arrow; OK then accepts
            // it.
            medicine.findViewById(R.id.flView).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
            click(medicine, R.id.btOk);
        }
        type(medicine, R.id.etDetails, details);
        if (title != null) {
            ((CheckBox) medicine.findViewById(R.id.cbUpload)).setChecked(true);
            // Ticking the upload box opens the title dialog, which is the latest dialog
            // Robolectric recorded.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etTitle)).setText(title);
            dialog.findViewById(R.id.btSubmit).performClick();
            // Running the main looper's queued work lets the first Submit's snackbar appear before
            // its text is read.
            shadowOf(Looper.getMainLooper()).idle();
            // no patient's name: said so
            assertEquals("Please enter patient's name",
                    ((TextView) dialog.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
            ((EditText) dialog.findViewById(R.id.etPatient)).setText("Sunita Pawar");
            // With the patient's name filled in, a second Submit closes the dialog.
            dialog.findViewById(R.id.btSubmit).performClick();
            assertFalse(dialog.isShowing());
        }
        // The list screen is returned, so the caller can add the next prescription from it.
        click(medicine, R.id.btContinue);
        return next(medicine, PrescriptionListActivity.class);
    }

    /**
     * The screen is recreated between starting the camera and getting its result. The check passes
     * only if the rebuilt screen still sends the path it gave the camera as the crop's
     * "image-path".
     */
    @Test
    public void cameraPhotoGoesToTheCropAfterTheScreenIsRebuiltMeanwhile() {
        ActivityController<SelectImageActivity> image = Robolectric.buildActivity(SelectImageActivity.class).setup();
        click(image.get(), R.id.ibCamera);
        Intent camera = shadowOf(image.get()).getNextStartedActivity();
        image.recreate(); // the system needed the memory while the camera app was open
        // The result goes to the new instance, with an empty intent as a camera returns it.
        shadowOf(image.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
                shadowOf(image.get()).getNextStartedActivity().getStringExtra("image-path"));
    }

    /**
     * A gallery image reaches the medicine screen, the upload box is ticked, and its dialog is
     * cancelled instead of submitted.
     */
    @Test
    public void detailsDialogLeftWithBackLeavesThePrescriptionUnmarked() throws Exception {
        SelectImageActivity image = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        takeImage(image, false, true);
        click(image, R.id.btAll);
        CheckBox upload = next(image, SelectMedicineActivity.class).findViewById(R.id.cbUpload);
        upload.setChecked(true);
        ShadowDialog.getLatestDialog().cancel(); // Back, or a tap outside it
        // Cancelling is handled through posted work, so the looper runs before the box is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(upload.isChecked());
    }

    /**
     * Three prescriptions are added: the first from the camera, untitled; the other two from the
     * gallery, titled.
     */
    @Test
    public void prescriptionsFromCameraAndGalleryAreKeptAndOrderedFromAPharmacyOnTheMap() throws Exception {
        SelectImageActivity image = fromHome(0, SelectImageActivity.class);
        assertEquals(View.VISIBLE, image.findViewById(R.id.btStorage).getVisibility());
        // The discarded crop must leave All hidden, as the next line checks.
        takeImage(image, true, false); // discarded crop: no change
        assertEquals(View.GONE, image.findViewById(R.id.btAll).getVisibility());
        PrescriptionListActivity list = add(image, true, "Paracetamol 500 mg", null);
        click(list, R.id.btAddPrescription);
        list = add(next(list, SelectImageActivity.class), false, "Cough syrup", "Cough 11b");
        click(list, R.id.btAddPrescription);
        list = add(next(list, SelectImageActivity.class), false, "Vitamin C", "Vitamin 11c");

        // the list shows the three; one deleted
        GridView grid = list.findViewById(R.id.gridViewPrescription);
        assertEquals(3, grid.getCount());
        // Position 2 is the third prescription, the one titled "Vitamin 11c", so it must be absent
        // from storage and from the order.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.imbDelete).performClick();
        assertEquals(2, grid.getCount());

        // Checkout keeps the titled one after the untitled in My Storage and shows the pharmacies
        click(list, R.id.btCheckout);
        // Checkout uploads in the background; waiting lets it finish before the server is asked
        // for the stored files.
        TestServer.waitForTasks();
        String stored = WebCommunicator.setHttpPOSTCall(STORAGE + "GetMyFilesFromStorage", "consumer_user_id", "11");
        // The response is the failure message, so a mismatch shows what was stored.
        assertTrue(stored, stored.contains("Cough 11b") && !stored.contains("Vitamin 11c"));
        MapsActivity maps = next(list, MapsActivity.class);
        assertEquals(2, grid(maps, R.id.gridViewProvider).getCount());
        assertEquals("Shivaji Nagar Chemists", provider(maps, 0));
        assertEquals(3, mapOf(maps).getMarkers().size());

        // Tapping the first pharmacy opens the order details. placeOrder fills them and returns
        // the status screen.
        grid(maps, R.id.gridViewProvider).performItemClick(null, 0, 0);
        OrderStatusActivity status = placeOrder(next(maps, ShowOrderDetailsActivity.class));
        assertEquals("Delivery Date:", text(status, R.id.tvDateLabel));
        // The order is read back from the server by the id the status screen shows, and its
        // orderMedia array lists what was sent.
        JSONArray media = new JSONObject(WebCommunicator.setHttpPOSTCall(API + "getPlaceOrder", "order_id",
                text(status, R.id.tvOrderId))).getJSONArray("jsonArray").getJSONObject(0).getJSONArray("orderMedia");
        assertEquals(2, media.length()); // the deleted one is not in the order
    }
}
