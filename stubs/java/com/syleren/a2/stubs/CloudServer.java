/*
 * Each request is read (gunzipped when marked gzip), optionally stalled, checked against this
 * instance's random bearer token, then routed under the instance lock so the in-memory maps never
 * change concurrently. A new server has a new token and port, so configure must be called again
 * for it. Parse failures answer 400 and other exceptions 500.
 */
package com.syleren.a2.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's cloud, archive and identity server (a game's server and a sign-in
 * service): one loopback HTTP server answering the paths the app names, each request checked for
 * the bearer token (401 without it). It stores what it is sent and answers from that:
 * LAN sessions and their updates, archive records and their uploaded originals, identity
 * selections (a registration makes a person, a recognition finds the person registered with the
 * same face), and player data per person with a revision that a sync must name.
 * configure() writes the app's own configuration files pointing at it.
 */
public final class CloudServer {
    public final String token;
    public final int port;
    /** While positive, each answer waits this long first (for timeouts and busy lanes). */
    public volatile long stallMillis;
    private final HttpServer server;
    private final Map<String, JSONArray> sessions = new LinkedHashMap<>();
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, JSONObject> selections = new LinkedHashMap<>();
    private final Map<String, JSONObject> faces = new LinkedHashMap<>();
    private final Map<String, JSONObject> players = new LinkedHashMap<>();

    public CloudServer() throws IOException {
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        port = server.getAddress().getPort();
    }

