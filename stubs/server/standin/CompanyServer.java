/*
 * Stand-in for the company's server, which can't be had here. A small JSON-RPC server on the
 * JDK's HTTP server that does what the app needs of the real one, from what it is sent:
 *   POST .../domains/              the allowed domains: the data file's rows and this server's own
 *   POST .../smart_guard/endpoint  init (registers params.imei with params.phone_number), config
 *                                  (the data file's configuration), event and heartbeat (logged,
 *                                  answered with the messages not yet given to that device and
 *                                  new_config when the configuration changed since it last got it)
 * The configuration and messages come from a JSON data file that a person can edit while it runs.
 * Start: java standin.CompanyServer PORT [DATA_FILE] (see the README).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CompanyServer {
    public static final String DEFAULT_DATA_FILE = "stubs/server/company.json";

    private final HttpServer server;
    private final Path dataFile;
    private final Map<String, String> phones = new HashMap<>();
    private final Map<String, String> sentConfigs = new HashMap<>();
    private final Map<String, Set<Integer>> sentMessages = new HashMap<>();
    /** Every event and heartbeat request from a registered device, in arrival order. */
    public final List<JsonObject> received = Collections.synchronizedList(new ArrayList<>());

    public CompanyServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        CompanyServer s = new CompanyServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA_FILE));
        System.out.println("company server stand-in on " + s.getUrl());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static class RpcError extends Exception {
        RpcError(String message) {
            super(message);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().toString();
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        int status = 200;
        try {
            JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            reply.add("id", request.get("id"));
            if (path.endsWith("domains/")) {
                reply.add("result", domains(exchange.getRequestHeaders().getFirst("Host")));
            } else if (path.endsWith("smart_guard/endpoint")) {
                reply.add("result", endpoint(request));
            } else {
                status = 404;
                throw new RpcError("no such path: " + path);
            }
        } catch (RpcError | RuntimeException e) {
            JsonObject data = new JsonObject();
            data.addProperty("message", e.getMessage());
            JsonObject error = new JsonObject();
            error.addProperty("code", -32000);
            error.addProperty("message", "Server error");
            error.add("data", data);
            reply.add("error", error);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject readData() throws RpcError {
        try {
            return JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new RpcError("cannot read " + dataFile + ": " + e.getMessage());
        }
    }

    /** Rows of [domain, protocol, id]; this server twice, by host (typed URLs) and by host:port (ids). */
    private JsonArray domains(String hostHeader) throws RpcError {
        JsonArray rows = new JsonArray();
        JsonElement listed = readData().get("allowed_domains");
        if (listed != null) {
            rows.addAll(listed.getAsJsonArray());
        }
        rows.add(row(hostHeader.replaceFirst(":\\d+$", ""), "1"));
        rows.add(row(hostHeader, "2"));
        return rows;
    }

    private static JsonArray row(String domain, String id) {
        JsonArray row = new JsonArray();
        row.add(domain);
        row.add("http");
        row.add(id);
        return row;
    }

    private JsonObject endpoint(JsonObject request) throws RpcError {
        String method = text(request, "method");
        JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
        String imei = text(params, "imei");
        if ("init".equals(method)) {
            String phone = text(params, "phone_number");
            if (imei.isEmpty() || phone.isEmpty()) {
                throw new RpcError("init needs a device id and a phone number");
            }
            phones.put(imei, phone);
            System.out.println("init: device " + imei + " registered with phone " + phone);
            return new JsonObject();
        }
        if (!phones.containsKey(imei)) {
            throw new RpcError("device " + imei + " is not registered");
        }
        JsonObject data = readData();
        JsonObject config = data.getAsJsonObject("config");
        switch (method) {
            case "config":
                sentConfigs.put(imei, config.toString());
                JsonObject result = new JsonObject();
                result.addProperty("version", "1");
                result.add("config", config);
                return result;
            case "event":
            case "heartbeat":
                System.out.println(method + " from " + imei + ": " + params);
                received.add(request);
                JsonObject answer = new JsonObject();
                JsonArray messages = newMessages(imei, data.getAsJsonArray("messages"));
                if (messages.size() > 0) {
                    answer.add("message", messages);
                }
                answer.addProperty("new_config", !config.toString().equals(sentConfigs.get(imei)));
                return answer;
            default:
                throw new RpcError("unknown method: " + method);
        }
    }

    private JsonArray newMessages(String imei, JsonArray messages) {
        JsonArray fresh = new JsonArray();
        Set<Integer> sent = sentMessages.computeIfAbsent(imei, k -> new HashSet<>());
        for (JsonElement message : messages == null ? new JsonArray() : messages) {
            if (sent.add(message.getAsJsonObject().get("id").getAsInt())) {
                fresh.add(message);
            }
        }
        return fresh;
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
