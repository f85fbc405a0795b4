/*
 * Robolectric tests that drive SendDataService and the home, message and about screens against a
 * local CompanyServer that is rebuilt for every test. setUp starts the server on a fresh copy of
 * its data file, empties its message list and registers the phone through the settings screen, so
 * each test begins with a configured app. A test stores events in AppContext or edits the server's
 * data, starts the service with a reason extra, then polls with TestSupport.waitFor until the
 * screen, the app's stores or the server's received requests show the result. sentTypes flattens
 * the received requests into event types so that their content and order can be compared.
 */
package com.welvomex.ichecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welvomex.ichecker.backend.model.BtnCfgModel;
import com.welvomex.ichecker.frontend.activity.AboutActivity;
import com.welvomex.ichecker.frontend.activity.HomeActivity;
import com.welvomex.ichecker.frontend.activity.MessageActivity;
import com.welvomex.ichecker.frontend.events.ButtonEvent;
import com.welvomex.ichecker.frontend.events.MsgConfirmEvent;
import com.welvomex.ichecker.frontend.events.NfcEvent;
import com.welvomex.ichecker.service.SendDataService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.CompanyServer;

/**
 * Sending, the server's messages and About, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * The registered application, set in setUp after registration and read by the helpers and
     * every test.
     */
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // The message list is emptied before registering, so the server holds no message unless a
        // test writes one itself, as serverMessageIsShownConfirmedAndReplayed does.
        TestSupport.editData(data -> data.add("messages", new JsonArray()));
        TestSupport.register();
        app = TestSupport.app();
        // Registration starts SendDataService, so the started-services record is cleared here;
        // tests that read getNextStartedService then see only the services they cause.
        shadowOf(app).clearStartedServices();
        // Tests wait for getLatestToast to become non-null, so any toast left over from
        // registration must not count.
        ShadowToast.reset();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the server and deletes the temporary copy of its data file.
        TestSupport.stopServer();
    }

    /**
     * Returns the "type" of every event in every received request, in arrival order; for example,
     * requests carrying [nfc, button] and then [message_confirm] give [nfc, button,
     * message_confirm]. A request whose params have no events, or a JSON null there, such as a
     * heartbeat, adds nothing.
     */
    private static List<String> sentTypes() {
        List<String> types = new ArrayList<>();
        // Iterates over a copy of the received list, not the list itself.
        for (JsonObject request : new ArrayList<>(TestSupport.server.received)) {
            JsonElement events = request.getAsJsonObject("params").get("events");
            for (JsonElement event : events == null || events.isJsonNull() ? new JsonArray() : events.getAsJsonArray()) {
                types.add(event.getAsJsonObject().get("type").getAsString());
            }
        }
        return types;
    }

    /**
     * Builds one ButtonEvent from the first configured button, so it needs the button
     * configuration that registration loaded.
     */
    private void storeButtonEvent() {
        BtnCfgModel cfg = DataHolder.getInstance().getButtonsConfiguration().get(0);
        List<ButtonEvent> events = new ArrayList<>();
        events.add(new ButtonEvent(cfg));
        app.storeButtonEvents(events);
    }

    @Test
    public void storedEventsGoAsOneEventAndAreCleared() {
        storeButtonEvent();
        NfcEvent nfc = new NfcEvent();
        nfc.data.uid = "04a17f";
        app.storeNFCTagRecords(Collections.singletonList(nfc));
        MsgConfirmEvent confirm = new MsgConfirmEvent();
        confirm.data.id = 7;
        app.storeAllMessageConfirmEvent(confirm);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView count = home.findViewById(R.id.tv_buffer_cnt);
        // Three items are buffered: one button event, one NFC record and one message confirmation.
        assertEquals("3", count.getText().toString());

        TestSupport.startService(SendDataService.SERVICE_BUTTON_PRESSED);
        // The counter falling to "0" shows that the app took the reply, cleared its stores and
        // that home redrew.
        TestSupport.waitFor(() -> "0".equals(count.getText().toString()));

        assertEquals(1, TestSupport.server.received.size());
        assertEquals("event", TestSupport.server.received.get(0).get("method").getAsString());
        // The events go in one request in the order nfc, button, message_confirm, which is not the
        // order in which they were stored.
        assertEquals(List.of("nfc", "button", "message_confirm"), sentTypes());
        JsonObject params = TestSupport.server.received.get(0).getAsJsonObject("params");
        // The location travels inside the button event's data (lat), not as a gps field of the
        // request, and the optional image, note and NFC fields are left out when they are unset.
        assertFalse(params.has("gps"));
        JsonObject button = params.getAsJsonArray("events").get(1).getAsJsonObject().getAsJsonObject("data");
        assertTrue(button.has("lat"));
        assertFalse(button.has("img") || button.has("note") || button.has("nfc"));
        assertTrue(app.getAllButtonEvents().isEmpty());
        assertTrue(app.getNFCTagRecords().isEmpty());
        assertTrue(app.getAllMessageConfirmEvents().isEmpty());
    }

    @Test
    public void withNothingStoredAHeartbeatIsSentAndTheAlarmStartsTheServiceAgain() {
        ServiceController<SendDataService> service = TestSupport.startService(SendDataService.SERVICE_PERIODIC_START);
        // A periodic start with nothing stored still sends exactly one request, a heartbeat
        // carrying gps and a positive timestamp.
        TestSupport.waitFor(() -> TestSupport.server.received.size() == 1);
        JsonObject heartbeat = TestSupport.server.received.get(0);
        assertEquals("heartbeat", heartbeat.get("method").getAsString());
        assertTrue(heartbeat.getAsJsonObject("params").has("gps"));
        assertTrue(heartbeat.getAsJsonObject("params").get("timestamp").getAsLong() > 0);

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The next alarm is expected at exactly START_SERVICE_PERIOD after the current elapsed
        // time; waitFor only calls idle(), which does not move the clock forward.
        assertEquals(SystemClock.elapsedRealtime() + SendDataService.START_SERVICE_PERIOD, alarm.triggerAtTime);
        shadowOf(app).clearStartedServices();
        // Firing the alarm must start SendDataService again with the periodic-start extra set, so
        // the heartbeat cycle keeps going.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(SendDataService.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra(SendDataService.SERVICE_PERIODIC_START, false));

        // the wake lock lasts the heartbeat period of 5 minutes; destroyed, the service lets all go
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // One minute into the period, the most recent wake lock is still held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        service.destroy();
        // Destroying the service has to unregister every network callback.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        // No main-looper task may remain scheduled for a later time, so nothing the service
        // delayed stays pending after destroy.
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis());
    }

    @Test
    public void unreadableReplyIsShownAndTheEventsKept() throws Exception {
        storeButtonEvent();
        // This server answers every request with an HTML sign-in page instead of JSON, as a
        // captive Wi-Fi portal would.
        TestSupport.Replies page = new TestSupport.Replies("<html><body>Sign in to this Wi-Fi</body></html>");
        TestSupport.useDomain(page.url());
        TestSupport.startService(SendDataService.SERVICE_BUTTON_PRESSED);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);

        // Exactly one request reaches the endpoint path, so the unreadable reply is not retried
        // within this wait, and the button event stays stored.
        assertEquals(List.of("/smart_guard/endpoint"), page.paths);
        assertEquals(1, app.getAllButtonEvents().size());
        page.stop();
    }

    @Test
    public void failedSendShowsTheErrorAndIsTriedAgainAfterAMinute() throws Exception {
        storeButtonEvent();
        // The URL is kept so that a new server can be started on the same port later.
        String url = TestSupport.server.getUrl();
        TestSupport.server.stop();
        TestSupport.startService(SendDataService.SERVICE_BUTTON_PRESSED);
        TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The error toast names the host the app failed to reach.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
        assertEquals(1, app.getAllButtonEvents().size());

        // the server is back (and learns the device again); the retry comes a minute after the failure
        TestSupport.server = new CompanyServer(Integer.parseInt(url.replaceAll(".*:(\\d+)/", "$1")), TestSupport.dataFile);
        TestSupport.register();
        // Fifty seconds of looper time bring no request and ten more do, which brackets the
        // one-minute retry delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(TestSupport.server.received.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.waitFor(() -> app.getAllButtonEvents().isEmpty());
        // The retry sends the single stored button event and nothing else.
        assertEquals(List.of("button"), sentTypes());
    }

    @Test
    public void systemChangesBecomeSystemEventsThatAreSent() {
        // each round waits for the app to take the reply, which clears whatever is stored by then
        int[] replies = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies[0]++;
            }
        }, new IntentFilter("com.welvomex.ichecker.DATA_SEND"));
        TestSupport.startService(SendDataService.SERVICE_PERIODIC_START);
        // The first round is the heartbeat from the periodic start, which carries no events.
        TestSupport.waitFor(() -> replies[0] == 1);

        // NFC switched off, the GPS provider disabled with a location-mode change, and a clock
        // change, all posted before the second reply.
        app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.MODE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        TestSupport.waitFor(() -> replies[0] == 2);
        // The second round carries exactly the three events caused by those broadcasts.
        assertEquals(3, sentTypes().size());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Network loss is simulated by removing the active network and calling onLost on every
        // registered callback; the looper then advances by NETWORK_LOST_TIMEOUT so the app's
        // delayed handling of the loss runs.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SendDataService.NETWORK_LOST_TIMEOUT));

        TestSupport.waitFor(() -> replies[0] == 3);
        List<String> systemTypes = new ArrayList<>();
        for (JsonObject request : TestSupport.server.received) {
            JsonElement events = request.getAsJsonObject("params").get("events");
            // Unlike sentTypes, this reads data.type, the kind of system event, and it does not
            // guard against a JSON null events value.
            for (JsonElement event : events == null ? new JsonArray() : events.getAsJsonArray()) {
                systemTypes.add(event.getAsJsonObject().getAsJsonObject("data").get("type").getAsString());
            }
        }
        // no_data_channel comes only in the third round, after the network-loss timeout.
        assertEquals(List.of("no_permission_NFC", "no_permission_GPS", "system_clock_change", "no_data_channel"), systemTypes);
    }

    @Test
    public void newConfigurationIsFetchedAndHomeRedraws() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView title = home.findViewById(R.id.action_bar_title);
        // The first title comes from the company name in the data file as copied at setUp.
        assertEquals("Demo Guards Ltd", title.getText().toString());
        // Editing the running server's data changes the configuration that the next fetch returns.
        TestSupport.editData(data -> data.getAsJsonObject("config").getAsJsonObject("company")
                .addProperty("company_name", "Night Owls Ltd"));

        // A heartbeat start is expected to fetch the changed configuration, so both home's title
        // and the stored ApplicationCfg take the new name.
        TestSupport.startService(SendDataService.SERVICE_HEARTBEAT);
        TestSupport.waitFor(() -> "Night Owls Ltd".equals(title.getText().toString()));
        assertEquals("Night Owls Ltd", app.getAppConfiguration().companyName);
    }

    @Test
    public void serverMessageIsShownConfirmedAndReplayed() throws Exception {
        TestSupport.editData(data -> {
            JsonObject message = new JsonObject();
            message.addProperty("id", 42);
            // The message body links to close_window.this; the message screen treats a tap on that
            // link as acceptance and closes.
            message.addProperty("body", "<p>Check gate 3. <a href=\"http://close_window.this\">Done</a></p>");
            message.addProperty("need_confirm", true);
            JsonArray messages = new JsonArray();
            messages.add(message);
            data.add("messages", messages);
        });
        TestSupport.startService(SendDataService.SERVICE_PERIODIC_START);
        // The periodic start's reply delivers message 42 into the app's store and opens
        // MessageActivity.
        TestSupport.waitFor(() -> !app.getServerMessages().isEmpty());
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), shown.getComponent().getClassName());

        // not accepted yet: leaving the screen brings it back
        ActivityController<MessageActivity> first = Robolectric.buildActivity(MessageActivity.class, shown).setup();
        // While the message is not yet accepted, pausing the screen starts MessageActivity again.
        first.pause();
        assertEquals(MessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A second instance is built from the same intent to go on with the test after the pause.
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, shown).setup().get();
        WebView body = message.findViewById(R.id.wv_server_message);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Check gate 3."));
        // The started-services record is cleared so that the next check sees only the service
        // started by the confirmation.
        shadowOf(app).clearStartedServices();
        // Simulates the user tapping the close link inside the WebView.
        body.getWebViewClient().shouldOverrideUrlLoading(body, new LinkRequest("http://close_window.this"));
        // Accepting the message finishes the screen, removes the message from the store, stores a
        // confirmation with id 42 and starts the service with SERVER_MESSAGE_CONFIRMED.
        assertTrue(message.isFinishing());
        assertTrue(app.getServerMessages().isEmpty());
        assertEquals(42, app.getAllMessageConfirmEvents().get(0).data.id);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(SendDataService.SERVER_MESSAGE_CONFIRMED, false));

        // Earlier requests are cleared so that sentTypes reflects only the confirmation send.
        TestSupport.server.received.clear();
        TestSupport.startService(SendDataService.SERVER_MESSAGE_CONFIRMED);
        TestSupport.waitFor(() -> app.getAllMessageConfirmEvents().isEmpty());
        assertEquals(List.of("message_confirm"), sentTypes());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.action_bar_last_msg_btn).performClick();
        Intent replay = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), replay.getComponent().getClassName());
        MessageActivity again = Robolectric.buildActivity(MessageActivity.class, replay).setup().get();
        assertTrue(shadowOf((WebView) again.findViewById(R.id.wv_server_message)).getLastLoadDataWithBaseURL().data.contains("Check gate 3."));
        assertTrue(app.getAllMessageConfirmEvents().isEmpty());
    }

    @Test
    public void settingsButtonOpensAboutWithTheCompanysText() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.action_bar_settings_btn).performClick();
        Intent about = shadowOf(home).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        WebView text = activity.findViewById(R.id.wv_company_about);
        // The About page shows the company's about text exactly as the data file holds it.
        assertEquals("<h1>Demo Guards Ltd</h1><p>Night patrols and site checks.</p>", shadowOf(text).getLastLoadDataWithBaseURL().data);
    }

    /**
     * A minimal WebResourceRequest for a main-frame GET that the user tapped, with no headers; it
     * lets the test call the WebViewClient's shouldOverrideUrlLoading directly with any URL.
     */
    private static class LinkRequest implements WebResourceRequest {
        private final Uri url;

        LinkRequest(String url) {
            this.url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return url; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
