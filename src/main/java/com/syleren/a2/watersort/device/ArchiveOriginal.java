/*
 * Guards cleartext <uuid>.json archive files and their single-entry <uuid>.zip copies with the
 * class lock. store() and compact() replace a cleartext file with a verified zip, open() reads
 * whichever form exists, and removeVerified() deletes both forms once their content matches the
 * expected size and SHA-256. Upload leases, counted per File in a shared map, block
 * removeVerified() while open. zipMatches() and matches() re-read content through digest(), which
 * yields the byte count and lower-case hex SHA-256 they compare.
 */
package com.syleren.a2.watersort.device;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

// Serializes every cleartext/compressed transition with in-progress uploads.
public final class ArchiveOriginal {
    private static final String ENTRY = "original.json";
    private static final String UUID =
            "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    /**
     * Lease count per file, touched only while holding the ArchiveOriginal class lock. Two
     * uploading() calls give 2, and the entry disappears when the second lease closes.
     */
    private static final Map<File, Integer> uploads = new HashMap<>();

    /**
     * Lease returned by uploading(); closing it lowers the count for its file.
     */
    public static final class Upload implements AutoCloseable {
        private final File file;

        private Upload(File file) {
            this.file = file;
        }

        @Override
        public void close() {
            synchronized (ArchiveOriginal.class) {
                int count = uploads.get(file);
                if (count == 1) uploads.remove(file);
                else uploads.put(file, count - 1);
            }
        }
    }

    // Registers an upload lease on the file; removeVerified() refuses to
    // delete it while any lease is open.
    public static synchronized Upload uploading(File json) {
        uploads.merge(json, 1, Integer::sum);
        return new Upload(json);
    }

    // Deletes the cleartext file and its compressed copy only when each one
    // that exists matches the given size and SHA-256.
    public static synchronized long removeVerified(
            File json, long bytes, String sha) throws IOException {
        if (!json.getName().matches(UUID + "\\.json")
                || bytes <= 0 || sha == null || !sha.matches("[a-f0-9]{64}"))
            throw new IOException("LOCAL_CLEANUP_INPUT");
        // An open lease makes deletion fail at once rather than wait for the lease to close.
        if (uploads.containsKey(json))
            throw new IOException("LOCAL_CLEANUP_BUSY");
        File zip = zip(json);
        // Both copies are checked before either is deleted, so a mismatch in one leaves both in
        // place; a copy that does not exist is skipped.
        if (zip.exists() && (!zip.isFile() || !zipMatches(zip, bytes, sha)))
            throw new IOException("LOCAL_CLEANUP_MISMATCH");
        if (json.exists() && (!json.isFile()
                || !RecordExport.matches(json, bytes, sha)))
            throw new IOException("LOCAL_CLEANUP_MISMATCH");
        try {
            // Sizes are read before deleting. With a 1,000-byte json and a 300-byte zip the result
            // is 1,300, and if neither exists it is 0.
            long freed = json.length();
            if (!Files.deleteIfExists(json.toPath())) freed = 0;
            long deletedZip = zip.length();
            if (Files.deleteIfExists(zip.toPath())) freed += deletedZip;
            return freed;
        } catch (IOException e) {
            throw new IOException("LOCAL_CLEANUP_DELETE_FAILED", e);
        }
    }

    /**
     * Maps a.json to a.zip in the same directory; any other suffix is rejected.
     */
    private static File zip(File json) {
        String name = json.getName();
        if (!name.endsWith(".json"))
            throw new IllegalArgumentException("ARCHIVE_FILE_NAME");
        return new File(json.getParentFile(),
                name.substring(0, name.length() - ".json".length()) + ".zip");
    }

    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    public record Stats(int files, long originalBytes, long storedBytes) {
    }

    private record Digest(long bytes, String sha) {
    }

    private static Digest digest(InputStream input)
            throws IOException {
        MessageDigest digest = sha();
        // Reads to end of stream in 64 KiB blocks, so total is the exact byte count whatever size
        // each read returns.
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        for (;;) {
            int read = input.read(buffer);
            if (read == -1) break;
            digest.update(buffer, 0, read);
            total += read;
        }
        StringBuilder hex = new StringBuilder();
        for (byte part : digest.digest())
            hex.append(String.format("%02x", part & 0xff));
        return new Digest(total, hex.toString());
    }

