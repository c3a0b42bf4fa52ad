/*
 * Checks ordering from stored prescriptions: files uploaded through the StorageJobsTest helpers
 * are checked in My Files and sent on to the category screen, or picked from My Storage and handed
 * to the prescription screen. Both tests share the USER account with StorageJobsTest and keep
 * apart by run-unique patient names. GlobalData's static lists carry prescriptions between
 * screens, so setUp and order reset them. Downloads run on their own thread, so the tests poll
 * with awaitStarted, awaitDownloaded or TestServer.await.
 */
package com.lantenor;

import static com.lantenor.StorageJobsTest.USER;
import static com.lantenor.StorageJobsTest.addFile;
import static com.lantenor.StorageJobsTest.awaitDownloaded;
import static com.lantenor.StorageJobsTest.awaitStarted;
import static com.lantenor.StorageJobsTest.listed;
import static com.lantenor.StorageJobsTest.patient;
import static com.lantenor.StorageJobsTest.set;
import static com.lantenor.StorageJobsTest.signedIn;
import static com.lantenor.StorageJobsTest.start;
import static com.lantenor.StorageJobsTest.subscribeFree;
import static com.lantenor.StorageJobsTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.lantenor.beans.BeanPrescription;
import com.lantenor.beans.BeanStoredFile;
import com.lantenor.utils.GlobalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/** Ordering from stored prescriptions: My Files' Begin Order, and the prescription screen's My Storage button. */
@RunWith(RobolectricTestRunner.class)
public class StorageOrderTest {

    @Before
    public void setUp() {
        // Reuses the storage test's set-up, so the server, shared storage and MediaScan are in
        // place here too.
        new StorageJobsTest().setUp();
        // Fresh static lists keep activities and prescriptions an earlier test left from leaking
        // into this one.
        GlobalData.activitiesList = new LinkedList<>();
        GlobalData.listPrescription = new LinkedList<>();
        signedIn(USER);
    }

