/*
 * Exposes a local record store to page JavaScript: each bridge method forwards to a LocalRecordZip
 * and returns a JSON string instead of throwing a checked error. Writes carry a writeToken, finish
 * reports the saved fileId, sizes and entry count, and read looks up by fileId, type and record.
 * All calls go through one synchronized wrapper, so they run one at a time and stop working once
 * close has run.
 */
package com.syleren.a2.watersort.device;

import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

final class SiyiLocalRecordZipBridge implements AutoCloseable {
    private final LocalRecordZip storage;
    private boolean closed;

    SiyiLocalRecordZipBridge(File directory) {
        storage = new LocalRecordZip(directory);
    }

    @JavascriptInterface
    public String begin(String writeToken, String fileId) {
        return call(() -> {
            storage.begin(writeToken, fileId);
            return true;
        });
    }

    @JavascriptInterface
    public String append(
            String writeToken,
            String type,
            int record,
            String json) {
        return call(() -> {
            storage.append(writeToken, type, record, json);
            return true;
        });
    }

    @JavascriptInterface
    public String finish(String writeToken) {
        return call(() -> {
            LocalRecordZip.Saved saved = storage.finish(writeToken);
            return new JSONObject()
                .put("fileId", saved.fileId())
                .put("bytes", saved.bytes())
                .put("originalBytes", saved.originalBytes())
                .put("entries", saved.entries());
        });
    }

    @JavascriptInterface
    public String read(String fileId, String type, int record) {
        return call(() -> storage.read(fileId, type, record));
    }

    @JavascriptInterface
    public String discard(String writeToken) {
        return call(() -> {
            storage.discard(writeToken);
            return true;
        });
    }

    /**
     * Builds {"value":…,"ok":true} on success, or {"ok":false,"code":…} when storage throws an
     * IOException or JSONException; any other exception reaches the caller. A message is kept as
     * the code only when the whole of it is a LOCAL_ZIP_ token, so "LOCAL_ZIP_CLOSED" passes
     * through while "No space left" or a null message becomes LOCAL_ZIP_FAILED. If the action
     * returns null, org.json leaves the "value" key out.
     */
    private synchronized String call(Action action) {
        try {
            if (closed) throw new IOException("LOCAL_ZIP_CLOSED");
            return new JSONObject().put("value", action.run()).put("ok", true).toString();
        } catch (IOException | JSONException failure) {
            try {
                String code = failure.getMessage();
                if (code == null || !code.matches("LOCAL_ZIP_[A-Z_]+")) {
                    code = "LOCAL_ZIP_FAILED";
                }
                return new JSONObject().put("ok", false).put("code", code).toString();
            } catch (JSONException cannot) {
                throw new IllegalStateException(cannot);
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        try {
            storage.close();
        } catch (IOException cleanup) {
            Log.w("SiyiRecords", "LOCAL_ZIP_CLOSE_FAILED");
        }
    }

    private interface Action {
        Object run() throws IOException, JSONException;
    }
}