    // Open the single allowed entry and keep ZipFile alive with its stream.
    private static InputStream unzip(File zip) throws IOException {
        ZipFile archive = new ZipFile(zip);
        ZipEntry entry = archive.getEntry(ENTRY);
        // The zip must hold exactly one entry, named original.json and not a directory; anything
        // else is rejected after the ZipFile is closed.
        if (archive.size() != 1 || entry == null || entry.isDirectory()) {
            archive.close();
            throw new IOException("ARCHIVE_ZIP_INVALID");
        }
        try {
            // The wrapper closes the ZipFile when the caller closes the entry stream, so one
            // close() releases both.
            return new FilterInputStream(archive.getInputStream(entry)) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        archive.close();
                    }
                }
            };
        } catch (IOException e) {
            archive.close();
            throw e;
        }
    }

    // Returns a fresh cleartext stream, preferring the compressed copy when
    // it exists.
    public static synchronized InputStream open(File json) throws IOException {
        // The lock covers only choosing and opening the source; reading the returned stream
        // happens after the lock is released.
        File zip = zip(json);
        return zip.exists()
                ? unzip(zip)
                : new BufferedInputStream(new FileInputStream(json));
    }

    public static boolean matches(File json, long bytes, String sha)
            throws IOException {
        try (InputStream input = open(json)) {
            Digest actual = digest(input);
            return actual.bytes() == bytes && actual.sha().equals(sha);
        }
    }

    private static boolean zipMatches(
            File zip, long bytes, String sha) throws IOException {
        try (InputStream input = unzip(zip)) {
            Digest actual = digest(input);
            return actual.bytes() == bytes && actual.sha().equals(sha);
        }
    }

    // Writes a verified compressed copy next to the cleartext file and then
    // deletes the cleartext; open() prefers the zip.
    public static synchronized void store(
            File json, File byteSource, long originalBytes,
            String originalSha) throws IOException {
        File zip = zip(json);
        // A cleartext file that is present must already match; if only the zip exists, this check
        // is skipped.
        if (json.exists() && !RecordExport.matches(json, originalBytes,
                originalSha)) {
            throw new IOException("ARCHIVE_ORIGINAL_MISMATCH");
        }
        // An existing zip is re-verified and kept, and only the cleartext is dropped, so a
        // repeated store() completes an earlier one.
        if (zip.exists()) {
            if (!zipMatches(zip, originalBytes, originalSha))
                throw new IOException("ARCHIVE_ZIP_MISMATCH");
            Files.deleteIfExists(json.toPath());
            return;
        }

        // The temp file sits in the target directory so the later atomic move stays within one
        // file store.
        File temporary = File.createTempFile(
                "archive-", ".zip.tmp", json.getParentFile());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary);
                 ZipOutputStream zipOutput = new ZipOutputStream(
                        new BufferedOutputStream(output))) {
                zipOutput.putNextEntry(new ZipEntry(ENTRY));
                Files.copy(byteSource.toPath(), zipOutput);
                zipOutput.closeEntry();
                // finish() writes the zip central directory, and flush() empties the buffer before
                // sync(), since the descriptor only holds bytes already written to it.
                zipOutput.finish();
                zipOutput.flush();
                output.getFD().sync();
            }
            // The written zip is read back and hashed before it may take the final name.
            if (!zipMatches(temporary,
                    originalBytes, originalSha)) {
                throw new IOException("ARCHIVE_ZIP_MISMATCH");
            }
            Files.move(temporary.toPath(), zip.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temp path no longer exists, so this only removes a temp
            // file left by a failure.
            Files.deleteIfExists(temporary.toPath());
        }
        // The cleartext file goes only after the verified zip is in place.
        Files.deleteIfExists(json.toPath());
    }

    public static Stats compact(
            File directory, BooleanSupplier shouldContinue)
            throws IOException {
        // A missing directory yields empty stats instead of an error.
        if (!directory.exists()) return new Stats(0, 0, 0);
        File[] files = directory.listFiles((ignored, name) ->
                name.matches(UUID + "\\.json"));
        if (files == null)
            throw new IOException("ARCHIVE_STORAGE_UNAVAILABLE");
        for (File json : files) {
            // Checked once per file, so a caller can stop between files; the returned stats still
            // count the zips made so far.
            if (!shouldContinue.getAsBoolean()) return statistics(directory);
            // The lock is taken per file rather than for the whole loop, so other callers can run
            // between files.
            synchronized (ArchiveOriginal.class) {
                // Digest and compress under the class lock.
                if (!json.exists()) continue;
                Digest original;
                try (InputStream input = new BufferedInputStream(
                        new FileInputStream(json))) {
                    // The hash comes from the cleartext itself, and store() then verifies the new
                    // zip against it.
                    original = digest(input);
                }
                store(json, json,
                        original.bytes(), original.sha());
            }
        }
        return statistics(directory);
    }

    private static synchronized Stats statistics(File directory) throws IOException {
        File[] zips = directory.listFiles((ignored, name) ->
                name.matches(UUID + "\\.zip"));
        if (zips == null)
            throw new IOException("ARCHIVE_STORAGE_UNAVAILABLE");
        long original = 0;
        long stored = 0;
        for (File zip : zips) {
            try (ZipFile archive = new ZipFile(zip)) {
                ZipEntry entry = archive.getEntry(ENTRY);
                // getSize() is the uncompressed size recorded in the entry, or -1 when unknown,
                // which is rejected.
                if (archive.size() != 1 || entry == null
                        || entry.isDirectory()
                        || entry.getSize() < 0) {
                    throw new IOException("ARCHIVE_ZIP_INVALID");
                }
                // One 400-byte zip holding a 1,000-byte entry gives Stats(1, 1000, 400).
                original += entry.getSize();
                stored += zip.length();
            }
        }
        return new Stats(zips.length, original, stored);
    }
}
