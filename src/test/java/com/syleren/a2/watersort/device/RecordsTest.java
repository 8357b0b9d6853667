/*
 * Tests the export, archive and local-zip bridges that write session records to storage. Records
 * go in through a begin, indexed append and finish sequence, with `envelope` declaring the counts
 * that the streamed `record` text must match. Each export then reports its progress through
 * `onWaterSortExport`, and the save completes only when `pick` answers the document picker.
 * Archive files are stored zipped and are deleted by a cleanup only when the text and hash sent
 * back match the stored original. Closing an activity makes the bridges refuse further calls.
 */
package com.syleren.a2.watersort.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.syleren.a2.stubs.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Declares two samples and one event, matching what `record` contains; the validation tests
     * rely on content that disagrees with these counts or with the schema.
     */
    static String envelope(String session) throws Exception {
        return new JSONObject().put("schema", "a2-water-sort/2").put("source", "human_a2_device_input")
                .put("sessionId", session).put("sampleCount", 2).put("eventCount", 1).toString();
    }

    /** A session record as RecordExportValidation wants it; extra goes in before the samples. */
    static String record(String session, String extra) {
        String id = JSONObject.quote(session);
        return "{\"schema\":\"a2-water-sort/2\",\"source\":\"human_a2_device_input\",\"collection\":{\"sessionId\":" + id
                + ",\"format\":\"single-file\",\"complete\":true,\"sampleCount\":2,\"eventCount\":1},\"parameters\":{\"关卡\":3},"
                + extra + "\"samples\":[{\"seq\":0,\"sessionId\":" + id + "},{\"seq\":1,\"sessionId\":" + id
                + "}],\"events\":[{\"seq\":0,\"sessionId\":" + id + "}]}";
    }

    static String sha(String text) throws Exception {
        // Hex of the SHA-256 over the UTF-8 bytes, which is the form `finishFile` is expected to
        // return.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Streams one session into the export in two chunks and finishes it. */
    static boolean send(Page page, String bridge, String id, String session, String text) throws Exception {
        // Returns false at once if the bridge refuses to begin, without sending any chunks.
        if (!(boolean) page.call(bridge, "beginExport", id, envelope(session))) return false;
        // Splits by characters but declares the length in UTF-8 bytes. The record holds a
        // multi-byte key, so the two numbers differ, and the bridge is expected to check the
        // bytes.
        int half = text.length() / 2;
        page.call(bridge, "appendExport", id, 0, text.substring(0, half));
        page.call(bridge, "appendExport", id, 1, text.substring(half));
        // The finish call passes the chunk count, 2, alongside the byte total.
        return (boolean) page.call(bridge, "finishExport", id, 2, (long) text.getBytes(StandardCharsets.UTF_8).length);
    }

    /**
     * Waits for the export event whose second argument is this id, and returns its first argument
     * as the state.
     */
    static String status(Page page, String id) { return page.await("onWaterSortExport", a -> id.equals(a.opt(1))).optString(0); }

    /** Answers the create-document picker with a content URI backed by a file, and returns the file. */
    static File pick(Activity activity, int result) throws IOException {
        // The export must have opened a create-document picker for a result.
        var picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        File file = File.createTempFile("export", ".out");
        Uri document = Uri.parse("content://com.android.externalstorage.documents/document/" + file.getName());
        // Writes to the content URI go to the temp file, so the test can read back exactly what
        // the bridge saved.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(document, () -> {
            try { return new FileOutputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        // Delivers the picker's result with the given code; on RESULT_CANCELED the returned data
        // is expected to be ignored.
        shadowOf(activity).receiveResult(picker.intent, result, new Intent().setData(document));
        return file;
    }

    @Test public void oneSessionIsValidatedAndSavedWhereThePickerSays() throws Exception {
        SiyiEntryActivity entry = EntryScreenTest.launch();
        Page page = new Page(entry).loaded();
        String text = record("S-1", "");
        assertTrue(send(page, "SiyiRecordExport", "e1", "S-1", text));
        assertEquals("ready", status(page, "e1"));
        File saved = pick(entry, Activity.RESULT_OK);
        assertEquals("saved", status(page, "e1"));
        // The saved file must equal the streamed text exactly.
        assertEquals(text, Files.readString(saved.toPath()));

        // The same session can be exported again, and cancelling the picker ends that export as
        // cancelled.
        assertTrue(send(page, "SiyiRecordExport", "e2", "S-1", text));
        assertEquals("ready", status(page, "e2"));
        pick(entry, Activity.RESULT_CANCELED);
        assertEquals("cancelled", status(page, "e2"));
    }

    @Test public void aTrainingBatchIsZippedOneEntryPerSession() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(game);
        // Opens a batch that expects two sessions; each one added through the normal export calls
        // under the batch id reports `session_added` instead of `ready`.
        assertTrue((boolean) page.call("WaterSortAndroid", "beginTrainingExport", "b1", "周一训练", 2));
        for (String session : List.of("S-1", "S-2")) {
            assertTrue(send(page, "WaterSortAndroid", "b1", session, record(session, "")));
            assertEquals("session_added", status(page, "b1"));
        }
        assertTrue((boolean) page.call("WaterSortAndroid", "finishTrainingExport", "b1"));
        assertEquals("ready", status(page, "b1"));
        File saved = pick(game, Activity.RESULT_OK);
        assertEquals("saved", status(page, "b1"));
        try (ZipFile zip = new ZipFile(saved)) {
            assertEquals(2, zip.size());
            // Each session goes into its own folder entry, holding the record unchanged.
            assertEquals(record("S-2", ""), new String(zip.getInputStream(zip.getEntry("Session-S-2/原始记录.json")).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test public void brokenExportsFail() throws Exception {
        Page page = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue((boolean) page.call("WaterSortAndroid", "beginExport", "x1", envelope("S-1")));
        // Only one export may be open: a second begin is refused while `x1` is in progress, and
        // release of control is refused as busy.
        assertFalse((boolean) page.call("WaterSortAndroid", "beginExport", "x2", envelope("S-2")));
        page.call("WaterSortSession", "releaseControl", "r1");
        assertEquals("SIYI_EXIT_BUSY", page.reply("onSiyiControlReleased", "r1").getString("code"));
        // Sending chunk 1 without chunk 0 is refused and fails the whole export; the next begin is
        // accepted, so a failed export frees the slot.
        assertFalse((boolean) page.call("WaterSortAndroid", "appendExport", "x1", 1, "{}"));
        assertEquals("failed", status(page, "x1"));

        String text = record("S-1", "");
        assertTrue((boolean) page.call("WaterSortAndroid", "beginExport", "x3", envelope("S-1")));
        page.call("WaterSortAndroid", "appendExport", "x3", 0, text);
        // The declared length is one more than the character count and so does not match the UTF-8
        // byte count.
        page.call("WaterSortAndroid", "finishExport", "x3", 1, (long) text.length() + 1);
        assertEquals("failed", status(page, "x3"));
        assertTrue(send(page, "WaterSortAndroid", "x4", "S-1", record("S-1", "\"schema\":\"a2-water-sort/2\",")));
        assertEquals("failed", status(page, "x4"));
        // Renumbering the second sample's `seq` from 1 to 2 breaks the sequence, and the export
        // fails.
        assertTrue(send(page, "WaterSortAndroid", "x5", "S-1", text.replace("{\"seq\":1,", "{\"seq\":2,")));
        assertEquals("failed", status(page, "x5"));
    }

    @Test public void archivedOriginalsAreZippedAndRemovedOnlyAfterAMatchingCopy() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(game);
        File archive = new File(game.getFilesDir(), "siyi-archive");
        String file = UUID.randomUUID().toString(), text = record("S-1", "");
        long bytes = text.getBytes(StandardCharsets.UTF_8).length;
        assertTrue((boolean) page.call("WaterSortArchive", "beginFile", file));
        page.call("WaterSortArchive", "appendFile", file, 0, text);
        // Finishing an archive file must return the hash of the streamed text and leave only a
        // zip, with no JSON copy.
        assertEquals(sha(text), new JSONObject((String) page.call("WaterSortArchive", "finishFile", file, 1, bytes)).getString("sha256"));
        assertTrue(new File(archive, file + ".zip").isFile());
        assertFalse(new File(archive, file + ".json").exists());

        String cleartext = UUID.randomUUID().toString();
        Files.writeString(new File(archive, cleartext + ".json").toPath(), text);
        page.call("WaterSortArchive", "compactFiles");
        // Compaction runs off the test thread, so this waits up to 10 s of real time, polling
        // every 5 ms, for the zip to appear before checking that the JSON file is gone.
        for (long end = System.currentTimeMillis() + 10_000; !new File(archive, cleartext + ".zip").exists() && System.currentTimeMillis() < end; ) Thread.sleep(5);
        assertFalse(new File(archive, cleartext + ".json").exists());

        // A cleanup whose hash does not match is refused and must be cancelled before the same
        // file can be cleaned up again.
        assertEquals("LOCAL_CLEANUP_MISMATCH", cleanup(page, file, text, sha(text + " ")).getString("code"));
        page.call("WaterSortArchive", "cancelCleanup", file);
        // While an upload hold is open on the original, a matching cleanup is refused as busy;
        // closing the hold ends the try block.
        try (ArchiveOriginal.Upload lease = ArchiveOriginal.uploading(new File(archive, file + ".json"))) {
            assertEquals("LOCAL_CLEANUP_BUSY", cleanup(page, file, text, sha(text)).getString("code"));
        }
        assertEquals("{\"ok\":true,\"value\":true}", page.call("WaterSortArchive", "cancelCleanup", file));
        // The expected size is read before `cleanup` runs, since Java evaluates arguments left to
        // right and the cleanup deletes the zip.
        assertEquals(new File(archive, file + ".zip").length(), cleanup(page, file, text, sha(text)).getJSONObject("value").getLong("removedBytes"));
        assertFalse(new File(archive, file + ".zip").exists());
        long compacted = new File(archive, cleartext + ".zip").length();
        // A file compacted from plain JSON is cleaned up the same way, and it reports the size of
        // its zip.
        assertEquals(compacted, cleanup(page, cleartext, text, sha(text)).getJSONObject("value").getLong("removedBytes"));
    }

    private static JSONObject cleanup(Page page, String owner, String text, String sha) throws Exception {
        // Begin, one chunk at index 0, then finish with a count of 1, the UTF-8 byte length and
        // the expected hash.
        page.call("WaterSortArchive", "beginCleanup", owner);
        page.call("WaterSortArchive", "appendCleanup", owner, 0, text);
        return new JSONObject((String) page.call("WaterSortArchive", "finishCleanup", owner, 1,
                (long) text.getBytes(StandardCharsets.UTF_8).length, sha));
    }

    @Test public void localRecordZipsAreWrittenReadAndRefusedWhenWrong() throws Exception {
        ActivityController<SiyiEntryActivity> controller = Robolectric.buildActivity(SiyiEntryActivity.class).setup();
        Page page = new Page(controller.get());
        String token = UUID.randomUUID().toString(), zip = UUID.randomUUID().toString(), samples = "[{\"seq\":0,\"力\":1.5}]";
        // A token names the write in progress and a second id names the zip; later reads use only
        // the zip id.
        assertTrue(new JSONObject((String) page.call("SiyiLocalRecordZip", "begin", token, zip)).getBoolean("ok"));
        page.call("SiyiLocalRecordZip", "append", token, "samples", 0, samples);
        // Entries are named, and each append carries a numeric position.
        page.call("SiyiLocalRecordZip", "append", token, "events", 128, "[]");
        // Repeating a chunk already written is refused as a duplicate, and a chunk at 100 is
        // refused as out of range.
        assertEquals("LOCAL_ZIP_DUPLICATE", code(page.call("SiyiLocalRecordZip", "append", token, "samples", 0, samples)));
        assertEquals("LOCAL_ZIP_RANGE", code(page.call("SiyiLocalRecordZip", "append", token, "samples", 100, samples)));
        JSONObject saved = new JSONObject((String) page.call("SiyiLocalRecordZip", "finish", token)).getJSONObject("value");
        assertEquals(2, saved.getInt("entries"));
        assertEquals(samples, new JSONObject((String) page.call("SiyiLocalRecordZip", "read", zip, "samples", 0)).getString("value"));
        // An id containing a path step is refused before anything is written.
        assertEquals("LOCAL_ZIP_ID", code(page.call("SiyiLocalRecordZip", "begin", token, "../x")));
        assertTrue(new JSONObject((String) page.call("SiyiLocalRecordZip", "discard", token)).getBoolean("ok"));

        // Once the activity is destroyed, reads through the same bridge object answer closed.
        controller.pause().stop().destroy();
        assertEquals("LOCAL_ZIP_CLOSED", code(page.call("SiyiLocalRecordZip", "read", zip, "samples", 0)));
    }

    @Test public void closedArchiveRefusesCleanup() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Page page = new Page(controller.get());
        // The bridge object is taken before the activity is torn down, so its method can still be
        // called directly afterwards.
        SiyiArchiveBridge archive = (SiyiArchiveBridge) page.bridge("WaterSortArchive");
        controller.pause().stop().destroy();
        archive.close();
        assertEquals("LOCAL_CLEANUP_CLOSED", code(archive.beginCleanup(UUID.randomUUID().toString())));
    }

    static String code(Object answer) throws Exception { return new JSONObject((String) answer).getString("code"); }

    @Test public void backLeavesFullscreenFirst() throws Exception {
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = new Page(game);
        // Entering fullscreen is confirmed to the page with `true`.
        page.call("WaterSortAndroid", "setFullscreen", true);
        assertTrue(page.await("onWaterSortFullscreen", a -> true).getBoolean(0));
        // The first back press only leaves fullscreen; the second asks the page to exit.
        game.onBackPressed();
        assertFalse(page.await("onWaterSortFullscreen", a -> true).getBoolean(0));
        game.onBackPressed();
        page.await("onSiyiExitRequested", a -> true);
    }
}
