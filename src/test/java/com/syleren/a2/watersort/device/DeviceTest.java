/*
 * Drives the game screen's device bridge end to end against an installed A2Device under
 * Robolectric: it sends page commands, advances simulated time, and reads back the events the
 * screen pushes to the page. The helpers share state. `read` is a cursor into the page's script
 * log, and `session` and `phase` are taken from events as they pass. `command` stamps the latest
 * session onto every request. So a test must consume events through `until` in the order it
 * expects them, and the session it sends is whatever the last event seen carried (empty before the
 * first one).
 */
package com.syleren.a2.watersort.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syleren.a2.stubs.A2Device;
import com.syleren.a2.stubs.Page;

import java.time.Duration;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Installed in `start` before the activity is built, so the screen's scan finds it; tests
     * change its fields to inject faults and read its position and mode.
     */
    private A2Device device;
    private MainActivity game;
    private Page page;
    /**
     * Looper of the handler held by the screen's `ble` object; `run` must drain it as well, or
     * queued link work would never execute.
     */
    private Looper a2;
    /**
     * Index of the next unread entry in `page.scripts()`; it only moves forward, so each event is
     * matched at most once across `until` calls.
     */
    private int read;
    /**
     * Updated from every event scanned, including ones not wanted; `session` feeds `command` and
     * `phase` feeds `recalibrate`.
     */
    private String session = "", phase = "";
    /**
     * Incremented before each lease, so the first lease carries 1 and each later one is strictly
     * larger.
     */
    private long seq;

    @Before public void start() {
        // Both permissions are granted before the activity exists, so a start command is not
        // refused; `deniedBluetoothIsReported` reverses this for the scan permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        device = A2Device.install(RuntimeEnvironment.getApplication());
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = new Page(game);
        // Reached by reflection through the `ble` field, then its `handler` field.
        a2 = ((Handler) ReflectionHelpers.getField(ReflectionHelpers.getField(game, "ble"), "handler")).getLooper();
    }

    /** Lets simulated time pass on Robolectric's clock, the device and the WaterSort-A2 thread with it. */
    void run(long millis) {
        // Time advances in 10 ms steps, so a request is rounded up to a multiple of 10: run(25)
        // makes three steps, or 30 ms.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The main looper is idled for 10 ms first, then whatever that posted to the A2 thread
            // runs at once, so replies interleave with the clock instead of piling up.
            shadowOf(a2).idle();
        }
        Page.idle();
    }

    /** Runs until the page receives a device event matching wanted, within the simulated time. */
    JSONObject until(Predicate<JSONObject> wanted, long millis, Runnable each) {
        // Scans roughly every 20 ms including both ends: a 500 ms limit gives 26 scans. With 0 it
        // scans only what has already arrived, then still runs `each` and 20 ms before failing.
        for (long t = 0; t <= millis; t += 20) {
            for (; read < page.scripts().size(); read++) {
                // Entries that are not an `onWaterSortDevice` call, or that have no object as
                // first argument, are skipped but still consumed.
                JSONArray arguments = Page.arguments(page.scripts().get(read), "onWaterSortDevice");
                JSONObject event = arguments == null ? null : arguments.optJSONObject(0);
                if (event == null) continue;
                if (event.has("session")) session = event.optString("session");
                if ("status".equals(event.optString("type"))) phase = event.optString("phase");
                // `read` is advanced by hand because returning skips the loop's own increment;
                // without it the same event would match again.
                if (wanted.test(event)) { read++; return event; }
            }
            // Runs once per 20 ms poll, which lets a caller keep renewing a lease or keepalive
            // while waiting.
            if (each != null) each.run();
            run(20);
        }
        throw new AssertionError("no such device event within " + millis + " ms");
    }

    JSONObject until(Predicate<JSONObject> wanted, long millis) { return until(wanted, millis, null); }

    /**
     * Matches any event whose `code` field equals the given text, regardless of its type.
     */
    static Predicate<JSONObject> code(String code) { return e -> code.equals(e.optString("code")); }
    static Predicate<JSONObject> status(Predicate<JSONObject> wanted) { return e -> "status".equals(e.optString("type")) && wanted.test(e); }

    void command(JSONObject command) throws Exception {
        // `put` changes the caller's object, so a command object reused after this call carries
        // the session too.
        page.call("WaterSortDevice", "command", command.put("session", session).toString());
    }

    /** The page's start: scan, connect to the one A2 found, calibrate until ready. */
    void connectAndCalibrate() throws Exception {
        command(new JSONObject().put("action", "start"));
        // Each wait has its own limit, so the combined budget is 23 s of simulated time.
        until(code("connected"), 8_000);
        until(status(e -> e.optBoolean("ready") && e.optString("phase").equals("ready")), 15_000);
    }

    /** The page's calibrate button, pressed again while the session still shows it failed (a write may be in flight). */
    void recalibrate() {
        // Waits up to 10 s for a ready status. The calibrate command is resent only while the last
        // status phase is `failed`, and only when the clock sits in the first 20 ms of a 500 ms
        // window, which limits it to about one request every half second.
        until(status(e -> e.optBoolean("ready")), 10_000, () -> {
            if (phase.equals("failed") && SystemClock.elapsedRealtime() % 500 < 20)
                try { command(new JSONObject().put("action", "calibrate")); } catch (Exception e) { throw new IllegalStateException(e); }
        });
    }

    /**
     * Renews control with the next `seq`, used for both `seq` and `tick`. The control is copied
     * through its text form before `sourceAt` is stamped with the current simulated time, so the
     * caller's object is left unchanged and each repeat carries a fresh timestamp.
     */
    void lease(JSONObject control) {
        try {
            command(new JSONObject().put("action", "lease").put("seq", ++seq).put("tick", seq).put("active", true)
                    .put("control", new JSONObject(control.toString()).put("sourceAt", SystemClock.elapsedRealtime())));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test public void connectsCalibratesAndTrainsUnderControl() throws Exception {
        connectAndCalibrate();
        // The status right after readiness must name the installed device's address.
        assertEquals(A2Device.ADDRESS, until(status(e -> true), 200).getString("address"));
        command(new JSONObject().put("action", "profile").put("profile", new JSONObject().put("sensorConfirmed", true)
                .put("geometryConfirmed", true).put("responseConfirmed", true).put("calibrationReference", "bench")
                .put("operatingBasis", "bench").put("deviceAddress", A2Device.ADDRESS).put("assist", 3).put("friction", 120)
                .put("passiveSpeed", 2)));
        // Confirming the sensor, geometry and response flags, together with the address, is
        // expected to enable the profile.
        assertTrue(until(code("PROFILE_CONFIGURED"), 500).getBoolean("enabled"));
        command(new JSONObject().put("action", "resume").put("requestId", "op-1"));
        until(code("OPERATOR_START_ACCEPTED"), 500);
        JSONObject friction = new JSONObject().put("epoch", 1).put("mode", 0).put("level", 60).put("x", 565).put("y", 520);
        // The lease is renewed on every poll until a status reports the control execution as
        // confirmed; a single lease is not relied on here.
        JSONObject confirmed = until(status(e -> "confirmed".equals(e.optJSONObject("controlExecution").optString("state"))),
                3_000, () -> lease(friction));
        // The level of 60 appears as the third reported parameter, and the device is left in mode
        // 0 as leased.
        assertEquals("[0,0,60,0]", confirmed.getJSONArray("reportedParameters").toString());
        assertEquals(0, device.mode);
        command(new JSONObject().put("action", "pause"));
        // After pause, play must stop and the control mode must read -1.
        until(status(e -> !e.optBoolean("playing") && e.optInt("controlMode") == -1), 500);
    }

    @Test public void selfCheckRunsItsSevenPointsAndParks() throws Exception {
        connectAndCalibrate();
        command(new JSONObject().put("action", "self-check"));
        // The self-check keeps running only while keepalives arrive, sent about every 500 ms
        // through the poll hook, within a 40 s budget.
        JSONObject done = until(status(e -> e.optBoolean("selfCheckComplete") && e.optString("phase").equals("ready")), 40_000, () -> {
            if (SystemClock.elapsedRealtime() % 500 < 20) try { command(new JSONObject().put("action", "self-keepalive")); }
            catch (Exception e) { throw new IllegalStateException(e); }
        });
        assertEquals(13.5, done.getDouble("selfCoefficientY"), 0.001);
        // Position checks allow ±10 for where the handle is parked when the check ends.
        assertEquals(565, device.x, 10);
        assertEquals(655, device.y, 10);
    }

    @Test public void fenceAlarmStopsControlUntilTheHandleIsBack() throws Exception {
        connectAndCalibrate();
        device.raiseFence();
        until(status(e -> e.optString("error").equals("DEVICE_PROTECTION")), 500);
        // The status that follows the protection error must show recovery as `returning`.
        assertEquals("returning", until(status(e -> true), 200).getString("protectionRecovery"));
        // Moving the handle back to the leased position is what clears the error; resume is
        // accepted only afterwards.
        device.moveHandle(565, 520);
        until(status(e -> e.optBoolean("ready") && e.optString("error").isEmpty()), 3_000);
        command(new JSONObject().put("action", "resume").put("requestId", "op-2"));
        until(code("OPERATOR_START_ACCEPTED"), 500);
    }

    @Test public void inputFaultsAreKeptAndReplayed() throws Exception {
        connectAndCalibrate();
        // Cutting the input stream must fail the session within 2 s; streaming is restored before
        // recalibrating.
        device.streaming = false;
        JSONObject failed = until(status(e -> e.optString("phase").equals("failed")), 2_000);
        device.streaming = true;
        command(new JSONObject().put("action", "input-fault-history"));
        JSONObject history = until(e -> "input-faults".equals(e.optString("type")), 500);
        // The first record in the fault history must carry the same reason as the error on the
        // failed status.
        assertEquals(failed.getString("error"), history.getJSONArray("records").getJSONObject(0).getString("reason"));
        recalibrate();
    }

    @Test public void releaseThenReturnHome() throws Exception {
        connectAndCalibrate();
        page.call("WaterSortSession", "releaseControl", "home-1");
        // Gives the release request 500 ms of simulated time before its reply is read.
        run(500);
        JSONObject released = page.reply("onSiyiControlReleased", "home-1");
        assertTrue(released.getBoolean("ok"));
        assertEquals("PAUSE_WRITE_RETURNED", released.getString("outcome"));
        page.call("WaterSortSession", "returnHome", "home-1");
        assertTrue(page.reply("onSiyiReturnHome", "home-1").getBoolean("ok"));
        // Returning home must start the entry activity.
        assertEquals(SiyiEntryActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void deniedBluetoothIsReported() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        command(new JSONObject().put("action", "start"));
        // Delivers a result with scan denied and connect granted, as though request code 17 had
        // been answered.
        game.onRequestPermissionsResult(17, new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT },
                new int[] { android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_GRANTED });
        assertEquals("PERMISSION_DENIED", until(e -> "permission".equals(e.optString("type")), 100).getString("code"));
    }

    @Test public void linkFailuresCloseTheLink() throws Exception {
        // With an MTU of 23, the link must report that value and then refuse it as too small. The
        // second start uses an acceptable MTU but a device that never answers writes.
        device.mtu = 23;
        command(new JSONObject().put("action", "start"));
        assertEquals(23, until(code("MTU_RESULT"), 8_000).getInt("mtu"));
        until(code("MTU_TOO_SMALL"), 200);
        device.mtu = 247;
        device.answersWrites = false;
        command(new JSONObject().put("action", "start"));
        until(code("WRITE_UNKNOWN"), 10_000);
    }

    @Test public void controlFailuresStopTraining() throws Exception {
        // Starts without `connectAndCalibrate`, so the handle can be moved while calibration is
        // still collecting.
        command(new JSONObject().put("action", "start"));
        until(status(e -> e.optString("phase").equals("collecting")), 10_000);
        device.moveHandle(575, 520);
        until(status(e -> e.optString("error").equals("CALIBRATION_MOVED")), 500);
        recalibrate();
        command(new JSONObject().put("action", "resume").put("requestId", "op-3"));
        until(code("OPERATOR_START_ACCEPTED"), 500);
        // This single lease is sent without the profile command that the first test issues, and it
        // must be rejected.
        lease(new JSONObject().put("epoch", 1).put("mode", 0).put("level", 60).put("x", 565).put("y", 520));
        until(status(e -> e.optString("error").equals("CONTROL_REJECTED")), 500);
        // Each failure is followed by 300 ms before the next resume, and every resume uses a new
        // request id and the lease a new epoch.
        run(300);
        command(new JSONObject().put("action", "resume").put("requestId", "op-4"));
        until(code("OPERATOR_START_ACCEPTED"), 500);
        // A level-0 lease sent only once and never renewed must go stale within 1.5 s.
        lease(new JSONObject().put("epoch", 2).put("mode", 0).put("level", 0).put("x", 565).put("y", 520));
        until(status(e -> e.optString("error").equals("GAME_STALE")), 1_500);
        run(300);
        command(new JSONObject().put("action", "resume").put("requestId", "op-5"));
        until(code("OPERATOR_START_ACCEPTED"), 500);
        JSONObject free = new JSONObject().put("epoch", 3).put("mode", 0).put("level", 0).put("x", 565).put("y", 520);
        // Renewed every poll until play starts in mode 0.
        until(status(e -> e.optBoolean("playing") && e.optInt("controlMode") == 0), 1_000, () -> lease(free));
        // `put` changes `free` itself, but `lease` copies it, so mode 3 goes out only in this
        // lease.
        lease(free.put("mode", 3));
        // A limit of 0 requires the rejection to already be in the log when the call is made.
        until(code("INVALID_COMMAND"), 0);
        until(status(e -> !e.optBoolean("playing")), 200);
        assertEquals(-1, device.mode);
    }
}
