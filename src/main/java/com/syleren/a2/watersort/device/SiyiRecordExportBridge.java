/*
 * Lets page JavaScript export recorded sessions to a file the user picks, one export at a time,
 * keyed by the id in pending. A single export stages chunks through beginExport, appendExport and
 * finishExport, is checked against its envelope's counts, and then opens the system
 * create-document picker; onActivityResult copies the file to the chosen place. A training export
 * starts with beginTrainingExport and stages each session the same way; each finished session is
 * written into a ZIP batch and reported as session_added, and finishTrainingExport seals the ZIP
 * and opens the picker. Disk work runs on one background thread while state changes happen under
 * this object's lock. Every outcome ends in complete, which clears the state and reports to status
 * on the UI thread.
 */
package com.syleren.a2.watersort.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

class SiyiRecordExportBridge {
    /**
     * Request code that onActivityResult uses to recognise the picker result.
     */
    private static final int REQUEST_EXPORT = 8;

    private final Activity activity;
    private final BiConsumer<String, String> status;
    private final RecordExport staging;
    /**
     * A single thread, so finish, copy and cancel tasks run in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Id of the export in progress; null means idle.
     */
    private String pending;
    /**
     * Envelope of the session currently being staged; null between sessions.
     */
    private JSONObject metadata;
    /**
     * Non-null only for a training export.
     */
    private ZipBatch batch;
    /**
     * True while background work for a finish is queued or running; it blocks further appends and
     * finishes.
     */
    private boolean finishing;
    private boolean closed;

    SiyiRecordExportBridge(Activity activity, BiConsumer<String, String> status) {
        this.activity = activity;
        this.status = status;
        staging = new RecordExport(new File(activity.getCacheDir(), "record-exports"));
    }

    synchronized boolean busy() {
        return pending != null;
    }

    @JavascriptInterface
    public synchronized boolean beginTrainingExport(
            String id,
            String name,
            int sessions) {
        // The id must be 1 to 80 letters, digits or hyphens, the name 1 to 128 characters, and at
        // least one session must be expected.
        if (closed || pending != null || id == null || !id.matches("[A-Za-z0-9-]{1,80}")
                || name == null || name.isEmpty() || name.length() > 128 || sessions < 1) {
            return false;
        }
        try {
            batch = new ZipBatch(activity.getCacheDir(), name, sessions);
            pending = id;
            return true;
        } catch (IOException failure) {
            return false;
        }
    }

    @JavascriptInterface
    public synchronized boolean beginExport(String id, String envelope) {
        // Accepted when idle, or inside a training export with the same id and no session already
        // staged; the envelope is capped at 4096 characters.
        if (closed || finishing || metadata != null
                || (pending != null && (batch == null || !pending.equals(id)))
                || envelope == null || envelope.length() > 4096) {
            return false;
        }
        try {
            JSONObject value = new JSONObject(envelope);
            String session = value.optString("sessionId");
            // Missing counts default to -1 and so are refused, as is a blank sessionId or one
            // longer than 100 characters.
            if (!"a2-water-sort/2".equals(value.optString("schema"))
                    || !"human_a2_device_input".equals(value.optString("source"))
                    || session.isEmpty() || session.length() > 100
                    || value.optLong("sampleCount", -1) < 0
                    || value.optLong("eventCount", -1) < 0) {
                return false;
            }
            // pending and metadata are set only after staging starts, so a failure here leaves the
            // fields unchanged.
            staging.begin(id);
            pending = id;
            metadata = value;
            return true;
        } catch (Exception failure) {
            return false;
        }
    }

    @JavascriptInterface
    public synchronized boolean appendExport(
            String id,
            int index,
            String base64) {
        if (closed || id == null || !id.equals(pending) || finishing) return false;
        try {
            staging.append(id, index, base64);
            return true;
        } catch (IOException failure) {
            // A failed chunk ends the whole export, including any training batch.
            complete(id, "failed");
            return false;
        }
    }

    @JavascriptInterface
    public synchronized boolean finishExport(String id, int count, long bytes) {
        if (closed || id == null || !id.equals(pending) || finishing) return false;
        finishing = true;
        // Copied under the lock because the background task runs after this method returns, when
        // the fields may have changed. If no session was begun, envelope is null and the resulting
        // exception ends the export as failed.
        JSONObject envelope = metadata;
        ZipBatch current = batch;
        io.execute(() -> {
            try {
                RecordExport.Prepared prepared = staging.finish(id, count, bytes);
                String session = envelope.getString("sessionId");
                RecordExportValidation.verify(
                    prepared.file(),
                    session,
                    envelope.getLong("sampleCount"),
                    envelope.getLong("eventCount")
                );
                // For a single export, finishing stays true, so nothing more can be appended while
                // the picker is open.
                if (current == null) {
                    activity.runOnUiThread(() -> openPicker(id));
                    return;
                }
                current.add(session, prepared.file());
                sessionAdded(id);
            } catch (Exception failure) {
                complete(id, "failed");
            }
        });
        return true;
    }

    private synchronized void sessionAdded(String id) {
        // The export may have been cancelled while the session was being added; then there is
        // nothing to reset.
        if (!id.equals(pending)) return;
        // The staged file is now inside the ZIP, so it is dropped; clearing metadata and finishing
        // allows the next beginExport.
        staging.discard(id);
        metadata = null;
        finishing = false;
        if (!closed) activity.runOnUiThread(() -> status.accept("session_added", id));
    }

    @JavascriptInterface
    public synchronized boolean finishTrainingExport(String id) {
        // Needs a training export with no session half staged; ZipBatch.finish still fails if
        // fewer sessions than expected were added.
        if (closed || id == null || !id.equals(pending) || batch == null
                || finishing || metadata != null) return false;
        finishing = true;
        ZipBatch current = batch;
        io.execute(() -> {
            try {
                current.finish();
                activity.runOnUiThread(() -> openPicker(id));
            } catch (IOException failure) {
                complete(id, "failed");
            }
        });
        return true;
    }

