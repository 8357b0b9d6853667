/*
 * Forwards requests from a WebView page and from native callers to a configured LAN server over
 * HTTP(S), and delivers every outcome as a JSON message through the supplied BiConsumer, keyed by
 * the caller's id. Each entry point first validates its input, then hands off to the shared
 * private request method. That method claims a per-lane busy flag, runs the exchange on a
 * four-thread pool, and arms a whole-request deadline on a separate scheduler. It maps the HTTP
 * status and the server's error code to a small set of public codes. close() sets a flag that
 * stops new work and suppresses further replies, then disconnects live connections and shuts both
 * executors down.
 */
package com.syleren.a2.watersort.device;

import android.os.SystemClock;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LanBridge {
    /**
     * Cap of 8,388,608 bytes, applied to request bodies and to the response bytes read back.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Upstream error codes in this set are passed to the caller unchanged. Any other code on a
     * failed generic request becomes LAN_UPSTREAM_INVALID_RESPONSE.
     */
    private static final Set<String> ERRORS = Set.of(
            "LAN_BUSY", "LAN_SEQUENCE", "LAN_SESSION_MISSING", "LAN_COMPUTE_FAILED", "LAN_MODEL_MISSING",
            "LAN_INVALID_INPUT", "LAN_INVALID_RESPONSE", "LAN_NOT_CONFIGURED", "LAN_AUTH_REQUIRED",
            "LAN_FORBIDDEN", "LAN_GATEWAY_TIMEOUT", "LAN_UPSTREAM_UNAVAILABLE",
            "LAN_UPSTREAM_INVALID_RESPONSE", "LAN_TLS_FAILED", "LAN_STORAGE_UNAVAILABLE");
    private final SiyiCloudConfiguration.Loaded loaded;
    private final BiConsumer<String, JSONObject> deliver;
    private final ExecutorService io = Executors.newFixedThreadPool(4);
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor();
    /**
     * One flag per lane, five in all, indexed by the lane number. A set flag means that lane
     * already has a request in flight.
     */
    private final AtomicBoolean[] busy = {
            new AtomicBoolean(), new AtomicBoolean(), new AtomicBoolean(),
            new AtomicBoolean(), new AtomicBoolean()
    };
    private final AtomicBoolean compactingArchives = new AtomicBoolean();
    /**
     * Holds the live connection of each lane so close() can disconnect it. Because a lane runs
     * only one request at a time, each key maps to at most one connection.
     */
    private final ConcurrentHashMap<Integer, HttpURLConnection> active = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public LanBridge(
            SiyiCloudConfiguration.Loaded loaded,
            BiConsumer<String, JSONObject> deliver
    ) { this.loaded = loaded; this.deliver = deliver; }

    /**
     * Returns the configuration's public view as JSON. When no configuration loaded, it returns an
     * object holding only the load failure code.
     */
    @JavascriptInterface public String configuration() {
        try {
            SiyiCloudConfiguration c = loaded.value();
            JSONObject out = c == null ? new JSONObject().put("code", loaded.code()) : c.publicView();
            return out.toString();
        } catch (JSONException ignored) { throw new IllegalStateException("LAN_NOT_CONFIGURED");}
    }

    /**
     * Milliseconds since boot from a clock that never jumps backwards, returned as a double so
     * page script can read it as a number.
     */
    @JavascriptInterface public double monotonicNow() { return SystemClock.elapsedRealtime();}

    /**
     * Input is checked in this order: id, then body size, then configuration. So an oversized body
     * gets LAN_INVALID_INPUT 400 even when no configuration loaded.
     */
    @JavascriptInterface public void request(String id, String origin, String path, String body) {
        SiyiCloudConfiguration c = loaded.value();
        // With an invalid id, or after close, nothing is delivered at all.
        if (!validId(id)) return;
        // length() counts UTF-16 chars, not bytes. The byte count is checked again before sending.
        if (body == null || body.length() > MAX_BYTES) {
            reply(deliver, id, false, null, "LAN_INVALID_INPUT", 400, false, null); return;
        }
        if (c == null) { reply(deliver, id, false, null, loaded.code(), null, false, null); return; }
        final String endpoint;
        final int lane;
        // The endpoint is resolved from the configured base URL, the page origin and the path, and
        // the path also selects the lane. An origin or path that LanEndpoint rejects gives 400.
        try { endpoint = LanEndpoint.bound(c.url, origin, path); lane = LanEndpoint.lane(path); }
        catch (IllegalArgumentException ignored) {
            reply(deliver, id, false, null, "LAN_INVALID_INPUT", 400, false, null); return;
        }
        // Only the path "/health" is sent as GET; every other path goes out as POST.
        final boolean get = "/health".equals(path);
        request(deliver, id, c, endpoint, lane, get ? "GET" : "POST", body, null, 0, null, false);
    }

    private boolean validId(String id) {
        // Ids are 1 to 80 letters, digits or hyphens. The closed flag is checked here, so every
        // entry point turns silent after close().
        return !closed && id != null && id.matches("[A-Za-z0-9-]{1,80}");
    }

    void archiveRequest(
            String id,
            String path,
            String body,
            java.io.File file,
            long bytes,
            String digest,
            BiConsumer<String, JSONObject> deliver
    ) {
        if (!validId(id)) return;
        SiyiCloudConfiguration configuration = loaded.value();
        if (configuration == null) {
            reply(deliver, id, false, null, loaded.code(), null, false, null);
            return;
        }
        if (body == null || body.length() > MAX_BYTES) {
            reply(deliver, id, false, null, "LAN_INVALID_INPUT", 400, false, null);
            return;
        }
        // A null method means the path is not an archive route.
        String method = LanEndpoint.archiveMethod(path);
        // A PUT uploads a local file, so it needs the file, a positive size and a lowercase 64-hex
        // SHA-256 to verify the file against before sending.
        if (method == null || ("PUT".equals(method)
                && (file == null || bytes <= 0 || digest == null || !digest.matches("[a-f0-9]{64}")))) {
            reply(deliver, id, false, null, "LAN_INVALID_INPUT", 400, false, null);
            return;
        }
        // Archive traffic always runs on lane 3. It accepts any 2xx as success and may pass
        // UPLOAD_IN_PROGRESS through.
        request(deliver, id, configuration,
                configuration.url + path, 3, method, body, file, bytes, digest, true);
    }

    void playerRequest(String id, String operation, String body, BiConsumer<String, JSONObject> deliver) {
        if (!validId(id)) return;
        SiyiCloudConfiguration configuration = loaded.value();
        if (configuration == null) {
            reply(deliver, id, false, null, loaded.code(), null, false, null);
            return;
        }
        String forwardedPath;
        try { forwardedPath = SiyiPlayerDataRequest.path(operation); } catch (IllegalArgumentException ignored) {
            reply(deliver, id, false, null, "PLAYER_DATA_INVALID_REQUEST", 400, false, null); return;
        }
        // The limit is 1,048,576 UTF-8 bytes and breaking it gives 413. The operation is checked
        // first, so a bad operation gets 400 whatever the body size.
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 1_048_576) {
            reply(deliver, id, false, null, "PLAYER_DATA_INVALID_REQUEST", 413, false, null); return;
        }
        // Player traffic always runs on lane 4. That lane alone gets the conflict payload and the
        // player-data error codes.
        request(deliver, id, configuration, configuration.url + forwardedPath,
                4, "POST", body, null, 0, null, true);
    }

    private void request(
            final BiConsumer<String, JSONObject> deliver,
            final String id,
            final SiyiCloudConfiguration c,
            final String endpoint,
            final int lane,
            final String verb,
            final String body,
            final java.io.File original,
            final long originalBytes,
            final String originalSha256,
            final boolean archiveOrPlayer
    ) {
        // The flag is claimed before work is queued and cleared either in the worker's finally
        // block or in the rejection handler. A second call on a busy lane gets LAN_BUSY 503 at
        // once.
        if (!busy[lane].compareAndSet(false, true)) {
            reply(deliver, id, false, null, "LAN_BUSY", 503, false, null); return;
        }
        try { io.execute(() -> {
            HttpURLConnection connection = null;
            ArchiveOriginal.Upload upload = null;
            ScheduledFuture<?> timeout = null;
            AtomicBoolean timedOut = new AtomicBoolean();
            try {
                // The file is checked against its expected size and digest on the worker thread,
                // before any connection is opened. A mismatch gives SIYI_ARCHIVE_LOCAL_FILE with
                // no status.
                if ("PUT".equals(verb)) {
                    // The handle from uploading is closed in the finally block whether or not the
                    // upload goes ahead.
                    upload = ArchiveOriginal.uploading(original);
                    // A local file that cannot be verified is reported like a mismatching one
                    boolean stable;
                    try {
                        stable = ArchiveOriginal.matches(original, originalBytes, originalSha256);
                    } catch (IOException ignored) {
                        stable = false;
                    }
                    if (!stable) {
                        reply(deliver, id, false, null, "SIYI_ARCHIVE_LOCAL_FILE", null, false, null);
                        return;
                    }
                }
                HttpURLConnection candidate = (HttpURLConnection) URI.create(endpoint).toURL().openConnection();
                connection = candidate;
                // HTTPS connections use the configuration's socket factory rather than the
                // platform default.
                if (candidate instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) candidate).setSSLSocketFactory(c.socketFactory);
                }
                // The connection is registered before the deadline is armed, so close() can reach
                // it from the first moment it might block.
                active.put(lane, candidate);
                // This deadline bounds the whole exchange, beyond the separate connect and read
                // timeouts. Firing it disconnects the socket, and the worker's resulting
                // IOException, or its later timedOut check, turns into LAN_GATEWAY_TIMEOUT 504.
                timeout = deadlines.schedule(() -> {
                    timedOut.set(true);
                    candidate.disconnect();
                }, c.requestTimeoutMs, TimeUnit.MILLISECONDS);
                // Redirects are not followed. A 3xx reply goes through the error mapping and is
                // marked retryable.
                candidate.setInstanceFollowRedirects(false);
                candidate.setConnectTimeout(c.connectTimeoutMs);
                candidate.setReadTimeout(c.readTimeoutMs);
                candidate.setRequestProperty("Content-Type", "application/json");
                candidate.setRequestProperty("Authorization", "Bearer " + c.token);
                candidate.setRequestMethod(verb);
                final byte[] payload;
                if ("PUT".equals(verb)) {
                    candidate.setDoOutput(true);
                    candidate.setRequestProperty("Content-Encoding", "gzip");
                    // The gzip output length is not known ahead of time, so the body is streamed
                    // in 64 KiB chunks instead of a fixed length.
                    candidate.setChunkedStreamingMode(64 * 1024);
                    try (InputStream source = ArchiveOriginal.open(original);
                         OutputStream output = new GZIPOutputStream(candidate.getOutputStream(), 64 * 1024)) {
                        byte[] buffer = new byte[64 * 1024];
                        for (int read; (read = source.read(buffer)) != -1; ) output.write(buffer, 0, read);
                    }
                    payload = null;
                } else if ("POST".equals(verb)) {
                    payload = body.getBytes(StandardCharsets.UTF_8);
                    // This byte check catches bodies that passed the char count. For example,
                    // 5,000,000 chars that each take two UTF-8 bytes make 10,000,000 bytes, which
                    // is over the cap and gives 413.
                    if (payload.length > MAX_BYTES) {
                        reply(deliver, id, false, null, "LAN_INVALID_INPUT", 413, false, null);
                        return;
                    }
                    candidate.setDoOutput(true);
                    candidate.setFixedLengthStreamingMode(payload.length);
                    try (OutputStream output = candidate.getOutputStream()) { output.write(payload); }
                } else payload = null;
                int status = candidate.getResponseCode();
                // Auth failures are reported before any body is read. The X-Request-ID header is
                // kept, subject to the pattern check in reply.
                if (status == 401 || status == 403) {
                    String requestId = candidate.getHeaderField("X-Request-ID");
                    reply(deliver, id, false, null,
                            status == 401 ? "LAN_AUTH_REQUIRED" : "LAN_FORBIDDEN",
                            status, false, requestId);
                    return;
                }
                // Generic requests succeed only on 200. For example, a 201 on a generic request is
                // read from the error stream and mapped as a failure.
                boolean success = archiveOrPlayer ? status >= 200 && status < 300 : status == 200;
                InputStream stream = success ? candidate.getInputStream() : candidate.getErrorStream();
                if (stream == null) {
                    reply(deliver, id, false, null, "LAN_UPSTREAM_INVALID_RESPONSE", status, true, null);
                    return;
                }
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream input = stream) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Reading stops as soon as the running total would pass the cap, so at
                        // most 8 MiB is ever buffered.
                        if (response.size() + read > MAX_BYTES) {
                            reply(deliver, id, false, null,
                                    "LAN_UPSTREAM_INVALID_RESPONSE", status, true, null);
                            return;
                        }
                        response.write(buffer, 0, read);
                    }
                }
                JSONObject decoded;
                try { decoded = new JSONObject(response.toString(StandardCharsets.UTF_8.name())); }
                catch (JSONException e) {
                    reply(deliver, id, false, null,
                            "LAN_UPSTREAM_INVALID_RESPONSE", status, true, null);
                    return;
                }
                // If the deadline fired but the read still finished, the body is discarded and the
                // request is reported as timed out.
                if (timedOut.get()) {
                    reply(deliver, id, false, null, "LAN_GATEWAY_TIMEOUT", 504, true, null);
                    return;
                }
                if (success) {
                    reply(deliver, id, true, decoded, null, status, false, null);
                    return;
                }
                // A player-data conflict carrying a current object is returned with only
                // whitelisted fields of that object copied.
                if (lane == 4 && status == 409
                        && "PLAYER_DATA_CONFLICT".equals(decoded.optString("code"))
                        && decoded.optJSONObject("current") != null) {
                    JSONObject source = decoded.getJSONObject("current");
                    JSONObject current = new JSONObject();
                    for (String field : new String[]{"person_id", "display_name", "schema_version",
                            "revision", "data", "updated_at"}) {
                        if (source.has(field)) current.put(field, source.get(field));
                    }
                    reply(deliver, id, false, new JSONObject().put("current", current),
                            "PLAYER_DATA_CONFLICT", status, false,
                            candidate.getHeaderField("X-Request-ID"));
                    return;
                }
                String errorCode = decoded.optString("code");
                if (status == 401) {
                    errorCode = "LAN_AUTH_REQUIRED";
                } else if (status == 403) {
                    errorCode = "LAN_FORBIDDEN";
                } else if (status == 504) {
                    errorCode = "LAN_GATEWAY_TIMEOUT";
                } else {
                    // Archive and player routes also pass UPLOAD_IN_PROGRESS through, and lane 4
                    // passes the player-data codes below. Anything else is replaced, so an
                    // upstream code of FOO with status 400 reaches the caller as
                    // LAN_UPSTREAM_INVALID_RESPONSE.
                    boolean publicLanError = ERRORS.contains(errorCode);
                    boolean uploadInProgress = archiveOrPlayer && "UPLOAD_IN_PROGRESS".equals(errorCode);
                    boolean playerDataError = lane == 4 && Set.of(
                            "PLAYER_DATA_INVALID", "PLAYER_DATA_INVALID_REQUEST",
                            "PLAYER_DATA_SCHEMA_UNSUPPORTED", "PLAYER_DATA_REQUEST_CONFLICT",
                            "PLAYER_DATA_TOO_LARGE", "PLAYER_DATA_UNAVAILABLE",
                            "PERSON_NOT_CONFIRMED", "IDENTITY_UNAVAILABLE").contains(errorCode);
                    if (!publicLanError && !uploadInProgress && !playerDataError) {
                        errorCode = "LAN_UPSTREAM_INVALID_RESPONSE";
                    }
                }
                // Failures with status 500 or above are retryable except LAN_BUSY, and 3xx is
                // retryable too. For example, 503 with LAN_BUSY is not retryable, 502 with
                // LAN_UPSTREAM_UNAVAILABLE is, and 400 is not.
                boolean retryable = (status >= 500 && !errorCode.equals("LAN_BUSY"))
                        || (status >= 300 && status < 400);
                reply(deliver, id, false, null, errorCode,
                        status, retryable, decoded.optString("requestId", null));
            } catch (JSONException ignored) {
                reply(deliver, id, false, null, "LAN_UPSTREAM_INVALID_RESPONSE", null, true, null);
            } catch (SSLException ignored) {
                reply(deliver, id, false, null, "LAN_TLS_FAILED", null, true, null);
            } catch (SocketTimeoutException ignored) {
                reply(deliver, id, false, null, "LAN_GATEWAY_TIMEOUT", 504, true, null);
            } catch (IOException ignored) {
                // A disconnect made by the deadline surfaces as an IOException, and timedOut tells
                // that case (504) apart from a plain network failure (502).
                reply(deliver, id, false, null,
                        timedOut.get() ? "LAN_GATEWAY_TIMEOUT" : "LAN_UPSTREAM_UNAVAILABLE",
                        timedOut.get() ? 504 : 502, true, null);
            } finally {
                // Cleanup releases the upload handle, cancels the deadline, drops the connection
                // and finally frees the lane. Freeing the lane last means a new request cannot
                // start while this one is still being torn down.
                if (upload != null) upload.close();
                if (timeout != null) timeout.cancel(false);
                if (connection != null) connection.disconnect();
                active.remove(lane);
                busy[lane].set(false);
            }
        });
        } catch (RejectedExecutionException ignored) {
            // A pool that rejects work, for example after close(), must still free the lane it
            // claimed.
            busy[lane].set(false);
            reply(deliver, id, false, null, "LAN_UPSTREAM_UNAVAILABLE", 502, true, null);
        }
    }

    void compactArchiveFiles(java.io.File directory) {
        // Only one compaction runs at a time. A call made while one is running, or after close,
        // returns at once.
        if (closed || !compactingArchives.compareAndSet(false, true)) return;
        try { io.execute(() -> {
            try {
                ArchiveOriginal.Stats stats = ArchiveOriginal.compact(
                        directory, () -> !closed && !Thread.currentThread().isInterrupted());
                Log.i("SiyiLocalRecords", "SIYI_ARCHIVE_ZIP "
                        + stats.files() + " " + stats.originalBytes() + " " + stats.storedBytes());
            } catch (IOException exception) {
                Log.w("SiyiLocalRecords", "SIYI_ARCHIVE_ZIP_FAILED");
            } finally { compactingArchives.set(false); }
        }); } catch (RejectedExecutionException ignored) { compactingArchives.set(false); }
    }

    private void reply(
            BiConsumer<String, JSONObject> deliver,
            String id,
            boolean ok,
            JSONObject body,
            String code,
            Integer status,
            boolean unknown,
            String requestId
    ) {
        try {
            JSONObject message = new JSONObject().put("ok", ok);
            if (body != null) message.put("body", body);
            // Failure messages always carry code and unknown. Success messages carry neither.
            if (!ok) message.put("code", code).put("unknown", unknown);
            if (status != null) message.put("status", status);
            // A request id that does not match the pattern of 1 to 160 safe characters is left out
            // of the message.
            if (requestId != null && requestId.matches("[a-zA-Z0-9_.:-]{1,160}")) {
                message.put("requestId", requestId);
            }
            // Replies produced after close() are built but never delivered.
            if (!closed) deliver.accept(id, message);
        } catch (JSONException ignored) { throw new IllegalStateException("LAN_INVALID_RESPONSE"); }
    }

    public void close() {
        // The flag is set first so replies from requests being torn down are suppressed and no new
        // work is accepted.
        closed = true;
        for (HttpURLConnection connection : active.values()) connection.disconnect();
        deadlines.shutdownNow();
        // shutdownNow interrupts running workers, which also signals any running compaction to
        // stop.
        io.shutdownNow();
    }
}
