/*
 * Robolectric tests of the path a tag takes when no button is waiting for it. HomeActivity
 * receives the tag in onNewIntent and starts StartServiceFromNFCActivity. That screen stores an
 * NFC tag record and starts SendDataService with the tag-detected flag. scan builds both screens
 * in turn and resets started services and toasts in between. storedTag checks the single record
 * and the service start. Before scanning, tests change the configuration so the first NFC entry
 * asks for GPS, or empty the NFC list, and store it through DataHolder.
 */
package com.welvomex.ichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.TextView;

import com.welvomex.ichecker.backend.model.ApplicationCfg;
import com.welvomex.ichecker.frontend.activity.HomeActivity;
import com.welvomex.ichecker.frontend.activity.StartServiceFromNFCActivity;
import com.welvomex.ichecker.frontend.events.NfcEvent;
import com.welvomex.ichecker.service.SendDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/**
 * A tag scanned outside a button, handed from Home's foreground dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        TestSupport.register();
        app = TestSupport.app();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    /** Home hands the scanned tag on as onNewIntent does; returns the screen that takes it. */
    private StartServiceFromNFCActivity scan() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        ShadowToast.reset();
        // The tag has two technologies, so the stored type lists both in the tag's order, joined
        // by a comma.
        Tag tag = Tag.createMockTag(new byte[]{0x0A, 0x0B, (byte) 0xFF}, new int[]{TagTechnology.NFC_A, TagTechnology.NFC_F},
                new Bundle[]{new Bundle(), new Bundle()}, 0);
        home.onNewIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        Intent scanned = shadowOf(home).getNextStartedActivity();
        // The second activity is built from the intent Home actually started, so the hand-off
        // between the two screens is exercised.
        return Robolectric.buildActivity(StartServiceFromNFCActivity.class, scanned).setup().get();
    }

    private void askForGps() {
        ApplicationCfg cfg = app.getAppConfiguration();
        // Turning on gps in the first NFC configuration entry makes the scan wait for a fix before
        // storing, as gpsAskedAddsTheFix shows.
        cfg.nfcCfg.get(0).gps = true;
        DataHolder.getInstance().storeAppConfiguration(app, cfg);
    }

    private NfcEvent storedTag() {
        assertEquals(1, app.getNFCTagRecords().size());
        Intent send = shadowOf(app).getNextStartedService();
        assertEquals(SendDataService.class.getName(), send.getComponent().getClassName());
        assertTrue(send.getBooleanExtra(SendDataService.SERVICE_NFC_TAG_DETECTED, false));
        return app.getNFCTagRecords().get(0);
    }

    @Test
    public void tagIsStoredWithItsUidAndTypeAndSent() {
        scan();

        NfcEvent event = storedTag();
        // The uid is the id bytes in lowercase hex. lat stays null when the configuration does not
        // ask for GPS.
        assertEquals("0a0bff", event.data.uid);
        assertEquals("NfcA,NfcF", event.data.type);
        assertNull(event.data.lat);
    }

    @Test
    public void gpsAskedAddsTheFix() {
        askForGps();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        scan();
        // A fix delivered after the scan completes the record. The time is converted from
        // milliseconds to whole seconds: 1_700_000_500_000 becomes 1_700_000_500.
        TestSupport.simulateFix(49.1951, 16.6068, 1_700_000_500_000L);

        NfcEvent event = storedTag();
        assertEquals(49.1951, event.data.lat, 0);
        assertEquals(16.6068, event.data.lng, 0);
        assertEquals(1_700_000_500, (int) event.data.gps_since);
    }

    @Test
    public void noLocationOrNoNfcConfigurationStoresNothing() {
        askForGps();
        // The configuration asks for GPS but the provider is off, so the tag is refused. The
        // refusal shows as a toast, as the same text in the tag field and as the asserted
        // background colour.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        StartServiceFromNFCActivity screen = scan();
        String noGps = screen.getString(R.string.btn_data_not_collected_no_gps);
        assertEquals(noGps, ShadowToast.getTextOfLatestToast());
        assertEquals(noGps, ((TextView) screen.findViewById(R.id.tb_tag_id)).getText().toString());
        assertEquals(0xFFFF0000, ((ColorDrawable) screen.getWindow().getDecorView().getBackground()).getColor());

        ApplicationCfg cfg = app.getAppConfiguration();
        // An empty NFC configuration makes the screen show the not-configured toast and finish.
        cfg.nfcCfg = new ArrayList<>();
        DataHolder.getInstance().storeAppConfiguration(app, cfg);
        screen = scan();
        assertEquals(screen.getString(R.string.nfc_not_configured), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());

        // Neither refusal stores a record or starts the send service.
        assertTrue(app.getNFCTagRecords().isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
