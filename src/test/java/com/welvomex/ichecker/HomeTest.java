/*
 * Robolectric tests that drive HomeActivity's configured buttons through each data source: GPS
 * fix, picked note, typed note, NFC tag, back photo, front photo and barcode scan. Each test
 * checks what is stored and sent, or that nothing is. setUp starts TestSupport's server,
 * registers, declares camera, GPS and NFC present and grants fine location, so each test switches
 * off only what it wants refused. openHome builds the screen and resets started services and
 * toasts, and press long-clicks one button and drains the looper. storedEvent then checks the
 * whole success path, and assertNothingStored checks the refusal path.
 */
package com.welvomex.ichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.welvomex.ichecker.backend.model.ApplicationCfg;
import com.welvomex.ichecker.backend.model.BarcodeDataModel;
import com.welvomex.ichecker.frontend.activity.CameraActivity;
import com.welvomex.ichecker.frontend.activity.HomeActivity;
import com.welvomex.ichecker.frontend.activity.StartServiceFromNFCActivity;
import com.welvomex.ichecker.frontend.data_services.BarcodeService;
import com.welvomex.ichecker.frontend.events.ButtonEvent;
import com.welvomex.ichecker.service.SendDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen and the button presses, with the stand-in's configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Index i holds the view id of button i+1; press(n) reads BUTTONS[n - 1].
     */
    private static final int[] BUTTONS = {R.id.custom_button1, R.id.custom_button2, R.id.custom_button3,
            R.id.custom_button4, R.id.custom_button5, R.id.custom_button6, R.id.custom_button7,
            R.id.custom_button8, R.id.custom_button9};

    private AppContext app;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.register();
        app = TestSupport.app();
        // Declared features decide which services the home screen offers.
        // busyOrMissingHardwareRefusesThePress removes the camera feature to see a refusal.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setGps(true);
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    private void setGps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private HomeActivity openHome() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Cleared after the screen is built, so anything started while the screen opens does not
        // reach storedEvent's getNextStartedService check.
        shadowOf(app).clearStartedServices();
        // Reset so getTextOfLatestToast sees only toasts from the press under test.
        ShadowToast.reset();
        return home;
    }

    private void press(int number) {
        // The buttons are pressed with a long click. Idling then runs the work the press posted.
        home.findViewById(BUTTONS[number - 1]).performLongClick();
        ShadowLooper.idleMainLooper();
    }

    private ButtonEvent storedEvent() {
        // Success means all of the following: exactly one event is stored, the buffer counter
        // shows 1, the confirmation toast has appeared, SendDataService was started with the
        // button-pressed flag, and DataHolder holds no pressed button.
        List<ButtonEvent> events = app.getAllButtonEvents();
        assertEquals(1, events.size());
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_buffer_cnt)).getText().toString());
        assertEquals("Check recorded", ShadowToast.getTextOfLatestToast());
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(SendDataService.class.getName(), send.getComponent().getClassName());
        assertTrue(send.getBooleanExtra(SendDataService.SERVICE_BUTTON_PRESSED, false));
        assertNull(DataHolder.getInstance().getPressedButton());
        return events.get(0);
    }

    private void assertNothingStored() {
        // Refusal means all of the following: the not-collected toast, an empty event store and no
        // pressed button left in DataHolder.
        assertEquals(home.getString(R.string.btn_data_not_collected), ShadowToast.getTextOfLatestToast());
        assertTrue(app.getAllButtonEvents().isEmpty());
        assertNull(DataHolder.getInstance().getPressedButton());
    }

    /**
     * Depth-first search for the first EditText under a view, so the typed-note dialog's field can
     * be found without knowing its id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writeJpeg(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The image is 2000 by 1000 pixels, twice the width the stored photo is expected to
            // have, so the resize in the back-camera test shows up.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    @Test
    public void homeShowsTheCompanyItsButtonsAndTheHardwareState() {
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = screen.get();

        // The title and button labels come from the configuration loaded by TestSupport.register.
        // A button beyond the configured ones, here button 9, is INVISIBLE rather than GONE.
        assertEquals("Demo Guards Ltd", ((TextView) home.findViewById(R.id.action_bar_title)).getText().toString());
        Button position = home.findViewById(R.id.custom_button1);
        assertEquals(View.VISIBLE, position.getVisibility());
        assertEquals("\uf3c5\nPosition", position.getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.custom_button8).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.custom_button9).getVisibility());
        assertEquals("0", ((TextView) home.findViewById(R.id.tv_buffer_cnt)).getText().toString());
        // Multiplying by WHITE leaves the location icon as drawn because GPS is on. GRAY dims the
        // NFC icon because the adapter is not enabled in this test.
        assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY),
                ((ImageView) home.findViewById(R.id.iv_location_icon)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY),
                ((ImageView) home.findViewById(R.id.iv_nfc_icon)).getColorFilter());

        ConnectivityManager connectivity = home.getSystemService(ConnectivityManager.class);
        // The screen registers a network callback while it is alive and must unregister it on
        // destroy.
        assertFalse(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        screen.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void gpsButtonStoresTheFix() {
        openHome();
        press(1);
        // The fix time is in milliseconds while gps_since holds whole seconds, so
        // 1_700_000_000_123 ms is stored as 1_700_000_000.
        TestSupport.simulateFix(50.0875, 14.4213, 1_700_000_000_123L);

        ButtonEvent event = storedEvent();
        assertEquals(50.0875, event.data.lat, 0);
        assertEquals(14.4213, event.data.lng, 0);
        assertEquals(1_700_000_000, (int) event.data.gps_since);
    }

    @Test
    public void noteIsPickedFromTheConfiguredList() {
        openHome();
        press(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 is the second entry of the configured note list, which the assertion expects
        // to be Door open.
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();

        assertEquals("Door open", storedEvent().data.note);
    }

    @Test
    public void typedNoteMustNotBeEmpty() {
        openHome();
        press(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming with an empty field shows the error toast and leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(home.getString(R.string.err_note_field_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        findEditText(dialog.getWindow().getDecorView()).setText("Gate locked");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals("Gate locked", storedEvent().data.note);
    }

    @Test
    public void nfcButtonTakesTheTagScannedWithinTenSeconds() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // the button's tag needs no NFC configuration of its own
        ApplicationCfg cfg = app.getAppConfiguration();
        cfg.nfcCfg = new ArrayList<>();
        DataHolder.getInstance().storeAppConfiguration(app, cfg);
        openHome();
        // an earlier press that timed out takes no later tag
        press(4);
        // idleFor runs the ten-second timeout that the first press posted, so that press is over
        // before the second one starts.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        press(4);
        // The hint text shows that the second press is waiting for a tag.
        assertEquals(home.getString(R.string.hint_nfc), ((TextView) home.findViewById(R.id.tvHintText)).getText().toString());

        Tag tag = Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, 0x7F}, new int[]{TagTechnology.NFC_A},
                new Bundle[]{new Bundle()}, 0);
        // The tag arrives the way foreground dispatch delivers it. Home forwards it to
        // StartServiceFromNFCActivity, and that screen, built from the forwarded intent, does the
        // storing.
        home.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Intent scanned = shadowOf(home).getNextStartedActivity();
        assertEquals(StartServiceFromNFCActivity.class.getName(), scanned.getComponent().getClassName());
        Robolectric.buildActivity(StartServiceFromNFCActivity.class, scanned).setup();
        ShadowLooper.idleMainLooper();

        // The uid is the tag's id bytes in lowercase hex. The tag becomes part of the button
        // event, not a separate NFC tag record.
        assertEquals("04a17f", storedEvent().data.nfc.uid);
        assertTrue(app.getNFCTagRecords().isEmpty());
    }

    @Test
    public void backCameraPhotoIsResizedAndStoredAsBase64() throws Exception {
        // A camera app that can handle ACTION_IMAGE_CAPTURE is registered, so the back-camera
        // press finds a handler.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "com.example.camera", "com.example.camera.Capture"));
        openHome();
        press(5);
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output goes through the app's FileProvider. The URI's last segment names the file
        // under the external Pictures directory, where the test writes the JPEG.
        assertEquals("com.welvomex.ichecker.fileprovider", output.getAuthority());
        File photo = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        writeJpeg(photo);

        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        byte[] png = Base64.decode(storedEvent().data.img, Base64.DEFAULT);
        // The 2000-pixel-wide capture is stored 1000 wide, and the photo file is deleted once it
        // has been encoded.
        assertEquals(1000, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
        assertFalse(photo.exists());
    }

    @Test
    public void frontCameraPhotoComesFromCameraActivity() throws Exception {
        openHome();
        press(6);
        ShadowActivity.IntentForResult capture = shadowOf(home).getNextStartedActivityForResult();
        // The front camera goes through CameraActivity instead of a system camera app, with the
        // output path passed as a plain string extra.
        assertEquals(CameraActivity.class.getName(), capture.intent.getComponent().getClassName());
        assertTrue(capture.intent.getBooleanExtra(CameraActivity.CAMERA_INTENT_LENS_FACING_FRONT, false));
        writeJpeg(new File(capture.intent.getStringExtra(MediaStore.EXTRA_OUTPUT)));

        shadowOf(home).receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertNotNull(storedEvent().data.img);
    }

    @Test
    public void barcodeButtonStoresTheScannedCodes() {
        openHome();
        press(7);
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertTrue(scan.intent.getBooleanExtra(CameraActivity.CAMERA_INTENT_BARCODE_DETECTION, false));
        ArrayList<BarcodeDataModel> codes = new ArrayList<>();
        // The format number and the barcode text must come back unchanged in the stored event.
        codes.add(new BarcodeDataModel(32, "8594001234567"));
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(BarcodeService.BARCODE_DETECTION_EXTRA, codes));
        ShadowLooper.idleMainLooper();

        List<BarcodeDataModel> stored = storedEvent().data.barcode;
        assertEquals("8594001234567", stored.get(0).barcode_data);
        assertEquals(32, (int) stored.get(0).barcode_format);
    }

    @Test
    public void rejectedOrCancelledServicesStoreNothing() {
        openHome();
        // GPS is switched off after the screen opens, so the refusal happens when the button is
        // pressed.
        setGps(false);
        press(1);
        assertNothingStored();

        // The NFC adapter is still disabled here, so the press is refused at once.
        press(4);
        assertNothingStored();

        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Toasts are reset before each case so the next assertNothingStored reads only that case's
        // toast.
        ShadowToast.reset();
        press(4);
        // With NFC on, the press waits for a tag; ten seconds passing without one is refused in
        // the same way.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNothingStored();

        ShadowToast.reset();
        press(2);
        // Cancelling either note dialog stores nothing.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertNothingStored();

        ShadowToast.reset();
        press(3);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertNothingStored();

        ShadowToast.reset();
        press(7);
        // A scan result of RESULT_CANCELED stores nothing.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNothingStored();
    }

    @Test
    public void busyOrMissingHardwareRefusesThePress() {
        openHome();
        press(2);
        // A second press while the note dialog is still open is refused with the wait message.
        press(1);
        assertEquals(home.getString(R.string.err_data_collection_wait), ShadowToast.getTextOfLatestToast());
        Dialog notes = ShadowDialog.getLatestDialog();
        notes.cancel();
        ShadowLooper.idleMainLooper();

        // With the camera feature removed and a new screen opened, the back-photo button is
        // refused as missing hardware and no press is left pending.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        openHome();
        press(5);
        assertEquals(home.getString(R.string.btn_missing_service), ShadowToast.getTextOfLatestToast());
        assertNull(DataHolder.getInstance().getPressedButton());
    }
}
