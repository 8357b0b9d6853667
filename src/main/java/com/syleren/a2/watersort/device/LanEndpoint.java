/*
 * Checks and normalizes service origins and paths for network calls, throwing
 * IllegalArgumentException for anything it does not accept. base reduces an origin to a lowercase
 * scheme, host and optional port, resolve and bound join a normalized origin to a path that lane
 * accepts, and archiveMethod gives the HTTP method allowed for an archive path. Two small
 * predicates classify storage counts and mode numbers.
 */
package com.syleren.a2.watersort.device;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

public final class LanEndpoint {
    /**
     * Lowercase hex only, so a UUID with uppercase letters does not match.
     */
    static final String ARCHIVE_UUID =
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";

    /**
     * URI.create already throws IllegalArgumentException on bad syntax; the checks below also
     * reject user info, queries, fragments, paths other than empty or "/", and port 0 or above
     * 65535. getPort gives -1 when no port is written.
     */
    public static String base(final String value) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        final URI uri = URI.create(value);
        final String host = uri.getHost();
        final String scheme = uri.getScheme();
        if (host == null
                || scheme == null
                || uri.getUserInfo() != null
                || uri.getQuery() != null
                || uri.getFragment() != null
                || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))
                || uri.getPort() > 65535
                || uri.getPort() == 0) {
            throw new IllegalArgumentException();
        }
        final String normalizedHost = host.toLowerCase(Locale.ROOT);
        final String normalizedScheme = scheme.toLowerCase(Locale.ROOT);
        final boolean literalLoopback =
                normalizedHost.equals("127.0.0.1")
                        || normalizedHost.equals("[::1]")
                        || normalizedHost.equals("::1");
        // Plain http is accepted only for a literal loopback address; every other host needs
        // https.
        if (!normalizedScheme.equals("https")
                && !(normalizedScheme.equals("http") && literalLoopback)) {
            throw new IllegalArgumentException();
        }
        final int port = uri.getPort();
        final boolean defaultPort =
                port < 0 || port == (normalizedScheme.equals("https") ? 443 : 80);
        return normalizedScheme
                + "://"
                + normalizedHost
                + (defaultPort ? "" : ":" + port);
    }

    public static String resolve(final String origin, final String path) {
        // Called only for its check: an unknown path throws before any URL is built.
        lane(path);
        return base(origin) + path;
    }

    public static String bound(
            final String configuredOrigin,
            final String dataOrigin,
            final String path
    ) {
        // Both origins are normalized before comparing, so they differ only if scheme, host or
        // port really differ.
        if (!base(configuredOrigin).equals(base(dataOrigin))) {
            throw new IllegalArgumentException();
        }
        return resolve(configuredOrigin, path);
    }

    /**
     * Sorts accepted paths into groups 0, 1 and 2; a null path throws NullPointerException from
     * Set.of's contains rather than IllegalArgumentException.
     */
    public static int lane(final String path) {
        if (Set.of(
                "/health",
                "/v1/session/start",
                "/v1/session/update"
        ).contains(path)) {
            return 0;
        }
        if (path.equals("/v1/session/results")) {
            return 1;
        }
        if (Set.of("/v1/storage/status", "/v1/records").contains(path)) {
            return 2;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Returns null for a null or unknown path; String.matches needs the whole path to match.
     */
    public static String archiveMethod(final String path) {
        if (path == null) {
            return null;
        }
        if (path.equals("/api/v1/capabilities")) {
            return "GET";
        }
        if (path.equals("/api/v1/identity/selections")
                || path.equals("/api/v1/records")) {
            return "POST";
        }
        if (path.matches("/api/v1/records/" + ARCHIVE_UUID + "/file")) {
            return "PUT";
        }
        // Covers records/{uuid}, records/by-request/{uuid} and identity/selections/{uuid}; a
        // trailing /file cannot match here.
        if (path.matches("/api/v1/(?:records/(?:by-request/)?|identity/selections/)" + ARCHIVE_UUID)) {
            return "GET";
        }
        return null;
    }

    /**
     * True only when both counts are zero.
     */
    public static boolean autonomous(final int freshStorage, final int leasedStorage) {
        return freshStorage == 0 && leasedStorage == 0;
    }

    /**
     * True only for modes 0, 1 and 6.
     */
    public static boolean executionMode(final int mode) {
        return mode == 0 || mode == 1 || mode == 6;
    }
}
