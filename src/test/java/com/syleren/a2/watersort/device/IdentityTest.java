/*
 * Exercises the entry screen's identity bridge and the hand-off to the game screen. A page call on
 * the entry screen either starts `MainActivity`, which `game` rebuilds from that exact intent, or
 * answers with an error code. The game page's session context then shows how entry happened.
 * `cloud` holds an identity server only for the tests that configure one, and it is stopped after
 * each test.
 */
package com.syleren.a2.watersort.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.webkit.PermissionRequest;

import com.syleren.a2.stubs.CloudServer;
import com.syleren.a2.stubs.Page;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    private CloudServer cloud;

    /**
     * Only tests that called `entryWithCloud` have a server to stop.
     */
    @After public void stop() { if (cloud != null) cloud.stop(); }

    /**
     * Bridge calls answer with JSON text, which must be cast to String before parsing.
     */
    static JSONObject json(Object answer) throws Exception { return new JSONObject((String) answer); }

    /** The game screen the entry screen started, created from that very intent. */
    static MainActivity game(SiyiEntryActivity entry) {
        // Building the game from the started intent is what passes the entry's chosen context
        // across; a fresh intent would carry none.
        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, started).setup().get();
    }

    /** Registers (or recognises) the person with this face through the entry page and returns the linked profile. */
    static JSONObject identify(Page page, String kind, String face) throws Exception {
        // A new callback id and a new `request_key` on every call, so two identifications of the
        // same face are separate requests, and the reply is matched by id.
        String id = "id-" + UUID.randomUUID();
        page.call("SiyiIdentity", "request", id, "/api/v1/identity/selections", new JSONObject().put("kind", kind)
                .put("request_key", UUID.randomUUID().toString()).put("display_name", "林小雨").put("face", face).toString());
        return page.reply("onSiyiIdentity", id);
    }

    /** An entry screen whose identity server is the cloud stand-in. */
    Page entryWithCloud() throws Exception {
        cloud = new CloudServer();
        // The server is configured against the app's files directory before the entry screen is
        // launched, so the screen sees it from the start.
        cloud.configure(RuntimeEnvironment.getApplication().getFilesDir(), 10_000);
        return new Page(EntryScreenTest.launch()).loaded();
    }

    @Test public void anonymousEntryStartsTheGameWithItsContext() throws Exception {
        SiyiEntryActivity entry = EntryScreenTest.launch();
        assertTrue(json(new Page(entry).loaded().call("SiyiIdentity", "enter", "anonymous", null)).getBoolean("ok"));
        Page game = new Page(game(entry));
        JSONObject context = json(game.call("WaterSortSession", "context"));
        assertEquals("anonymous", context.getJSONObject("value").getString("entry_method"));
        // Entering must also finish the entry screen.
        assertTrue(entry.isFinishing());
    }

    @Test public void localProfileEntryCarriesTheProfile() throws Exception {
        // The profile is linked directly through `SiyiProfiles` before launch, so the entry page
        // lists it without any identification step.
        JSONObject profile = new SiyiProfiles(RuntimeEnvironment.getApplication()).link(new JSONObject()
                .put("person_id", UUID.randomUUID().toString()).put("display_name", "王一"));
        SiyiEntryActivity entry = EntryScreenTest.launch();
        Page page = new Page(entry).loaded();
        JSONArray listed = json(page.call("SiyiIdentity", "profiles")).getJSONObject("value").getJSONArray("profiles");
        assertEquals(profile.getString("local_profile_id"), listed.getJSONObject(0).getString("local_profile_id"));
        page.call("SiyiIdentity", "enter", "local_profile", profile.getString("local_profile_id"));
        JSONObject context = json(new Page(game(entry)).call("WaterSortSession", "context")).getJSONObject("value");
        assertEquals("王一", context.getString("display_name"));
        assertEquals("local_profile", context.getString("entry_method"));
    }

    @Test public void facesAreFoundInACameraFrameAndTheCameraStopsOnPause() throws Exception {
        SiyiEntryActivity entry = EntryScreenTest.launch();
        Page page = new Page(entry).loaded();
        // A 64×48 frame filled with grey level 200, with a dark 20×20 square at x 20–39 and y
        // 10–29; the detected box must start at x 20 and be 20 wide.
        byte[] gray = new byte[64 * 48];
        Arrays.fill(gray, (byte) 200);
        for (int y = 10; y < 30; y++) for (int x = 20; x < 40; x++) gray[y * 64 + x] = 20;
        page.call("SiyiIdentity", "detectFaces", "f1", new JSONObject().put("width", 64).put("height", 48)
                .put("pixels_base64", Base64.encodeToString(gray, Base64.NO_WRAP)).toString());
        JSONObject box = page.reply("onSiyiFaces", "f1").getJSONObject("value").getJSONArray("faces")
                .getJSONObject(0).getJSONObject("boundingBox");
        assertEquals(20, box.getDouble("x"), 0.01);
        assertEquals(20, box.getDouble("width"), 0.01);

        // The camera is switched on before the web content asks for video capture.
        page.call("SiyiIdentity", "camera", true);
        boolean[] granted = new boolean[1];
        PermissionRequest request = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
            @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
            @Override public void grant(String[] resources) { granted[0] = true; }
            @Override public void deny() { }
        };
        // A video-capture request from the web view must turn into an Android CAMERA permission
        // request, and its grant must only reach the web request once the activity's permission
        // result (request code 64) arrives.
        shadowOf(page.web).getWebChromeClient().onPermissionRequest(request);
        Page.idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(entry).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(entry).grantPermissions(Manifest.permission.CAMERA);
        entry.onRequestPermissionsResult(64, new String[] { Manifest.permission.CAMERA }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(granted[0]);
        // Pausing the activity must tell the page that the camera stopped.
        entry.onPause();
        page.await("onSiyiCameraStop", arguments -> true);
    }

    @Test public void registrationThenRecognitionLinksOneProfileForFaceEntry() throws Exception {
        Page page = entryWithCloud();
        JSONObject registered = identify(page, "registration", "face-7").getJSONObject("value");
        // Registering a face and then recognising the same face must resolve to the same local
        // profile, leaving exactly one profile listed.
        JSONObject recognised = identify(page, "recognition", "face-7").getJSONObject("value");
        assertEquals(registered.getString("local_profile_id"), recognised.getString("local_profile_id"));
        assertEquals(1, json(page.call("SiyiIdentity", "profiles")).getJSONObject("value").getJSONArray("profiles").length());
        page.call("SiyiIdentity", "enter", "face", recognised.getString("local_profile_id"));
        SiyiEntryActivity entry = (SiyiEntryActivity) page.web.getContext();
        JSONObject context = json(new Page(game(entry)).call("WaterSortSession", "context")).getJSONObject("value");
        assertEquals("face", context.getString("entry_method"));
        // The game context records both the face entry method and that its archive proof came from
        // recognition.
        assertEquals("recognition", context.getJSONObject("archive_proof").getString("kind"));
    }

    @Test public void refusedEntriesAnswerTheirCodes() throws Exception {
        SiyiEntryActivity entry = EntryScreenTest.launch();
        Page page = new Page(entry);
        // Before `loaded`, the bridge answers every call as inactive.
        assertEquals("SIYI_ENTRY_INACTIVE", json(page.call("SiyiIdentity", "profiles")).getString("code"));
        page.loaded();
        // Profile ids that were never linked are refused for both local-profile and face entry.
        assertEquals("SIYI_ENTRY_INVALID", json(page.call("SiyiIdentity", "enter", "local_profile", UUID.randomUUID().toString())).getString("code"));
        assertEquals("SIYI_ENTRY_INVALID", json(page.call("SiyiIdentity", "enter", "face", UUID.randomUUID().toString())).getString("code"));
        // This frame's payload is refused with a face-invalid code, not answered with an empty
        // face list.
        page.call("SiyiIdentity", "detectFaces", "bad", "{\"width\":3,\"height\":2,\"pixels_base64\":\"AAAA\"}");
        assertEquals("SIYI_FACE_INVALID", page.reply("onSiyiFaces", "bad").getString("code"));
        // With no identity server configured, both the configuration query and a registration
        // answer LAN_NOT_CONFIGURED.
        assertEquals("LAN_NOT_CONFIGURED", new JSONObject((String) page.call("SiyiIdentity", "configuration")).getString("code"));
        assertEquals("LAN_NOT_CONFIGURED", identify(page, "registration", "face-1").getString("code"));
        // None of the refused calls may have started the game screen.
        assertNull(shadowOf(entry).getNextStartedActivity());
    }
}
