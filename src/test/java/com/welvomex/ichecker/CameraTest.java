/*
 * Robolectric tests of how CameraActivity sets up its screen in barcode mode and in front-photo
 * mode, and of how it treats a pause during its permission request. open builds the activity and
 * drains the main looper, so work posted during setup is finished before views are checked.
 * cornerAndCentre draws the overlay into a bitmap so that exact pixels can be read back. The
 * barcode test starts TestSupport's server, reaches the camera through the settings screen's QR
 * button, and stops the server at the end.
 */
package com.welvomex.ichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.welvomex.ichecker.frontend.activity.CameraActivity;
import com.welvomex.ichecker.frontend.activity.SettingsActivity;
import com.welvomex.ichecker.frontend.graphic.GraphicOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The camera screen as BarcodeService and CameraService open it; the camera itself and ML Kit's
 * scanner can't run here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    private static CameraActivity open(Intent intent) {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        // Idling runs the tasks that setup posted to the main thread, so visibility changes made
        // there are in place before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return camera;
    }

    private static int[] cornerAndCentre(View overlay) {
        Bitmap drawn = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into an ARGB bitmap lets the test compare exact colours. Pixel (1,1) lies in the
        // dimmed area outside the scanning box, and the centre pixel lies inside the box.
        overlay.draw(new Canvas(drawn));
        return new int[]{drawn.getPixel(1, 1), drawn.getPixel(overlay.getWidth() / 2, overlay.getHeight() / 2)};
    }

    @Test
    public void barcodeModeShowsTheScanningBoxWithoutTheShutter() throws Exception {
        TestSupport.startServer();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_config_with_qr).performClick();
        // The intent the settings screen launched is replayed into a new CameraActivity, so the
        // test runs with exactly the extras that screen sets.
        CameraActivity camera = open(shadowOf(settings).getNextStartedActivityForResult().intent);

        GraphicOverlay overlay = camera.findViewById(R.id.camera_preview_graphic_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.btn_take_picture).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.flash_button).getVisibility());
        // tapped before the camera is bound, the flash keeps its state for the binding
        camera.findViewById(R.id.flash_button).performClick();
        assertTrue(camera.findViewById(R.id.flash_button).isSelected());
        int dimmed = camera.getColor(R.color.barcode_reticle_background);
        assertEquals(dimmed, cornerAndCentre(overlay)[0]);
        // A centre pixel of 0 is fully transparent: the box is cut out of the dimmed background.
        assertEquals(0, cornerAndCentre(overlay)[1]);

        // clear drops only the list of graphics, so the dimming and the cut-out box drawn by the
        // background must survive it.
        overlay.clear();
        assertEquals(dimmed, cornerAndCentre(overlay)[0]);
        assertEquals(0, cornerAndCentre(overlay)[1]);
        TestSupport.stopServer();
    }

    @Test
    public void thePermissionRequestPausesTheScreenWithoutEndingIt() {
        Intent intent = new Intent(TestSupport.app(), CameraActivity.class)
                .putExtra(CameraActivity.CAMERA_INTENT_BARCODE_DETECTION, true);
        // The ActivityController is kept so the test can drive pause and resume itself.
        ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        screen.pause();
        // The permission dialog pauses the activity, and that pause must not finish the screen.
        assertFalse(screen.get().isFinishing());

        // answered (here refused), the request is over and a pause ends the screen again
        screen.resume();
        // The request code is read back from the shadow rather than written into the test, so the
        // test follows whatever code the activity uses.
        int request = shadowOf(screen.get()).getLastRequestedPermission().requestCode;
        screen.get().onRequestPermissionsResult(request, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        screen.pause();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void frontPhotoModeShowsTheShutterWithoutFlashOrOverlay() {
        Intent intent = new Intent(TestSupport.app(), CameraActivity.class)
                .putExtra(CameraActivity.CAMERA_INTENT_LENS_FACING_FRONT, true)
                .putExtra(CameraActivity.CAMERA_INTENT_IMAGE_CAPTURE, true)
                .putExtra(MediaStore.EXTRA_OUTPUT, "/tmp/photo.jpg");
        CameraActivity camera = open(intent);

        assertEquals(View.VISIBLE, camera.findViewById(R.id.btn_take_picture).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.flash_button).getVisibility());
        assertEquals(View.GONE, camera.findViewById(R.id.camera_preview_graphic_overlay).getVisibility());
    }
}
