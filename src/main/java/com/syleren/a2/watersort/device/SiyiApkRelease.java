/*
 * Represents an APK release identified by a relative download path that carries its version code
 * and expected SHA-256. fromLink parses the path, and isNewerThan compares the release against an
 * installed version code. copyVerified streams the download to an output while enforcing the
 * declared length and cancellation. It reports progress in steps of at least five percent and
 * reports 100 only after the hash matches.
 */
package com.syleren.a2.watersort.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.IntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An APK release parsed from a link of the form <code>/downloads/{versionCode}/{sha256}.apk</code>. */
record SiyiApkRelease(int versionCode, String path, String sha256) {
    /**
     * matches() requires the whole link to fit, so "/downloads/42/" plus 64 lowercase hex digits
     * plus ".apk" gives version 42, while a prefixed absolute URL or uppercase hex gives null.
     */
    private static final Pattern DOWNLOAD = Pattern
            .compile("/downloads/([1-9][0-9]{0,9})/([a-f0-9]{64})\\.apk");

    static SiyiApkRelease fromLink(String link) {
        Matcher path = DOWNLOAD.matcher(link);
        if (!path.matches()) return null;
        // Ten digits can exceed the int range, for example 9999999999, so the value is parsed as a
        // long and rejected above Integer.MAX_VALUE.
        long value = Long.parseLong(path.group(1));
        return value > Integer.MAX_VALUE ? null
                : new SiyiApkRelease((int) value, link, path.group(2));
    }

    boolean isNewerThan(int installed) { return versionCode > installed; }

    void copyVerified(InputStream input, OutputStream output, long contentLength,
            IntConsumer progress) throws IOException {
        // An unknown length such as -1 is rejected, because both progress and the size check need
        // the exact total.
        if (contentLength <= 0) throw new IOException("SIYI_UPDATE_INVALID_LENGTH");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SIYI_UPDATE_SHA256_UNAVAILABLE", error);
        }
        byte[] buffer = new byte[32 * 1024];
        long copied = 0;
        int nextProgress = 5;
        for (int read; (read = input.read(buffer)) != -1;) {
            // Checked once per chunk, so cancelling the thread stops the copy at the next read.
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("SIYI_UPDATE_CANCELLED");
            copied += read;
            // A stream longer than declared is stopped as soon as it passes the limit.
            if (copied > contentLength) throw new IOException("SIYI_UPDATE_INVALID_LENGTH");
            digest.update(buffer, 0, read);
            output.write(buffer, 0, read);
            // With a length of 1000 and 64 bytes copied, percent is 6, which is reported, and the
            // next threshold becomes 11.
            int percent = (int) (copied * 100.0 / contentLength);
            if (percent >= nextProgress && percent < 100) {
                progress.accept(percent);
                nextProgress = percent + 5;
            }
        }
        if (copied != contentLength) throw new IOException("SIYI_UPDATE_INVALID_LENGTH");
        // Converts the 64 hex characters into 32 bytes to compare with the digest.
        byte[] expected = new byte[32];
        for (int index = 0; index < expected.length; index++) {
            expected[index] = (byte) Integer.parseInt(
                    sha256.substring(index * 2, index * 2 + 2), 16);
        }
        if (!MessageDigest.isEqual(digest.digest(), expected))
            throw new IOException("SIYI_UPDATE_SHA256_MISMATCH");
        progress.accept(100);
    }
}
