package com.welvomex.ichecker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import com.welvomex.ichecker.backend.model.ApplicationCfg;
import com.welvomex.ichecker.backend.restclient.WelvomexApiClient;
import com.welvomex.ichecker.frontend.activity.SettingsActivity;
import com.welvomex.ichecker.service.SendDataService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.CompanyServer;

/**
 * The company-server stand-in on a copy of its data file, with the app pointed at it.
 */
public final class TestSupport {
    public static CompanyServer server;
    public static Path dataFile;

    private TestSupport() {
    }

    public static void startServer() throws IOException {
        dataFile = Files.createTempFile("company", ".json");
        Files.copy(Paths.get(CompanyServer.DEFAULT_DATA_FILE), dataFile, StandardCopyOption.REPLACE_EXISTING);
        server = new CompanyServer(0, dataFile);
        WelvomexApiClient.DEFAULT_BASE_URL = server.getUrl();
        WelvomexApiClient.destroy();
        DataHolder.getInstance().setPressedButton(null);
    }

    public static void stopServer() throws IOException {
        server.stop();
        Files.deleteIfExists(dataFile);
    }

    public static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /** Settings on a fresh install, with the allowed domains fetched. */
    public static SettingsActivity openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        waitFor(() -> app().getAppAllowedDomains().length > 0);
        return settings;
    }

    public static void typeAndInitialize(SettingsActivity settings, String phone, String domain) {
        ((EditText) settings.findViewById(R.id.et_phone_number)).setText(phone);
        ((EditText) settings.findViewById(R.id.et_domain)).setText(domain);
        settings.findViewById(R.id.btn_initialize).performClick();
    }

    /** Registers the phone with the stand-in the way a user does, by its typed URL. */
    public static SettingsActivity register() {
        SettingsActivity settings = openSettings();
        typeAndInitialize(settings, "+420777123456", serverUrl());
        waitFor(settings::isFinishing);
        return settings;
    }

    /** Edits the stand-in's data file, as a person would while it runs. */
    public static void editData(Consumer<JsonObject> edit) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        edit.accept(data);
        Files.writeString(dataFile, data.toString());
    }

    /** The GPS fix the location manager reports next. */
    public static void simulateFix(double lat, double lng, long time) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(time);
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** SendDataService started the way the app starts it, with the reason as its extra. */
    public static ServiceController<SendDataService> startService(String reason) {
        Intent intent = new Intent(app(), SendDataService.class).putExtra(reason, true);
        return Robolectric.buildService(SendDataService.class, intent).create().startCommand(0, 1);
    }

    public static String serverUrl() {
        return server.getUrl().substring(0, server.getUrl().length() - 1);
    }

    /** Runs the main looper until the condition holds, while network tasks run on their threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A server that answers with these bodies in turn, the last one from then on, as a broken
     * server or a proxy may; it keeps the paths asked for.
     */
    public static final class Replies {
        public final Queue<String> bodies = new ConcurrentLinkedQueue<>();
        public final List<String> paths = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer http;

        public Replies(String... bodies) throws IOException {
            this.bodies.addAll(Arrays.asList(bodies));
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            http.createContext("/", exchange -> {
                paths.add(exchange.getRequestURI().getPath());
                byte[] body = (this.bodies.size() > 1 ? this.bodies.poll() : this.bodies.peek()).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
        }

        public String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        public void stop() {
            http.stop(0);
        }
    }

    /** Points the registered app at another server, as a changed domain in its settings would. */
    public static void useDomain(String domain) {
        ApplicationCfg cfg = app().getAppConfiguration();
        cfg.domain = domain;
        DataHolder.getInstance().storeAppConfiguration(app(), cfg);
        WelvomexApiClient.destroy();
    }
}
