/*
 * Serves a web entry page through @JavascriptInterface methods. It lists local profiles and starts
 * the game with an anonymous, chosen or face-recognised profile. It also detects faces in frames
 * from the page and forwards identity selections to the server through LanBridge. Face detection
 * and the handling of server answers run on one single-thread executor, and replies return with
 * the page's request id through facesReply or identityReply. A successful server answer is linked
 * as a local profile and kept in recognised, the only profile enter accepts for the face method.
 * Every reply and launch is gated by open(), so after close or while active is false, calls answer
 * SIYI_ENTRY_INACTIVE or nothing.
 */
package com.syleren.a2.watersort.device;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry page bridge: local profiles and the entry selection, face boxes for camera frames, and
 * recognition or registration through the identity server. Replies and launches pass only while
 * active holds and the bridge is open.
 */
final class SiyiIdentityBridge {
    private final Activity activity;
    /**
     * Consulted on every call together with closed; false makes calls answer inactive and
     * suppresses late replies.
     */
    private final BooleanSupplier active;
    /**
     * Takes the page's request id and the JSON answer; facesReply does the same for detections.
     */
    private final BiConsumer<String, JSONObject> identityReply;
    private final BiConsumer<String, JSONObject> facesReply;
    /**
     * Posted to the UI thread by camera(false) but run directly by pause.
     */
    private final Runnable stopCamera;
    /**
     * Receives a copy of the chosen profile with entry_method added, on the UI thread.
     */
    private final Consumer<JSONObject> launchGame;
    private final SiyiProfiles profiles;
    private final LanBridge lan;
    private final SiyiFaceDetector faces = new SiyiFaceDetector();
    /** Faces and profile writes run here, one at a time. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /** The profile the identity server named last; only it may enter by face. */
    private volatile JSONObject recognised;
    /**
     * Set by the page through camera, cleared by pause and close, read by mayRequestCamera.
     */
    private volatile boolean cameraWanted;
    private volatile boolean closed;

    SiyiIdentityBridge(Activity activity, SiyiCloudConfiguration.Loaded identity, BooleanSupplier active,
            BiConsumer<String, JSONObject> identityReply, BiConsumer<String, JSONObject> facesReply,
            Runnable stopCamera, Consumer<JSONObject> launchGame) {
        this.activity = activity;
        this.active = active;
        this.identityReply = identityReply;
        this.facesReply = facesReply;
        this.stopCamera = stopCamera;
        this.launchGame = launchGame;
        profiles = new SiyiProfiles(activity);
        // The callback given here ignores its arguments; identity answers come through the
        // callback passed to each archiveRequest.
        lan = new LanBridge(identity, (id, data) -> { });
    }

    /**
     * closed is read first, so after close the supplier is no longer asked.
     */
    private boolean open() { return !closed && active.getAsBoolean(); }

    /**
     * Ids must be 1 to 80 letters, digits or hyphens; null or anything else gets no reply where
     * this is checked.
     */
    private static boolean validId(String id) { return id != null && id.matches("[A-Za-z0-9-]{1,80}"); }

