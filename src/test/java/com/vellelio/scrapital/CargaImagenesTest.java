/*
 * Exercises the photos screen of a sale against the sale drafts held in the shared AppState
 * singleton; each test puts a fresh draft there before opening the screen with a TIPO extra.
 * Adding goes through a dialog whose positive button picks from the gallery and negative button
 * takes a camera shot; results are delivered while the activity is paused and it is then resumed,
 * as the platform does. Tests check the grid, the empty view, the draft's items, the toast on
 * failures and the per-kind limit.
 */
package com.vellelio.scrapital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.vellelio.scrapital.model.PickedImage;
import com.vellelio.scrapital.model.AdvancedSaleDraft;
import com.vellelio.scrapital.model.ResidentialSaleDraft;
import com.vellelio.scrapital.model.IndustrialSaleDraft;
import com.vellelio.scrapital.state.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Job 24: the photos of a sale, as the sale forms open the screen (extra TIPO). */
@RunWith(RobolectricTestRunner.class)
public class CargaImagenesTest {
    /**
     * The same singleton the screen reads and writes, so drafts set here are the ones it fills.
     */
    private final AppState session = AppState.getInstance();

    /** The photos screen of a sale kind, as the kind's form starts it. */
    static ActivityController<CargaImagenes> open(String tipo) {
        // The TIPO value selects which draft the screen works on: RESIDENCIAL, BASICA or AVANZADA
        // in these tests.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CargaImagenes.class).putExtra("TIPO", tipo);
        return Robolectric.buildActivity(CargaImagenes.class, intent).setup();
    }

    /** A photo file as the gallery holds it. */
    static File galleryPhoto(String name) throws Exception {
        // Writes a real 1000x700 JPEG at quality 90 into the cache dir, so the screen has an
        // existing file to point at.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1000, 700, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Taps "add", picks the gallery, and the gallery answers with the photo. */
    static void addFromGallery(ActivityController<CargaImagenes> screen, File photo) {
        pickFromGallery(screen, Uri.fromFile(photo));
    }

    /** Taps "add", picks the gallery, and the gallery answers with the picked item. */
    private static void pickFromGallery(ActivityController<CargaImagenes> screen, Uri picked) {
        CargaImagenes activity = screen.get();
        activity.findViewById(R.id.lyCargaImagenes).performClick();
        // The positive button of the add dialog is the gallery choice; idling the looper lets the
        // pick intent be started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The result is delivered between pause and resume, in the order the activity would see it
        // after returning from the picker.
        screen.pause();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        screen.resume();
    }

    @Test
    public void attachFromGalleryAndCameraThenRemoveOne() throws Exception {
        // A new draft with no items, so the empty view is shown until the first photo arrives.
        session.setIndustrialSaleDraft(new IndustrialSaleDraft());
        ActivityController<CargaImagenes> screen = open("BASICA");
        CargaImagenes activity = screen.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlVacio).getVisibility());

        File photo = galleryPhoto("bodega.jpg");
        addFromGallery(screen, photo);

        activity.findViewById(R.id.lyCargaImagenes).performClick();
        // The negative button starts the camera path, which first asks for permissions with
        // request code 7777.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7777, asked.requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // Three zeros are PERMISSION_GRANTED for each of the three permissions asked; the screen
        // then starts the capture intent.
        activity.onRequestPermissionsResult(7777, asked.requestedPermissions, new int[] {0, 0, 0});
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        screen.pause();
        Bitmap shot = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // The camera answers only a thumbnail in the data extra; the screen must write it to a
        // file itself.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        screen.resume();

