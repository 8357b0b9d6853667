/*
 * Stores JSON records as entries of one zip archive per identifier, writing one archive at a time
 * under a write token and reading saved archives back. begin opens a ".pending" file, append adds
 * entries and keeps each entry's length and SHA-256 in memory, and finish syncs and closes the
 * stream, re-reads the archive against that record, then atomically renames it to "<id>.zip". All
 * public methods are synchronized over the shared session fields, and reset clears them and
 * deletes any pending file. Every failure surfaces as an IOException whose message is a code
 * beginning "LOCAL_ZIP_".
 */
package com.syleren.a2.watersort.device;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class LocalRecordZip implements AutoCloseable {
    /**
     * The 4 MiB limit (4,194,304) applies to the string length before encoding, to the encoded
     * bytes, and to entries read back.
     */
    static final int MAX_ENTRY_BYTES = 4 * 1024 * 1024;
    private final File directory;
    /**
     * Insertion-ordered map from entry name to its expected length and digest; it rejects
     * duplicate names and drives verify.
     */
    private final Map<String, Proof> entries = new LinkedHashMap<>();
    /**
     * A non-null token marks an active write session; fileId is that session's archive identifier.
     */
    private String token, fileId;
    private File pending;
    private FileOutputStream disk;
    private ZipOutputStream zip;
    private long originalBytes;

    public LocalRecordZip(File directory) {
        this.directory = directory;
    }

    private static IOException fail(String code) {
        return new IOException(code);
    }

    private static IOException fail(String code, Exception cause) {
        return new IOException(code, cause);
    }

    /**
     * The pattern admits only hex digits and hyphens in 8-4-4-4-12 groups, so an accepted value
     * forms a plain file name inside directory.
     */
    private static void identifier(String value) throws IOException {
        if (value == null
                || !value.matches(
                        "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}")) {
            throw fail("LOCAL_ZIP_ID");
        }
    }

    /**
     * Only "samples" or "events" with a non-negative multiple of 128 pass: ("samples", 256) gives
     * "samples/256.json", while 100 or -128 throw LOCAL_ZIP_RANGE.
     */
    private static String entryName(String type, int record) throws IOException {
        if ((!"samples".equals(type) && !"events".equals(type))
                || record < 0 || record % 128 != 0) {
            throw fail("LOCAL_ZIP_RANGE");
        }
        return type + "/" + record + ".json";
    }

    /**
     * SHA-256 is required on every Java platform, so the checked exception is rethrown unchecked.
     */
    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private void check(String currentToken) throws IOException {
        if (token == null || !token.equals(currentToken)) {
            throw fail("LOCAL_ZIP_TOKEN");
        }
    }

    private File savedFile(String id) throws IOException {
        identifier(id);
        return new File(directory, id + ".zip");
    }

    public synchronized void begin(String writeToken, String id) throws IOException {
        identifier(writeToken);
        identifier(id);
        if (token != null) {
            throw fail("LOCAL_ZIP_BUSY");
        }
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw fail("LOCAL_ZIP_STORAGE");
            }
            if (savedFile(id).exists()) {
                throw fail("LOCAL_ZIP_EXISTS");
            }
            // A leftover pending file for the same id is deleted and recreated, so a new session
            // never appends to stale bytes.
            var nextPending = new File(directory, id + ".pending");
            if (nextPending.exists() && !nextPending.delete()) {
                throw fail("LOCAL_ZIP_STORAGE");
            }
            if (!nextPending.createNewFile()) {
                throw fail("LOCAL_ZIP_EXISTS");
            }
            pending = nextPending;
            disk = new FileOutputStream(nextPending);
            zip = new ZipOutputStream(new BufferedOutputStream(disk, 65_536));
            // The token is set only after the stream opens; on failure, reset closes whatever
            // opened and deletes the pending file if it was assigned.
            token = writeToken;
            fileId = id;
            originalBytes = 0L;
            entries.clear();
        } catch (IOException exception) {
            reset();
            // Coded exceptions pass through unchanged; any other I/O failure is wrapped as
            // LOCAL_ZIP_STORAGE with its cause.
            throw exception.getMessage() != null
                    && exception.getMessage().startsWith("LOCAL_ZIP_")
                            ? exception
                            : fail("LOCAL_ZIP_STORAGE", exception);
        }
    }

    public synchronized void append(String writeToken, String type, int record, String json)
            throws IOException {
        check(writeToken);
        if (zip == null) {
            throw fail("LOCAL_ZIP_NOT_WRITING");
        }
        var name = entryName(type, record);
        // Each char encodes to at least one byte, so a string over the limit in chars is rejected
        // early; the byte check below is still needed because 2,000,000 three-byte characters pass
        // here but encode to 6,000,000 bytes.
        if (json == null || json.isEmpty() || json.length() > MAX_ENTRY_BYTES) {
            throw fail("LOCAL_ZIP_ENTRY_SIZE");
        }
        ByteBuffer encoded;
        try {
            // REPORT makes an unpaired surrogate throw a CharacterCodingException instead of being
            // silently replaced.
            encoded = StandardCharsets.UTF_8.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(json));
        } catch (IOException exception) {
            throw fail("LOCAL_ZIP_ENCODING", exception);
        }
        var bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        if (bytes.length > MAX_ENTRY_BYTES) {
            throw fail("LOCAL_ZIP_ENTRY_SIZE");
        }
        if (entries.containsKey(name)) {
            throw fail("LOCAL_ZIP_DUPLICATE");
        }
        try {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(bytes);
            zip.closeEntry();
            // The proof is recorded only after the entry is fully written and closed, so verify
            // expects exactly the entries that completed.
            entries.put(name, new Proof(bytes.length, digest().digest(bytes)));
            originalBytes += bytes.length;
        } catch (IOException exception) {
            throw fail("LOCAL_ZIP_WRITE", exception);
        }
    }

    public synchronized Saved finish(String writeToken) throws IOException {
        check(writeToken);
        if (zip == null) {
            throw fail("LOCAL_ZIP_NOT_WRITING");
        }
        try {
            // finish writes the central directory, flush empties the 64 KiB buffer, and sync
            // forces the bytes to disk before verify re-reads the file and before the rename.
            zip.finish();
            zip.flush();
            disk.getFD().sync();
            zip.close();
            // Nulling zip and disk keeps reset from closing them again; if a later step fails, the
            // token stays set, append and finish report LOCAL_ZIP_NOT_WRITING, and discard removes
            // the pending file.
            zip = null;
            disk = null;
            verify();
            var target = savedFile(fileId);
            // The target is checked again because a file with that name may have appeared since
            // begin.
            if (target.exists()) {
                throw fail("LOCAL_ZIP_EXISTS");
            }
            Files.move(
                    pending.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            // bytes is the compressed archive size on disk; originalBytes is the sum of the
            // encoded JSON lengths.
            var saved =
                    new Saved(fileId, target.length(), originalBytes, entries.size());
            // Clearing pending before reset keeps the cleanup step from deleting the path that was
            // just moved.
            pending = null;
            reset();
            return saved;
        } catch (IOException exception) {
            throw exception.getMessage() != null
                    && exception.getMessage().startsWith("LOCAL_ZIP_")
                            ? exception
                            : fail("LOCAL_ZIP_FINISH", exception);
        }
    }

    private void verify() throws IOException {
        try (var archive = new ZipFile(pending)) {
            // Counts must match, and each recorded name must exist with its recorded size, its
            // stored CRC32 and the SHA-256 taken when it was appended.
            if (archive.size() != entries.size()) {
                throw fail("LOCAL_ZIP_VERIFY");
            }
            var buffer = new byte[65_536];
            for (var expected : entries.entrySet()) {
                var entry = archive.getEntry(expected.getKey());
                if (entry == null
                        || entry.getSize() != expected.getValue().bytes()) {
                    throw fail("LOCAL_ZIP_VERIFY");
                }
                var sha = digest();
                var crc = new CRC32();
                long bytes = 0L;
                try (var input = archive.getInputStream(entry)) {
                    for (int read; (read = input.read(buffer)) != -1;) {
                        bytes += read;
                        sha.update(buffer, 0, read);
                        crc.update(buffer, 0, read);
                    }
                }
                if (bytes != expected.getValue().bytes()
                        || crc.getValue() != entry.getCrc()
                        || !MessageDigest.isEqual(
                                sha.digest(), expected.getValue().sha())) {
                    throw fail("LOCAL_ZIP_VERIFY");
                }
            }
        }
    }

    /**
     * Needs no write session; only archives already renamed to "<id>.zip" are read.
     */
    public synchronized String read(String id, String type, int record) throws IOException {
        var saved = savedFile(id);
        var name = entryName(type, record);
        if (!saved.isFile()) {
            throw fail("LOCAL_ZIP_MISSING");
        }
        try (var archive = new ZipFile(saved)) {
            var entry = archive.getEntry(name);
            if (entry == null) {
                throw fail("LOCAL_ZIP_ENTRY_MISSING");
            }
            // A size of -1 means unknown and is rejected, and the stream is capped at the limit
            // regardless of the header.
            if (entry.getSize() < 0
                    || entry.getSize() > MAX_ENTRY_BYTES) {
                throw fail("LOCAL_ZIP_ENTRY_SIZE");
            }
            var bytes = new ByteArrayOutputStream((int) entry.getSize());
            var crc = new CRC32();
            try (var input = archive.getInputStream(entry)) {
                byte[] buffer = new byte[65_536];
                for (int read; (read = input.read(buffer)) != -1;) {
                    if (bytes.size() + read > MAX_ENTRY_BYTES) {
                        throw fail("LOCAL_ZIP_ENTRY_SIZE");
                    }
                    bytes.write(buffer, 0, read);
                    crc.update(buffer, 0, read);
                }
            }
            if (bytes.size() != entry.getSize()
                    || crc.getValue() != entry.getCrc()) {
                throw fail("LOCAL_ZIP_VERIFY");
            }
            // The String constructor replaces malformed UTF-8 sequences rather than throwing.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw exception.getMessage() != null
                    && exception.getMessage().startsWith("LOCAL_ZIP_")
                            ? exception
                            : fail("LOCAL_ZIP_READ", exception);
        }
    }

    /**
     * Without an active session this returns quietly; otherwise the token must match before the
     * pending archive is dropped.
     */
    public synchronized void discard(String writeToken) throws IOException {
        if (token == null) {
            return;
        }
        check(writeToken);
        reset();
    }

    private void reset() throws IOException {
        IOException close = null;
        try {
            // Closing zip also closes the buffered stream and file stream beneath it, so disk is
            // closed directly only when no zip stream exists.
            if (zip != null) {
                zip.close();
            } else if (disk != null) {
                disk.close();
            }
        } catch (IOException exception) {
            close = fail("LOCAL_ZIP_CLOSE", exception);
        }
        if (pending != null && pending.exists() && !pending.delete()) {
            // A cleanup failure replaces an earlier close failure, and all fields are cleared
            // before anything is thrown, so the object can begin again.
            close = fail("LOCAL_ZIP_CLEANUP");
        }
        token = fileId = null;
        pending = null;
        zip = null;
        disk = null;
        originalBytes = 0L;
        entries.clear();
        if (close != null) {
            throw close;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Unlike discard, no token is required, so closing ends any active session and deletes its
        // pending file.
        reset();
    }

    /**
     * Expected encoded length and SHA-256 of one appended entry, kept only in memory for verify.
     */
    private record Proof(long bytes, byte[] sha) {}

    public record Saved(String fileId, long bytes, long originalBytes, int entries) {}
}