    /**
     * Both builders rethrow JSONException unchecked, so callers' RuntimeException handlers turn it
     * into a failure answer.
     */
    private static JSONObject ok(Object value) {
        try { return new JSONObject().put("ok", true).put("value", value); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject failure(String code) {
        try { return new JSONObject().put("ok", false).put("code", code); }
        catch (JSONException e) { throw new IllegalStateException(e); }
    }

    /**
     * Unlike the other page methods, this answers without the open() check.
     */
    @JavascriptInterface public String configuration() { return lan.configuration(); }

    @JavascriptInterface public String profiles() {
        if (!open()) return failure("SIYI_ENTRY_INACTIVE").toString();
        // Read or JSON errors become SIYI_PROFILE_READ_FAILED instead of an exception into the
        // page.
        try { return ok(profiles.profiles()).toString(); }
        catch (JSONException | RuntimeException e) { return failure("SIYI_PROFILE_READ_FAILED").toString(); }
    }

    /**
     * Stores the selection and starts the game: "anonymous", "local_profile" with a listed profile
     * id, or "face" with the profile the identity server named last.
     */
    @JavascriptInterface public String enter(String method, String localProfileId) {
        if (!open()) return failure("SIYI_ENTRY_INACTIVE").toString();
        try {
            JSONObject profile;
            // Anonymous entry uses an empty profile; each method leaves profile null when it
            // cannot be used, which answers SIYI_ENTRY_INVALID.
            if ("anonymous".equals(method)) profile = new JSONObject();
            else if ("local_profile".equals(method)) profile = localProfileId == null ? null : profiles.find(localProfileId);
            else if ("face".equals(method)) {
                profile = recognised;
                // The face method accepts only the id of the last recognised profile: recognised A
                // with localProfileId B fails.
                if (profile != null && !profile.getString("local_profile_id").equals(localProfileId)) profile = null;
            } else profile = null;
            if (profile == null) return failure("SIYI_ENTRY_INVALID").toString();
            profiles.select(profile, method);
            // Copying through the JSON text keeps entry_method out of recognised and out of the
            // object given to select.
            JSONObject user = new JSONObject(profile.toString()).put("entry_method", method);
            // open() is checked again on the UI thread because the bridge may close before the
            // launch runs; the page already has its ok answer.
            activity.runOnUiThread(() -> { if (open()) launchGame.accept(user); });
            return ok(true).toString();
        } catch (JSONException | RuntimeException e) {
            return failure("SIYI_PROFILE_READ_FAILED").toString();
        }
    }

    /** The page asks for the camera with true and gives it up with false. */
    @JavascriptInterface public void camera(boolean wanted) {
        // Only false acts at once; true merely records the wish.
        cameraWanted = wanted;
        if (!wanted) activity.runOnUiThread(stopCamera);
    }

    boolean mayRequestCamera() { return cameraWanted && open(); }

    boolean cameraAllowed() {
        return activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /** A grayscale frame as SiyiFaceDetector takes it; the boxes come back through facesReply. */
    @JavascriptInterface public void detectFaces(String id, String frame) {
        // Calls on a closed bridge or with an invalid id are dropped with no reply.
        if (!open() || !validId(id)) return;
        execute(() -> {
            JSONObject result;
            try { result = ok(faces.detect(frame)); }
            catch (JSONException | RuntimeException e) { result = failure("SIYI_FACE_INVALID"); }
            // Detection may outlast close, so the reply goes out only if still open.
            if (open()) facesReply.accept(id, result);
        });
    }

    /**
     * Sends a recognition or registration to the identity server. An answer naming a person is
     * linked as a local profile with the server's proof, and that profile is the reply.
     */
    @JavascriptInterface public void request(String id, String path, String body) {
        if (!open()) return;
        // Only the selections path, alone or followed by one archive UUID, is forwarded; other
        // paths answer LAN_INVALID_INPUT, and only for a valid id.
        if (path == null || !path.matches("/api/v1/identity/selections(/" + LanEndpoint.ARCHIVE_UUID + ")?")) {
            if (validId(id)) identityReply.accept(id, failure("LAN_INVALID_INPUT"));
            return;
        }
        // The answer is handled on io, so linking and setting recognised run one at a time with
        // face work.
        lan.archiveRequest(id, path, body, null, 0, null, (requestId, result) -> execute(() -> {
            JSONObject answer = result;
            JSONObject person = result.optJSONObject("body");
            // Only an ok answer whose body has person_id is linked; every other answer reaches the
            // page unchanged.
            if (result.optBoolean("ok") && person != null && person.has("person_id")) {
                try {
                    String kind = person.optString("kind");
                    // Another kind, or a missing display_name or request_key, ends in RH-ID-005
                    // instead of a linked profile.
                    if (!kind.equals("recognition") && !kind.equals("registration")) throw new IllegalArgumentException("RH-ID-005");
                    JSONObject linked = profiles.link(new JSONObject()
                            .put("person_id", person.getString("person_id"))
                            .put("display_name", person.getString("display_name"))
                            .put("_archive_proof", new JSONObject().put("kind", kind)
                                    .put("request_key", person.getString("request_key"))));
                    // From now on enter accepts this profile for the face method.
                    recognised = linked;
                    answer = ok(linked);
                } catch (JSONException | RuntimeException e) {
                    answer = failure("RH-ID-005");
                }
            }
            if (open()) identityReply.accept(requestId, answer);
        }));
    }

    private void execute(Runnable work) {
        // After close shuts io down, new work is rejected and silently dropped.
        try { io.execute(work); } catch (RejectedExecutionException closedAlready) { }
    }

    /**
     * Leaves the bridge open and stops the camera on the calling thread.
     */
    void pause() {
        cameraWanted = false;
        stopCamera.run();
    }

    void close() {
        // closed is set first so work still queued on io sends no reply; shutdown does not wait
        // for that work.
        closed = true;
        cameraWanted = false;
        lan.close();
        io.shutdown();
        profiles.close();
    }
}
