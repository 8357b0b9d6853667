/*
 * Exercises the game's WaterSortLan, WaterSortArchive and WaterSortSession bridges against a local
 * CloudServer stub. game starts the stub, configures it against the app's files directory with a
 * read timeout, and only then builds MainActivity so the activity sees that configuration. Replies
 * arrive through named page callbacks and are matched by request id with Page.reply. The tests
 * cover plain requests, uploading a staged file to an archive record, revision-guarded player
 * data, error codes and a stalled request.
 */
package com.syleren.a2.watersort.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.syleren.a2.stubs.CloudServer;
import com.syleren.a2.stubs.Page;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();
    private CloudServer cloud;
    private String origin;

    /**
     * Stops the stub only in tests that started one.
     */
    @After public void stop() { if (cloud != null) cloud.stop(); }

    private Page game(int readTimeoutMs) throws Exception {
        cloud = new CloudServer();
        cloud.configure(files, readTimeoutMs);
        // Loopback address and port of the stub; each request names it.
        origin = "http://127.0.0.1:" + cloud.port;
        return new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static JSONObject lan(Page page, String id, String origin, String path, String body) {
        // The reply arrives through onWaterSortLan under the same id.
        page.call("WaterSortLan", "request", id, origin, path, body);
        return page.reply("onWaterSortLan", id);
    }

    @Test public void lanRequestsReachTheCloud() throws Exception {
        Page page = game(10_000);
        assertEquals("ok", lan(page, "h1", origin, "/health", "{}").getJSONObject("body").getString("status"));
        JSONObject started = lan(page, "s1", origin, "/v1/session/start", "{\"level\":3}");
        assertEquals(3, started.getJSONObject("body").getJSONObject("started").getInt("level"));
        // configuration reports the origin the stub was set up with.
        assertEquals(origin, new JSONObject((String) page.call("WaterSortLan", "configuration")).getString("url"));
    }

    @Test public void storedOriginalIsUploadedToItsArchiveRecord() throws Exception {
        Page page = game(10_000);
        // The text holds multi-byte UTF-8 characters, so the byte length given to finishFile
        // exceeds text.length().
        String file = UUID.randomUUID().toString(), text = "{\"schema\":\"a2-water-sort/2\",\"名\":\"原始\"}";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        assertEquals(true, page.call("WaterSortArchive", "beginFile", file));
        assertEquals(true, page.call("WaterSortArchive", "appendFile", file, 0, text));
        JSONObject stored = new JSONObject((String) page.call("WaterSortArchive", "finishFile", file, 1, (long) bytes.length));
        // A record is created first; its record_id addresses the upload, which names the staged
        // file with the size and sha256 finishFile returned.
        page.call("WaterSortArchive", "request", "a1", "/api/v1/records", "{\"request_id\":\"" + UUID.randomUUID() + "\"}", null, 0L, null);
        String record = page.reply("onSiyiArchive", "a1").getJSONObject("body").getString("record_id");
        page.call("WaterSortArchive", "request", "a2", "/api/v1/records/" + record + "/file", "{}", file,
                stored.getLong("size_bytes"), stored.getString("sha256"));
        JSONObject uploaded = page.reply("onSiyiArchive", "a2").getJSONObject("body");
        assertEquals(stored.getString("sha256"), uploaded.getString("sha256"));
        // The stub must hold exactly the staged bytes for that record.
        assertArrayEquals(bytes, cloud.files.get(record));
    }

    @Test public void playerDataIsReadSyncedAndGuardedByItsRevision() throws Exception {
        cloud = new CloudServer();
        cloud.configure(files, 10_000);
        Page entry = new Page(EntryScreenTest.launch()).loaded();
        // Player data needs a confirmed person: a face registration links a profile, entering by
        // face selects it, and the game is built from that entry screen.
        JSONObject person = IdentityTest.identify(entry, "registration", "face-3").getJSONObject("value");
        entry.call("SiyiIdentity", "enter", "face", person.getString("local_profile_id"));
        Page page = new Page(IdentityTest.game((SiyiEntryActivity) entry.web.getContext()));
        // A fresh person reads revision 0.
        page.call("WaterSortSession", "playerData", "p1", "read", "{}");
        assertEquals(0, page.reply("onSiyiPlayerData", "p1").getJSONObject("body").getInt("revision"));
        String sync = new JSONObject().put("request_key", UUID.randomUUID().toString()).put("base_revision", 0)
                .put("schema_version", 1).put("data", new JSONObject().put("stars", 12)).toString();
        // A sync based on revision 0 moves it to 1.
        page.call("WaterSortSession", "playerData", "p2", "sync", sync);
        assertEquals(1, page.reply("onSiyiPlayerData", "p2").getJSONObject("body").getInt("revision"));
        // The same sync again still names base revision 0, so it conflicts and the reply carries
        // the current data, stars 12.
        page.call("WaterSortSession", "playerData", "p3", "sync", sync);
        JSONObject conflict = page.reply("onSiyiPlayerData", "p3");
        assertEquals("PLAYER_DATA_CONFLICT", conflict.getString("code"));
        assertEquals(12, conflict.getJSONObject("body").getJSONObject("current").getJSONObject("data").getInt("stars"));
    }

    @Test public void failuresAnswerTheirCodes() throws Exception {
        Page unconfigured = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Built before any stub has configured the files directory, so no cloud is configured.
        assertEquals("LAN_NOT_CONFIGURED", lan(unconfigured, "n1", "http://127.0.0.1:1", "/health", "{}").getString("code"));

        Page page = game(10_000);
        assertEquals("LAN_INVALID_INPUT", lan(page, "u1", origin, "/v1/unknown", "{}").getString("code"));
        // Asking for a record id the stub never created ends in LAN_UPSTREAM_INVALID_RESPONSE.
        page.call("WaterSortArchive", "request", "r1", "/api/v1/records/" + UUID.randomUUID(), "{}", null, 0L, null);
        assertEquals("LAN_UPSTREAM_INVALID_RESPONSE", page.reply("onSiyiArchive", "r1").getString("code"));
        page.call("WaterSortSession", "playerData", "p1", "read", "{}");
        // Without entering as a confirmed person, player data is refused.
        assertEquals("PERSON_NOT_CONFIRMED", page.reply("onSiyiPlayerData", "p1").getString("code"));

        // A different 43-character token in the stored configuration makes a new activity send a
        // token the stub rejects.
        Files.writeString(new File(files, "siyi-cloud.json").toPath(),
                Files.readString(new File(files, "siyi-cloud.json").toPath()).replace(cloud.token, "x".repeat(43)));
        Page stranger = new Page(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("LAN_AUTH_REQUIRED", lan(stranger, "t1", origin, "/health", "{}").getString("code"));
    }

    @Test public void aStalledLaneIsBusyAndThenTimesOut() throws Exception {
        // Read timeout 6001 ms against a 9000 ms stall: the first request is still pending, so the
        // second is LAN_BUSY at once and the first ends in LAN_GATEWAY_TIMEOUT.
        Page page = game(6_001);
        cloud.stallMillis = 9_000;
        page.call("WaterSortLan", "request", "w1", origin, "/health", "{}");
        assertEquals("LAN_BUSY", lan(page, "w2", origin, "/v1/session/start", "{}").getString("code"));
        assertEquals("LAN_GATEWAY_TIMEOUT", page.reply("onWaterSortLan", "w1").getString("code"));
    }
}
