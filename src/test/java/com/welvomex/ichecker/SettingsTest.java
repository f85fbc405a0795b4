/*
 * Robolectric tests of registering the phone through SettingsActivity against a local
 * CompanyServer started per test, with extra Replies servers for broken answers. A test opens
 * settings, which fetches the allowed domains, then types a phone number and a domain or domain id
 * and clicks initialize. It then waits either for the activity to finish, which marks success, or
 * for the initialize button to be enabled again with a toast, which marks refusal or error. On
 * success the app is flagged as initialized, holds the fetched ApplicationCfg and starts
 * SendDataService.
 */
package com.welvomex.ichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welvomex.ichecker.backend.model.ApplicationCfg;
import com.welvomex.ichecker.backend.model.BarcodeDataModel;
import com.welvomex.ichecker.backend.restclient.WelvomexApiClient;
import com.welvomex.ichecker.frontend.activity.CameraActivity;
import com.welvomex.ichecker.frontend.activity.SettingsActivity;
import com.welvomex.ichecker.frontend.data_services.BarcodeService;
import com.welvomex.ichecker.service.SendDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Registering the phone with the company server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    @Test
    public void typedUrlRegistersFetchesConfigurationAndStartsSending() {
        // register types the server URL without its trailing slash and waits for settings to
        // finish.
        SettingsActivity settings = TestSupport.register();

        AppContext app = TestSupport.app();
        assertTrue(app.getIsAppInitialized());
        ApplicationCfg cfg = app.getAppConfiguration();
        assertEquals("Demo Guards Ltd", cfg.companyName);
        assertEquals("+420777123456", cfg.phoneNumber);
        // The stored domain is the URL as typed, without the trailing slash that getUrl includes.
        assertEquals(TestSupport.serverUrl(), cfg.domain);
        // The heartbeat period and the eight buttons come from the configuration in the server's
        // data file.
        assertEquals(5, cfg.heartBeatPeriod);
        assertEquals(8, cfg.buttonsCfg.size());
        // A successful registration starts SendDataService.
        assertEquals(SendDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void domainIdRegistersWithTheDomainItStandsFor() {
        SettingsActivity settings = TestSupport.openSettings();
        // Instead of a URL, the domain field gets the id "2", and the test expects it to resolve
        // to the server's own URL.
        TestSupport.typeAndInitialize(settings, "+420777123456", "2");
        TestSupport.waitFor(settings::isFinishing);

        assertEquals(TestSupport.serverUrl(), TestSupport.app().getAppConfiguration().domain);
    }

    @Test
    public void badPhoneOrDomainIsRefused() {
        SettingsActivity settings = TestSupport.openSettings();
        // Refused inputs: a malformed phone number, a host that is not allowed, the server's URL
        // with https in place of http (substring(4) drops "http", so "https" is joined to
        // "://..."), and an id, 99, that does not resolve.
        String[][] refused = {
                {"not a phone", TestSupport.serverUrl()},
                {"+420777123456", "http://elsewhere.example"},
                {"+420777123456", "https" + TestSupport.serverUrl().substring(4)},
                {"+420777123456", "99"},
        };
        for (String[] input : refused) {
            TestSupport.typeAndInitialize(settings, input[0], input[1]);
            // The click disables initialize while the check runs, so its coming back enabled marks
            // the end of each attempt.
            TestSupport.waitFor(() -> settings.findViewById(R.id.btn_initialize).isEnabled());
            assertEquals(settings.getString(R.string.err_phone_domain), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(TestSupport.app().getIsAppInitialized());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void unreachableServerShowsTheErrorAndEnablesTheButtonAgain() throws Exception {
        // With the server stopped before settings opens, the allowed-domains fetch fails; that
        // first toast is reset so the later check sees only the initialize error.
        TestSupport.stopServer();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View initialize = settings.findViewById(R.id.btn_initialize);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        ShadowToast.reset();

        TestSupport.typeAndInitialize(settings, "+420777123456", "http://127.0.0.1");
        // The button is disabled as soon as the click happens, before the request completes.
        assertFalse(initialize.isEnabled());
        TestSupport.waitFor(initialize::isEnabled);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
        assertFalse(TestSupport.app().getIsAppInitialized());
        // The server is restarted so that tearDown's stopServer has a running server and a data
        // file to remove.
        TestSupport.startServer();
    }

    @Test
    public void emptyDomainsReplyRefusesTheTypedDomain() throws Exception {
        // the default address ends with a slash, as the app's own does
        TestSupport.Replies empty = new TestSupport.Replies("");
        // The app's base URL now points at a server that answers with empty bodies; destroy drops
        // the client so the next request uses the new URL.
        WelvomexApiClient.DEFAULT_BASE_URL = empty.url() + "/";
        WelvomexApiClient.destroy();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Opening settings fetches /domains/ once.
        TestSupport.waitFor(() -> empty.paths.size() == 1);

        TestSupport.typeAndInitialize(settings, "+420777123456", TestSupport.serverUrl());
        TestSupport.waitFor(() -> settings.findViewById(R.id.btn_initialize).isEnabled());
        assertEquals(settings.getString(R.string.err_phone_domain), ShadowToast.getTextOfLatestToast());
        // Initialize fetches /domains/ a second time; the empty reply again lists no domain, so
        // the typed one is refused.
        assertEquals(List.of("/domains/", "/domains/"), empty.paths);
        empty.stop();
    }

    @Test
    public void unreadableInitOrConfigurationReplyShowsAnErrorAndOffersATry() throws Exception {
        SettingsActivity settings = TestSupport.openSettings();
        View initialize = settings.findViewById(R.id.btn_initialize);
        View getConfig = settings.findViewById(R.id.btn_get_config);
        String unreadable = settings.getString(R.string.err_unreadable_reply);
        // init answered empty, then with neither result nor error, then well; the configuration
        // answered with a page, then empty
        TestSupport.Replies replies = new TestSupport.Replies("", "{}", "{\"result\":{}}", "<html></html>", "");
        // Two attempts, each answered unreadably ("" and then "{}"); each ends with the
        // unreadable-reply toast and the button enabled again.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            TestSupport.typeAndInitialize(settings, "+420777123456", replies.url());
            TestSupport.waitFor(initialize::isEnabled);
            assertEquals(unreadable, ShadowToast.getTextOfLatestToast());
        }

        // The third initialize succeeds, so the app is initialized, but the configuration reply is
        // an HTML page; the toast appears and the get-configuration button is shown.
        TestSupport.typeAndInitialize(settings, "+420777123456", replies.url());
        TestSupport.waitFor(() -> getConfig.getVisibility() == View.VISIBLE);
        assertEquals(unreadable, ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.app().getIsAppInitialized());

        ShadowToast.reset();
        getConfig.performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(unreadable, ShadowToast.getTextOfLatestToast());
        // Five requests: three to initialize and two for the configuration.
        assertEquals(5, replies.paths.size());
        assertFalse(settings.isFinishing());
        replies.stop();
    }

    @Test
    public void getConfigurationButtonFetchesTheConfigurationAgain() {
        TestSupport.register();
        AppContext app = TestSupport.app();
        ApplicationCfg cfg = app.getAppConfiguration();
        cfg.companyName = "";
        DataHolder.getInstance().storeAppConfiguration(app, cfg);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View getConfig = settings.findViewById(R.id.btn_get_config);
        assertEquals(View.VISIBLE, getConfig.getVisibility());
        getConfig.performClick();
        // Fetching the configuration again finishes settings and restores the name from the
        // server.
        TestSupport.waitFor(settings::isFinishing);
        assertEquals("Demo Guards Ltd", app.getAppConfiguration().companyName);
    }

    @Test
    public void errorReplyShowsItsMessage() {
        AppContext app = TestSupport.app();
        // A configuration that holds only a phone and a domain is stored for a device the server
        // never registered, so the server answers with an error.
        ApplicationCfg cfg = new ApplicationCfg();
        cfg.phoneNumber = "+420777123456";
        cfg.domain = TestSupport.serverUrl();
        app.storeAppConfiguration(cfg);
        app.setIsAppInitialized(true);
        // The stored configuration is loaded into DataHolder so that SettingsActivity sees an
        // initialized app.
        DataHolder.getInstance().readAppConfiguration(app);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_get_config).performClick();
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The toast shows the server's error text, which includes the device's unique id.
        assertEquals("device " + app.getUniqueId() + " is not registered", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void qrCodeFillsTheFieldsAndRegisters() {
        SettingsActivity settings = TestSupport.openSettings();
        settings.findViewById(R.id.btn_config_with_qr).performClick();

        // The QR button opens CameraActivity for a result, with barcode detection switched on.
        Intent scan = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.getBooleanExtra(CameraActivity.CAMERA_INTENT_BARCODE_DETECTION, false));

        ArrayList<BarcodeDataModel> barcodes = new ArrayList<>();
        // The barcode's JSON carries the phone and the server URL that the typed fields would
        // otherwise hold.
        barcodes.add(new BarcodeDataModel(256, "{\"phone\":\"+420777123456\",\"domain\":\"" + TestSupport.serverUrl() + "\"}"));
        // Delivering the scan as a successful result makes settings fill the fields and register
        // without any typing.
        shadowOf(settings).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(BarcodeService.BARCODE_DETECTION_EXTRA, barcodes));
        TestSupport.waitFor(settings::isFinishing);

        assertTrue(TestSupport.app().getIsAppInitialized());
        assertEquals("Demo Guards Ltd", TestSupport.app().getAppConfiguration().companyName);
    }
}
