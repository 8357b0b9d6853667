/*
 * Gives a web page two chunked upload sessions plus pass-through calls to LanBridge. One session
 * streams a file into the archive directory under an id, and the other streams a cleanup request
 * to ArchiveCleanup. Each session goes begin, one append per chunk, then finish or cancel. A
 * bridge holds at most one file session and one cleanup session, and the static WRITING set keeps
 * any id or owner from being claimed twice across bridges. The session methods are synchronized so
 * calls from the page see consistent state, and close() ends both sessions so that later session
 * calls refuse work.
 */
package com.syleren.a2.watersort.device;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Streaming archive writer and cleanup accessor exposed to the page. */
final class SiyiArchiveBridge {
    /** Ids currently being written or cleaned up, shared by all bridges in the process. */
    private static final java.util.Set<String> WRITING =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final LanBridge lan;
    private final File directory;
    private final java.util.function.BiConsumer<String, JSONObject> reply;
    private final RecordExport staging;
    private final ArchiveCleanup cleanup;
    /**
     * Id of this bridge's open file session, or null; append, finish and cancel must pass the same
     * id.
     */
    private String writing;
    /**
     * Owner key of the open cleanup session, or null.
     */
    private String cleaning;
    private boolean closed;

    SiyiArchiveBridge(LanBridge lan, File directory,
                      java.util.function.BiConsumer<String, JSONObject> reply) {
        this.lan = lan;
        this.directory = directory;
        this.reply = reply;
        // The staging and cleanup helpers both work inside the archive directory.
        this.staging = new RecordExport(directory);
        this.cleanup = new ArchiveCleanup(directory);
    }

    @android.webkit.JavascriptInterface
    public String configuration() {
        return lan.configuration();
    }

    @android.webkit.JavascriptInterface
    public String game() {
        return BuildConfig.ARCHIVE_GAME;
    }

    @android.webkit.JavascriptInterface
    public synchronized void compactFiles() {
        if (!closed) lan.compactArchiveFiles(directory);
    }

    /** Starts staging a streamed file; the id must be a lowercase UUID that nobody else owns. */
    @android.webkit.JavascriptInterface
    public synchronized boolean beginFile(String id) {
        // A second begin while a session is open returns false rather than replacing it.
        if (closed || writing != null) return false;
        // WRITING.add fails when another bridge or a cleanup already holds this id, so the claim
        // is the last check before staging starts.
        if (id == null || !id.matches(LanEndpoint.ARCHIVE_UUID)
                || !WRITING.add(id)) return false;
        try {
            staging.begin(id, new File(directory, id + ".pending"));
            writing = id;
            return true;
        } catch (IOException e) {
            // A failed begin releases the claim so the id can be tried again.
            WRITING.remove(id);
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public synchronized boolean appendFile(String id, int index, String base64) {
        // Chunks for any id other than the open one are rejected without touching staging.
        if (closed || writing == null || !writing.equals(id)) return false;
        try {
            staging.append(id, index, base64);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Returns the stored file's size and SHA-256, or an empty object on failure. */
    @android.webkit.JavascriptInterface
    public synchronized String finishFile(String id, int chunks, long expectedBytes) {
        if (closed || writing == null || !writing.equals(id)) return "{}";
        try {
            // The staged file is checked against the chunk count and byte total, then stored as
            // id.json with its size and hash.
            RecordExport.Prepared prepared = staging.finish(id, chunks, expectedBytes);
            ArchiveOriginal.store(file(id), prepared.file(), prepared.bytes(), prepared.sha256());
            return new JSONObject()
                    .put("size_bytes", prepared.bytes())
                    .put("sha256", prepared.sha256())
                    .toString();
        } catch (IOException | JSONException e) {
            return "{}";
        } finally {
            // The session ends whether storing succeeded or not, so a failed finish means
            // beginning again.
            cancelFile(id);
        }
    }

    @android.webkit.JavascriptInterface
    public synchronized void cancelFile(String id) {
        // A null or non-matching id is ignored, which lets close() pass writing even when no
        // session is open.
        if (writing != null && writing.equals(id)) {
            staging.discard(id);
            writing = null;
            WRITING.remove(id);
        }
    }

    private interface CleanupAction {
        Object run() throws IOException, JSONException;
    }

    /** Wraps a cleanup action's result, or its error code, as a JSON reply. */
    private String cleanupReply(CleanupAction action) {
        try {
            if (closed) throw new IOException("LOCAL_CLEANUP_CLOSED");
            return new JSONObject().put("ok", true).put("value", action.run()).toString();
        } catch (IOException | JSONException e) {
            String code = e.getMessage();
            if (code == null || !code.matches("LOCAL_CLEANUP_[A-Z_]+")) {
                code = "LOCAL_CLEANUP_FAILED";
            }
            Log.w("SiyiLocalRecords", "SIYI_ARCHIVE_CACHE_CLEANUP_FAILED " + code);
            try {
                return new JSONObject().put("ok", false).put("code", code).toString();
            } catch (JSONException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    @android.webkit.JavascriptInterface
    public synchronized String beginCleanup(String owner) {
        return cleanupReply(() -> {
            if (!ArchiveCleanup.validKey(owner)) throw new IOException("LOCAL_CLEANUP_INPUT");
            // Cleanup owners share WRITING with file ids, so an owner key that is already claimed
            // reports busy.
            if (cleaning != null || !WRITING.add(owner)) throw new IOException("LOCAL_CLEANUP_BUSY");
            try {
                cleanup.begin(owner);
                cleaning = owner;
                return true;
            } catch (IOException e) {
                WRITING.remove(owner);
                throw e;
            }
        });
    }

    @android.webkit.JavascriptInterface
    public synchronized String appendCleanup(String owner, int index, String base64) {
        return cleanupReply(() -> {
            cleanup.append(owner, index, base64);
            return true;
        });
    }

    @android.webkit.JavascriptInterface
    public synchronized String finishCleanup(
            String owner, int chunks, long expectedBytes, String sha256) {
        return cleanupReply(() -> {
            long removed = cleanup.finish(owner, chunks, expectedBytes, sha256);
            Log.i("SiyiLocalRecords", "SIYI_ARCHIVE_CACHE_REMOVED " + removed);
            // A finished cleanup ends its session and releases the key; a failed one stays open
            // for a retry or a cancel.
            cancelCleanup(owner);
            return new JSONObject().put("removedBytes", removed);
        });
    }

    @android.webkit.JavascriptInterface
    public synchronized String cancelCleanup(String owner) {
        if (cleaning != null && cleaning.equals(owner)) {
            cleanup.cancel(owner);
            cleaning = null;
            WRITING.remove(owner);
        }
        // Reports success even when owner does not match the open session.
        return "{\"ok\":true,\"value\":true}";
    }

    /** Forwards an archive request, attaching the stored file when the id is a valid UUID. */
    @android.webkit.JavascriptInterface
    public void request(String requestId, String path, String body, String id, long bytes,
            String sha256) {
        // An id that does not match ARCHIVE_UUID sends the request without a file instead of
        // failing it.
        final boolean privateUpload = id != null
                && id.matches(LanEndpoint.ARCHIVE_UUID);
        lan.archiveRequest(requestId, path, body, privateUpload ? file(id) : null,
                bytes, sha256, reply);
    }

    private File file(String id) {
        return new File(directory, id + ".json");
    }

    /**
     * Sets closed first so that later page calls are refused; passing the current ids ends any
     * open sessions and releases their WRITING claims.
     */
    synchronized void close() {
        closed = true;
        cancelFile(writing);
        cancelCleanup(cleaning);
    }
}