    @JavascriptInterface
    public synchronized void cancelExport(String id) {
        if (!closed && id != null && id.equals(pending)) {
            // Queued behind any background work already waiting, so cancellation runs after that
            // work rather than alongside it.
            io.execute(() -> complete(id, "cancelled"));
        }
    }

    private synchronized void openPicker(String id) {
        // Runs on the UI thread after a background step, so it rechecks that the export was not
        // cancelled or closed in the meantime.
        if (closed || !id.equals(pending)) return;
        if (activity.isFinishing() || activity.isDestroyed()) {
            complete(id, "failed");
            return;
        }
        try {
            // ready is reported before the picker launches.
            status.accept("ready", id);
            String mime = batch == null ? "application/json" : "application/zip";
            String name = batch == null
                ? "a2-water-sort-" + System.currentTimeMillis() + ".json"
                : batch.name;
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .setType(mime)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_TITLE, name);
            activity.startActivityForResult(create, REQUEST_EXPORT);
        } catch (RuntimeException failure) {
            complete(id, "failed");
        }
    }

    synchronized void onActivityResult(int code, int result, Intent data) {
        // The result fields are read under the lock; the copy itself runs on the background
        // thread.
        if (code != REQUEST_EXPORT || closed || pending == null) return;
        String id = pending;
        ZipBatch current = batch;
        Uri destination = data == null ? null : data.getData();
        io.execute(() -> {
            // Any result other than RESULT_OK counts as cancelled; an OK result with no URI counts
            // as failed.
            if (result != Activity.RESULT_OK) {
                complete(id, "cancelled");
                return;
            }
            if (destination == null) {
                complete(id, "failed");
                return;
            }
            // Mode "wt" truncates an existing document, so no old bytes remain after a shorter
            // export.
            try (OutputStream output = activity.getContentResolver()
                    .openOutputStream(destination, "wt")) {
                if (output == null) throw new IOException("EXPORT_DESTINATION_UNAVAILABLE");
                if (current == null) staging.copyTo(id, output);
                else current.copyTo(output);
            } catch (Exception failure) {
                complete(id, "failed");
                return;
            }
            complete(id, "saved");
        });
    }

    private synchronized void complete(String id, String outcome) {
        // Only the first outcome for an export takes effect; later ones for a stale id are
        // ignored.
        if (!id.equals(pending)) return;
        staging.discard(id);
        if (batch != null) {
            batch.discard();
            batch = null;
        }
        pending = null;
        metadata = null;
        finishing = false;
        // After close, cleanup still happens, but nothing is reported.
        if (!closed) activity.runOnUiThread(() -> status.accept(outcome, id));
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        String current = pending;
        // Queued before shutdown, which lets already-queued tasks finish, so the pending export is
        // still cleaned up; complete stays silent because closed is set.
        if (current != null) io.execute(() -> complete(current, "cancelled"));
        io.shutdown();
    }

    /**
     * Writes sessions into a temporary ZIP in the given directory. name is the file name offered
     * to the picker, and expected is how many sessions must be added before finish succeeds.
     */
    private static final class ZipBatch {
        private final String name;
        private final File file;
        private final FileOutputStream disk;
        private final ZipOutputStream zip;
        private final Set<String> entries = new HashSet<>();
        private final int expected;
        private boolean finished;

        ZipBatch(File directory, String proposedName, int expectedSessions) throws IOException {
            expected = expectedSessions;
            name = "siyi-training-" + safeName(proposedName) + ".zip";
            file = File.createTempFile("siyi-training-", ".zip.tmp", directory);
            // If the stream cannot be opened, the temp file is deleted before the error
            // propagates.
            try {
                disk = new FileOutputStream(file);
            } catch (IOException failure) {
                file.delete();
                throw failure;
            }
            zip = new ZipOutputStream(new BufferedOutputStream(disk));
        }

        private static String safeName(String value) {
            // Every character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, e.g. "Team A/1" → "Team_A_1".
            return value.replaceAll("[^A-Za-z0-9._-]", "_");
        }

        void add(String sessionId, File source) throws IOException {
            String entry = "Session-" + safeName(sessionId) + "/原始记录.json";
            // Rejects an extra session once expected are present, and also a repeated session id.
            // Sanitising can make two ids collide, such as "a/b" and "a_b".
            if (entries.size() >= expected || !entries.add(entry)) {
                throw new IOException("EXPORT_SESSION_DUPLICATE");
            }
            zip.putNextEntry(new ZipEntry(entry));
            Files.copy(source.toPath(), zip);
            zip.closeEntry();
        }

        void finish() throws IOException {
            // Data is flushed and synced to disk before the stream is closed, so the file is
            // complete before copyTo runs.
            if (entries.size() != expected) throw new IOException("EXPORT_SESSION_COUNT");
            zip.finish();
            zip.flush();
            disk.getFD().sync();
            zip.close();
            finished = true;
        }

        void copyTo(OutputStream destination) throws IOException {
            // Refuses to copy an unfinished ZIP, and fails if the number of bytes copied differs
            // from the file's length.
            if (!finished || Files.copy(file.toPath(), destination) != file.length()) {
                throw new IOException("EXPORT_COPY_MISMATCH");
            }
            destination.flush();
        }

        void discard() {
            // An unfinished ZIP still has its stream open, so it is closed before the file is
            // deleted; errors while closing are ignored.
            if (!finished) {
                try { zip.close(); } catch (IOException ignored) {}
            }
            file.delete();
        }
    }
}
