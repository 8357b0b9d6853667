/*
 * Runs one upload session at a time per instance. begin() claims a UUID key and a fresh SHA-256.
 * append() feeds chunks strictly in index order into that digest and a byte count. finish()
 * compares the totals with the caller's figures before handing <key>.json in the directory to
 * ArchiveOriginal.removeVerified. append() and finish() must repeat the key, and cancel() with
 * that key returns the instance to idle.
 */
package com.syleren.a2.watersort.device;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Receives a cleartext copy in ordered chunks, checks its size and SHA-256,
// and then removes the matching archived original.
public final class ArchiveCleanup {
    private static final String UUID =
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    private final File directory;

    /**
     * Null while idle; begin() refuses a second session until cancel() clears it.
     */
    private String key;
    /**
     * Index the next chunk must carry; after chunks 0, 1 and 2, finish() expects index 3.
     */
    private int next;
    /**
     * Counts UTF-8 bytes, not chars, so a chunk "é" adds 2.
     */
    private long bytes;
    private MessageDigest digest;
    /**
     * Caches the hex hash once finish() computes it, because digest() resets the MessageDigest. A
     * repeated finish() compares against this same value, and append() is refused from then on.
     */
    private String verifiedSha;

    public ArchiveCleanup(File directory) {
        this.directory = directory;
    }

    public static boolean validKey(String value) {
        return value != null && value.matches(UUID);
    }

    public synchronized void begin(String value) throws IOException {
        if (!validKey(value))
            throw new IOException("LOCAL_CLEANUP_INPUT");
        if (key != null)
            throw new IOException("LOCAL_CLEANUP_BUSY");
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        key = value;
        next = 0;
        bytes = 0;
        verifiedSha = null;
    }

    private void check(String value) throws IOException {
        if (key == null || !key.equals(value))
            throw new IOException("LOCAL_CLEANUP_TOKEN");
    }

    public synchronized void append(
            String value, int index, String data) throws IOException {
        check(value);
        // The 32,768 limit counts UTF-16 chars, so one chunk can encode to at most 98,304 bytes.
        if (verifiedSha != null || index != next || data == null
                || data.isEmpty() || data.length() > 32_768)
            throw new IOException("LOCAL_CLEANUP_SEQUENCE");
        ByteBuffer part;
        try {
            // REPORT makes a lone surrogate throw instead of being replaced. The failed chunk is
            // not counted and next stays put, so the same index can be sent again.
            part = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(data));
        } catch (IOException e) {
            throw new IOException("LOCAL_CLEANUP_ENCODING", e);
        }
        bytes += part.remaining();
        digest.update(part);
        next++;
    }

    public synchronized long finish(
            String value, int index, long expectedBytes,
            String expectedSha) throws IOException {
        check(value);
        // bytes <= 0 rules out finishing a session that received no chunks.
        if (index != next || bytes <= 0 || expectedBytes != bytes
                || expectedSha == null || !expectedSha.matches("[a-f0-9]{64}"))
            throw new IOException("LOCAL_CLEANUP_INCOMPLETE");
        if (verifiedSha == null) {
            StringBuilder hex = new StringBuilder();
            for (byte part : digest.digest())
                hex.append(String.format("%02x", part & 0xff));
            verifiedSha = hex.toString();
        }
        if (!verifiedSha.equals(expectedSha))
            throw new IOException("LOCAL_CLEANUP_MISMATCH");
        return ArchiveOriginal.removeVerified(
                new File(directory, key + ".json"), bytes, expectedSha);
    }

    public synchronized void cancel(String value) {
        // A key that does not match leaves the active session untouched and raises no error.
        if (key != null && key.equals(value)) {
            key = null;
            digest = null;
            verifiedSha = null;
            next = 0;
            bytes = 0;
        }
    }
}
