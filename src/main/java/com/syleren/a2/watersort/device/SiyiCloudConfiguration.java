/*
 * Loads an HTTPS endpoint configuration from a JSON file of at most 16 KiB and checks it strictly
 * before use: the exact key set, the URL (passed through LanEndpoint.base), the token format,
 * three timeouts and an optional CA file. The socket factory comes from SiyiCloudTls, resolved
 * against the configuration file's own directory. read turns every failure into a Loaded with a
 * null value and the code LAN_NOT_CONFIGURED. publicView exposes the URL and timeouts but never
 * the token.
 */
package com.syleren.a2.watersort.device;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class SiyiCloudConfiguration {
    final String url;
    final String token;
    final int connectTimeoutMs;
    final int readTimeoutMs;
    final int requestTimeoutMs;
    final SSLSocketFactory socketFactory;

    SiyiCloudConfiguration(JSONObject object, File trustRoot) throws JSONException, IOException,
            GeneralSecurityException {
        // A missing required key already throws from get, so this count rejects extra keys: the
        // five required keys plus an unknown "debug" key gives 6 keys without ca_file, which is
        // refused.
        if (object.length() != (object.has("ca_file") ? 6 : 5)) {
            throw new IllegalArgumentException();
        }
        Object loadedUrl = object.get("url");
        Object loadedToken = object.get("token");
        if (!(loadedUrl instanceof String) || !(loadedToken instanceof String)) {
            throw new IllegalArgumentException();
        }
        url = LanEndpoint.base((String) loadedUrl);
        token = (String) loadedToken;
        // The token must be 32 to 256 characters, drawn only from letters, digits and . _ ~ + / =
        // -.
        if (!token.matches("[A-Za-z0-9._~+/=-]{32,256}")) {
            throw new IllegalArgumentException();
        }
        connectTimeoutMs = timeout(object, "connect_timeout_ms");
        readTimeoutMs = timeout(object, "read_timeout_ms");
        requestTimeoutMs = timeout(object, "request_timeout_ms");
        // The read timeout must exceed 6000 ms, and neither connect nor read may exceed the
        // request timeout; connect 5000, read 10000, request 8000 fails.
        if (readTimeoutMs <= 6000
                || connectTimeoutMs > requestTimeoutMs || readTimeoutMs > requestTimeoutMs) {
            throw new IllegalArgumentException();
        }
        Object caFile = object.has("ca_file") ? object.get("ca_file") : null;
        if (caFile != null && !(caFile instanceof String)) {
            throw new IllegalArgumentException();
        }
        // A null caFile makes SiyiCloudTls return the platform default factory.
        socketFactory = SiyiCloudTls.fromPrivateCa(trustRoot, (String) caFile);
    }

    private static int timeout(JSONObject object, String name) throws JSONException {
        Object value = object.get(name);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException();
        }
        // JSON may yield Integer, Long or Double, so whole doubles are allowed: 3000.0 becomes
        // 3000, 2.5 is rejected. The 1 to 120000 bound keeps the int cast exact.
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number)
                || number < 1 || number > 120_000) {
            throw new IllegalArgumentException();
        }
        return (int) number;
    }

    public static Loaded read(File file) {
        try {
            // A missing file reports the same code as unreadable or invalid content.
            if (!file.isFile()) {
                return new Loaded(null, "LAN_NOT_CONFIGURED");
            }
            try (InputStream input = new java.io.FileInputStream(file);
                 java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // The size is checked before each write, so a 16385-byte file throws and ends
                    // as LAN_NOT_CONFIGURED.
                    if (output.size() + read > 16 * 1024) {
                        throw new IOException();
                    }
                    output.write(buffer, 0, read);
                }
                return new Loaded(new SiyiCloudConfiguration(new JSONObject(
                        output.toString(java.nio.charset.StandardCharsets.UTF_8.name())),
                        file.getAbsoluteFile().getParentFile()), null);
            }
        } catch (IOException | JSONException | GeneralSecurityException
                 | IllegalArgumentException ignored) {
            return new Loaded(null, "LAN_NOT_CONFIGURED");
        }
    }

    JSONObject publicView() throws JSONException {
        return new JSONObject()
                .put("url", url)
                .put("connect_timeout_ms", connectTimeoutMs)
                .put("read_timeout_ms", readTimeoutMs)
                .put("request_timeout_ms", requestTimeoutMs);
    }

    public static final class Loaded {
        private final SiyiCloudConfiguration value;
        private final String code;
        public Loaded(SiyiCloudConfiguration value, String code) {
            this.value = value;
            this.code = code;
        }
        public SiyiCloudConfiguration value() { return value; }
        public String code() { return code; }
    }
}