    /** Writes siyi-cloud.json and siyi-identity.json (the legacy configuration the app reads) into filesDir. */
    public void configure(File filesDir, int readTimeoutMs) throws IOException {
        String configuration = "{\"url\":\"http://127.0.0.1:" + port + "\",\"token\":\"" + token
                + "\",\"connect_timeout_ms\":2000,\"read_timeout_ms\":" + readTimeoutMs
                + ",\"request_timeout_ms\":" + readTimeoutMs + "}";
        Files.writeString(new File(filesDir, "siyi-cloud.json").toPath(), configuration);
        Files.writeString(new File(filesDir, "siyi-identity.json").toPath(), configuration);
    }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                        ? new GZIPInputStream(in).readAllBytes() : in.readAllBytes();
            }
            if (stallMillis > 0) Thread.sleep(stallMillis);
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, new JSONObject().put("code", "LAN_AUTH_REQUIRED"));
                return;
            }
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            // PUT bodies are file uploads, so they are kept raw and never parsed as JSON.
            JSONObject body = raw.length == 0 || method.equals("PUT") ? new JSONObject()
                    : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            synchronized (this) { route(exchange, method, path, body, raw); }
        } catch (JSONException e) {
            send(exchange, 400, "{\"code\":\"LAN_INVALID_INPUT\"}");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            send(exchange, 500, "{\"code\":\"LAN_COMPUTE_FAILED\"}");
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, JSONObject body, byte[] raw) throws Exception {
        String[] part = path.split("/");
        // Only lowercase hyphenated UUIDs collapse to {id}; any other id keeps the literal path
        // and falls through to 404.
        String key = method + " " + path.replaceAll("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}", "{id}");
        switch (key) {
            case "GET /health" -> send(exchange, 200, new JSONObject().put("status", "ok").put("sessions", sessions.size()));
            case "POST /v1/session/start" -> {
                String id = UUID.randomUUID().toString();
                sessions.put(id, new JSONArray());
                send(exchange, 200, new JSONObject().put("session_id", id).put("started", body));
            }
            case "POST /v1/session/update", "POST /v1/session/results" -> {
                JSONArray updates = sessions.get(body.optString("session_id"));
                if (updates == null) { send(exchange, 404, new JSONObject().put("code", "LAN_SESSION_MISSING")); return; }
                if (key.endsWith("update")) updates.put(body.opt("update"));
                send(exchange, 200, new JSONObject().put("session_id", body.getString("session_id")).put("updates", updates));
            }
            case "POST /v1/storage/status" -> {
                long bytes = 0;
                for (byte[] file : files.values()) bytes += file.length;
                send(exchange, 200, new JSONObject().put("sessions", sessions.size()).put("records", records.size()).put("bytes", bytes));
            }
            case "POST /v1/records" -> send(exchange, 200, new JSONObject().put("records", new JSONArray(records.values())));
            case "GET /api/v1/capabilities" -> send(exchange, 200, new JSONObject().put("upload", "gzip")
                    .put("identity", true).put("player_data", true));
            case "POST /api/v1/records" -> {
                String id = UUID.randomUUID().toString();
                JSONObject record = new JSONObject(body.toString()).put("record_id", id).put("uploaded", false);
                records.put(id, record);
                send(exchange, 201, record);
            }
            case "PUT /api/v1/records/{id}/file" -> {
                JSONObject record = records.get(part[4]);
                if (record == null) { send(exchange, 404, new JSONObject().put("code", "LAN_INVALID_INPUT")); return; }
                files.put(part[4], raw);
                record.put("uploaded", true).put("size_bytes", raw.length)
                        .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw)));
                send(exchange, 200, record);
            }
            case "GET /api/v1/records/{id}", "GET /api/v1/records/by-request/{id}" -> {
                JSONObject found = null;
                for (JSONObject record : records.values())
                    if (part[part.length - 1].equals(record.optString(part.length == 6 ? "request_id" : "record_id"))) found = record;
                if (found == null) send(exchange, 404, new JSONObject().put("code", "RECORD_NOT_FOUND"));
                else send(exchange, 200, found);
            }
            case "POST /api/v1/identity/selections" -> select(exchange, body);
            case "GET /api/v1/identity/selections/{id}" -> {
                JSONObject selection = selections.get(part[5]);
                if (selection == null) send(exchange, 404, new JSONObject().put("code", "LAN_INVALID_INPUT"));
                else send(exchange, 200, selection);
            }
            case "POST /api/v1/player-data/read", "POST /api/v1/player-data/sync" -> player(exchange, key.endsWith("sync"), body);
            default -> send(exchange, 404, new JSONObject().put("code", "LAN_INVALID_INPUT"));
        }
    }

    /** A registration makes a person for the face it is sent; a recognition finds that person again. */
    private void select(HttpExchange exchange, JSONObject body) throws Exception {
        String kind = body.optString("kind"), face = body.optString("face");
        if (face.isEmpty() || !kind.matches("recognition|registration")) {
            send(exchange, 400, new JSONObject().put("code", "LAN_INVALID_INPUT"));
            return;
        }
        JSONObject selection = new JSONObject().put("selection_id", UUID.randomUUID().toString()).put("kind", kind)
                .put("request_key", body.optString("request_key"));
        JSONObject person = faces.get(face);
        if (kind.equals("registration")) {
            person = new JSONObject().put("person_id", UUID.randomUUID().toString()).put("display_name", body.optString("display_name"));
            faces.put(face, person);
        }
        if (person != null) selection.put("person_id", person.getString("person_id")).put("display_name", person.getString("display_name"));
        else selection.put("matched", false);
        selections.put(selection.getString("selection_id"), selection);
        send(exchange, 200, selection);
    }

    /** Player data of a person whose proof names one of this server's selections for that person. */
    private void player(HttpExchange exchange, boolean sync, JSONObject body) throws Exception {
        String person = body.optString("person_id");
        JSONObject proof = body.optJSONObject("proof_ref");
        boolean proven = false;
        for (JSONObject selection : selections.values())
            proven |= proof != null && person.equals(selection.optString("person_id"))
                    && selection.optString("request_key").equals(proof.optString("request_key"));
        if (!proven) { send(exchange, 403, new JSONObject().put("code", "PERSON_NOT_CONFIRMED")); return; }
        JSONObject current = players.computeIfAbsent(person, id -> new JSONObject(Map.of("person_id", id,
                "schema_version", 1, "revision", 0, "data", new JSONObject(), "updated_at", Instant.EPOCH.toString())));
        if (sync) {
            // A sync must name the current revision: with revision 3 stored, base_revision 3
            // stores the data as 4, and anything else gets 409 with the current copy.
            if (body.getLong("base_revision") != current.getLong("revision")) {
                send(exchange, 409, new JSONObject().put("code", "PLAYER_DATA_CONFLICT").put("current", current));
                return;
            }
            current.put("revision", current.getLong("revision") + 1).put("data", body.getJSONObject("data"))
                    .put("updated_at", Instant.now().toString());
            if (body.has("display_name")) current.put("display_name", body.getString("display_name"));
        }
        send(exchange, 200, current);
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