    /** Picks a category, marks and describes both prescriptions in turn; returns what opens next. */
    private static Intent order(Intent toCategories, int category) {
        // The category screen must offer exactly two categories; position 0 leads to medicines and
        // 1 to tests, as the test below checks.
        CategorySelectorActivity categories = start(CategorySelectorActivity.class, toCategories);
        GridView grid = categories.findViewById(R.id.cgvCategory);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, category, category);
        for (int i = 0; i < 2; i++) {
            // Each pass takes the marking screen started for the next prescription and returns its
            // result code, which lets the category screen go on.
            Intent mark = shadowOf(categories).getNextStartedActivity();
            SelectMultiMedicineActivity screen = start(SelectMultiMedicineActivity.class, mark);
            screen.findViewById(R.id.btOk).performClick();
            ((EditText) screen.findViewById(R.id.etDetails)).setText("item " + i);
            screen.findViewById(R.id.btContinue).performClick();
            shadowOf(categories).receiveResult(mark, shadowOf(screen).getResultCode(), null);
        }
        // The second prescription's details show both passes wrote into GlobalData in order.
        assertEquals("item 1", GlobalData.listPrescription.get(1).getDetails());
        // Clears the list so a second call with the same intent starts from no prescriptions.
        GlobalData.listPrescription = new LinkedList<>();
        return shadowOf(categories).getNextStartedActivity();
    }

    @Test
    public void checkedPrescriptionsBeginAnOrderForMedicinesOrTests() throws IOException {
        String who = patient("Sunil");
        upload(subscribeFree(), "gallery", "Morning tablets", who, "bp", 3);
        ActivityController<MyStorageActivity> screen = Robolectric.buildActivity(MyStorageActivity.class).setup();
        MyStorageActivity storage = screen.get();
        upload(addFile(storage), "camera", "Night tablets", who, "bp", 4);
        screen.pause().resume();
        List<BeanStoredFile> files = listed(storage); // newest first: this test's two

        storage.findViewById(R.id.btBeginOrder).performClick(); // nothing checked
        assertEquals("Please select file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(storage).getNextStartedActivity());
        GridView grid = storage.findViewById(R.id.cgvStorage);
        View row = null; // one row view taken again for the next item, as a scrolled grid does
        for (int i = 0; i < 2; i++) {
            assertEquals(who, files.get(i).getPatientName());
            // Reusing the row rebinds it to item i; the check on item 0 below shows the reuse kept
            // the first item checked.
            row = grid.getAdapter().getView(i, row, grid);
            row.findViewById(R.id.cbCheck).performClick();
        }
        assertTrue(files.get(0).isChecked());
        // a file cut off midway goes on as no file, not as its part
        assertTrue(backend.Server.cutDownloads(files.get(1).getStorageUrl()));
        storage.findViewById(R.id.btBeginOrder).performClick();
        @SuppressWarnings("unchecked")
        ArrayList<BeanPrescription> taken = (ArrayList<BeanPrescription>) awaitStarted().getSerializableExtra("BUNDLE_STORAGE_FILE_LIST");
        assertEquals("", taken.get(1).getImagePath());
        // The cut was used by that press, so the next press downloads both files whole.
        assertFalse(backend.Server.cutDownloads(files.get(1).getStorageUrl()));
        storage.findViewById(R.id.btBeginOrder).performClick();
        Intent toCategories = awaitStarted();
        // The same category intent is replayed for each category, giving the medicine list for 0
        // and the test search for 1.
        assertEquals(PrescriptionListActivity.class.getName(), order(toCategories, 0).getComponent().getClassName());
        assertEquals(SearchTestActivity.class.getName(), order(toCategories, 1).getComponent().getClassName());
    }

    @Test
    public void myStorageButtonHandsAStoredPrescriptionToThePrescriptionScreen() throws IOException {
        String who = patient("Anita");
        upload(subscribeFree(), "file", "Allergy report", who, "skin", 6);
        MyStorageActivity storage = Robolectric.buildActivity(MyStorageActivity.class).setup().get();
        upload(addFile(storage), "gallery", "Skin cream", who, "skin", 7);
        set("SHARE_CATEGORY_ID", "1");

        // The user subscribed above, so the My Storage button can be clicked here.
        SelectImageActivity select = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        select.findViewById(R.id.btStorage).performClick();
        Intent toStorage = shadowOf(select).getNextStartedActivity();
        final SelectMyStorageFileActivity mine = start(SelectMyStorageFileActivity.class, toStorage);
        GridView grid = mine.findViewById(R.id.cgvStorage);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) { // prescriptions only, the report left out
            assertEquals(1, ((BeanStoredFile) grid.getAdapter().getItem(i)).getSubTypeId());
        }
        // Newest first: item 0 is the skin cream picture uploaded last.
        assertEquals(who, ((BeanStoredFile) grid.getAdapter().getItem(0)).getPatientName());
        String cut = ((BeanStoredFile) grid.getAdapter().getItem(0)).getStorageUrl();
        assertTrue(backend.Server.cutDownloads(cut)); // cut off midway: nothing is handed back, the screen stays
        ShadowDialog.reset();
        grid.performItemClick(null, 0, 0);
        awaitDownloaded();
        // The cut download returns nothing, so the screen stays open.
        assertFalse(mine.isFinishing());
        assertFalse(backend.Server.cutDownloads(cut));
        // The second tap downloads the whole file and must finish the screen with a result.
        grid.performItemClick(null, 0, 0);
        assertTrue(TestServer.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mine.isFinishing();
            }
        }));
        Intent result = shadowOf(mine).getResultIntent();
        // The result's path names a downloaded file that exists on disk.
        assertTrue(new File(result.getStringExtra("FILE_PATH")).isFile());
        // Handing back the result lets Select pass that path on to the medicine screen.
        shadowOf(select).receiveResult(toStorage, shadowOf(mine).getResultCode(), result);
        select.findViewById(R.id.btSelect).performClick();
        Intent toMedicine = shadowOf(select).getNextStartedActivity();
        assertEquals(SelectMedicineActivity.class.getName(), toMedicine.getComponent().getClassName());
        assertEquals(result.getStringExtra("FILE_PATH"), toMedicine.getStringExtra("BUNDLE_FILEPATH"));
        assertFalse(toMedicine.getBooleanExtra("BUNDLE_UPLOAD_IMAGE", true)); // stored already
    }
}