        GridView grid = (GridView) activity.findViewById(R.id.gridImagenesPub);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.rlVacio).getVisibility());
        ArrayList<PickedImage> photos = session.getIndustrialSaleDraft().getItems();
        assertEquals("GALERIA", photos.get(0).getSource());
        assertEquals(photo.getPath(), photos.get(0).getPath());
        assertEquals("CAMARA", photos.get(1).getSource());
        // The camera item's path must name a non-empty file, showing the thumbnail was written
        // out.
        assertTrue(new File(photos.get(1).getPath()).length() > 0);

        // A long press on the first item asks for confirmation; confirming removes the gallery
        // photo and leaves the camera one first.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("CAMARA", session.getIndustrialSaleDraft().getItems().get(0).getSource());
    }

    @Test
    public void aGalleryItemWithoutAFileIsNotAdded() {
        session.setIndustrialSaleDraft(new IndustrialSaleDraft());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // Registers the provider below for the media authority, so the picked content URI resolves
        // to an empty cursor.
        Robolectric.setupContentProvider(Gallery.class, "media");
        ActivityController<CargaImagenes> screen = open("BASICA");
        pickFromGallery(screen, picked);

        // The screen must close the cursor it queried even though it found no row; the draft's
        // items stay null and a retry toast is shown.
        assertTrue(Gallery.answered.isClosed());
        assertNull(session.getIndustrialSaleDraft().getItems());
        assertEquals(screen.get().getString(R.string.reintentar), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCameraPhotoThatCannotBeSavedIsNotAdded() {
        session.setIndustrialSaleDraft(new IndustrialSaleDraft());
        // Granted up front, so tapping the camera choice starts the capture directly without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<CargaImagenes> screen = open("BASICA");
        CargaImagenes activity = screen.get();
        activity.findViewById(R.id.lyCargaImagenes).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The storage is gone (no card): the photo can't be written.
        ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "sin-tarjeta").toPath());
        screen.pause();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        screen.resume();

        assertNull(session.getIndustrialSaleDraft().getItems());
        assertEquals(activity.getString(R.string.reintentar), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachKindRefusesAPhotoPastItsLimit() {
        // Each draft is filled with a count the screen treats as full for its kind: one for
        // residential, four for the other two.
        session.setResidentialSaleDraft(new ResidentialSaleDraft());
        session.getResidentialSaleDraft().setItems(photos(1));
        session.setIndustrialSaleDraft(new IndustrialSaleDraft());
        session.getIndustrialSaleDraft().setItems(photos(4));
        session.setAdvancedSaleDraft(new AdvancedSaleDraft());
        session.getAdvancedSaleDraft().setItems(photos(4));
        String[] kinds = {"RESIDENCIAL", "BASICA", "AVANZADA"};
        // BASICA and AVANZADA share the industrial limit message.
        int[] messages = {R.string.txt_restriccion_residencial, R.string.txt_restriccion_industrial,
                R.string.txt_restriccion_industrial};
        for (int i = 0; i < kinds.length; i++) {
            // Reset so each kind's assertion reads only its own toast.
            ShadowToast.reset();
            CargaImagenes activity = open(kinds[i]).get();
            activity.findViewById(R.id.lyCargaImagenes).performClick();
            assertEquals(kinds[i], activity.getString(messages[i]), ShadowToast.getTextOfLatestToast());
        }
        // None of the three taps may have opened the gallery or camera dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A gallery whose item has no row any more. */
    public static class Gallery extends ContentProvider {
        /**
         * Kept static so the test can check, after the screen's query, that the cursor was closed.
         */
        static Cursor answered;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A cursor with only the DATA column and no rows, so the screen finds no file path for
            // the item.
            return answered = new MatrixCursor(new String[] {MediaStore.Images.ImageColumns.DATA});
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Builds the given number of gallery items with distinct paths, used only to fill drafts up to
     * their limits.
     */
    private static ArrayList<PickedImage> photos(int count) {
        ArrayList<PickedImage> photos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            PickedImage photo = new PickedImage();
            photo.setSource("GALERIA");
            photo.setPath("/sdcard/DCIM/foto" + i + ".jpg");
            photos.add(photo);
        }
        return photos;
    }
}
