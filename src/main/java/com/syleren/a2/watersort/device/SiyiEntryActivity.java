/*
 * Hosts the entry page in a WebView that can load only bundled assets, and joins that page to
 * native identity, camera, activation, archive, record export and update features through
 * JavaScript interfaces. onCreate builds the WebView and registers the bridges, which depend on
 * the activation state and build settings. shouldInterceptRequest serves every asset from the
 * appassets host. Native results go back through reply and recordExportStatus, which run script
 * only while a WebView exists and the loaded page is exactly ENTRY. The foreground and
 * entryDocument flags gate every bridge action, and the lifecycle callbacks close each bridge,
 * plus the WebView when destroying.
 */
package com.syleren.a2.watersort.device;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/** Entry screen: serves bundled web assets to a locked-down WebView and bridges identity, activation and archive features. */
public final class SiyiEntryActivity extends Activity {
    /**
     * Only this host, over https on the default port, counts as the page's origin for both asset
     * serving and camera requests.
     */
    private static final String HOST = "appassets.androidplatform.net";
    private static final String ENTRY = "https://appassets.androidplatform.net/entry/index.html";
    /**
     * Request code that ties onRequestPermissionsResult to the camera request parked in
     * cameraRequest.
     */
    private static final int CAMERA_PERMISSION = 64;
    /**
     * These module paths outside /entry/ are served only while the archive bridge exists, so
     * builds without an archive game get 403 for them.
     */
    private static final Set<String> ARCHIVE_MODULES = Set.of("/game/water-sort/game-archive.mjs",
            "/game/water-sort/archive-record.mjs", "/game/water-sort/siyi-archive-export.mjs",
            "/game/water-sort/collection-store.mjs", "/game/water-sort/siyi-archive-store.mjs",
            "/game/water-sort/siyi-shop-archive.mjs", "/game/water-sort/siyi-record-compression.mjs");
    private WebView web; private SiyiIdentityBridge identity; private PermissionRequest cameraRequest;
    private SiyiActivationPrompt activationPrompt; private SiyiArchiveBridge archive; private LanBridge archiveLan;
    private SiyiLocalRecordZipBridge localZip;
    /**
     * foreground and entryDocument are volatile because bridge callbacks read them from threads
     * other than the UI thread.
     */
    private SiyiRecordExportBridge recordExport; private SiyiAppUpdate appUpdate; private volatile boolean foreground;
    /**
     * reloadOnResume defers a recreate until the activity is visible again, and confirmAfterReload
     * survives that recreate through the saved-state bundle so the confirmation prompt opens
     * afterwards.
     */
    private volatile boolean entryDocument; private boolean reloadOnResume; private boolean confirmAfterReload;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        var activation = new SiyiActivation(this); var installation = activation.load();
        // A null state means a fresh launch, so a leftover confirmation request is never carried
        // into it.
        confirmAfterReload = state != null && state.getBoolean("confirm_activation");
        localZip = new SiyiLocalRecordZipBridge(new File(getFilesDir(), "local-records"));
        setContentView(web = new WebView(this)); web.addJavascriptInterface(localZip, "SiyiLocalRecordZip"); var settings = web.getSettings();
        // File and content access are off, so the page can reach only what shouldInterceptRequest
        // returns.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setMediaPlaybackRequiresUserGesture(true);
        // The identity bridge may act only while the entry page is in the foreground, and it
        // reports results through the onSiyiIdentity and onSiyiFaces page callbacks.
        identity = new SiyiIdentityBridge(this, installation.identity, () -> foreground && entryDocument, (id, data) -> reply("onSiyiIdentity", id, data),
                (id, data) -> reply("onSiyiFaces", id, data), this::stopCamera, this::launchGame);
        web.addJavascriptInterface(identity, "SiyiIdentity");
        // The activation interface is registered only when activation is offered, and it tells the
        // page its mode: NEEDS_CONFIRMATION gives "confirm", MIGRATION gives "migrate", and any
        // other stage gives "code".
        if (activation.offersActivation(installation)) {
            activationPrompt = new SiyiActivationPrompt(this, activation, installation, this::activationSaved);
            String mode = switch (installation.stage) {
                case NEEDS_CONFIRMATION -> "confirm";
                case MIGRATION -> "migrate";
                default -> "code";
            };
            web.addJavascriptInterface(new ActivationBridge(mode), "SiyiActivation");
        }
        if ("shop".equals(BuildConfig.ARCHIVE_GAME)) {
            recordExport = new SiyiRecordExportBridge(this, this::recordExportStatus);
            web.addJavascriptInterface(recordExport, "SiyiRecordExport");
            if (!"https://updates.example".isEmpty()) {
                appUpdate = new SiyiAppUpdate(this, () -> foreground && entryDocument);
                web.addJavascriptInterface(appUpdate, "SiyiAppUpdate");
            }
        }
        // Any non-empty archive game enables the archive bridge, and its replies go to the page's
        // onSiyiArchive callback.
        if (!BuildConfig.ARCHIVE_GAME.isEmpty()) {
            archiveLan = new LanBridge(installation.cloud, (id, data) -> { });
            archive = new SiyiArchiveBridge(archiveLan, new File(getFilesDir(), "siyi-archive"),
                    (id, data) -> reply("onSiyiArchive", id, data));
            web.addJavascriptInterface(archive, "WaterSortArchive");
        }
        web.setWebChromeClient(new WebChromeClient() {
            @Override public Bitmap getDefaultVideoPoster() { return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); }
            @Override public boolean onConsoleMessage(ConsoleMessage message) {
                String text = message.message();
                // Compression status lines are logged to Logcat and consumed by returning true,
                // and all other console output keeps the default handling.
                if (text.matches("SIYI_LOCAL_COMPRESSION [0-9]+ [0-9]+ [0-9]+")
                        || text.matches("SIYI_LOCAL_COMPRESSION_FAILED LOCAL_[A-Z_]+")) {
                    Log.i("SiyiLocalRecords", text);
                    return true;
                }
                return super.onConsoleMessage(message);
            }
            // A request is denied unless it asks only for video capture from the asset origin,
            // identity permits it and no other request is pending. It is granted at once if the
            // camera is already allowed, and otherwise it is parked while the system permission
            // dialog runs.
            @Override public void onPermissionRequest(PermissionRequest request) { runOnUiThread(() -> {
                if (!videoRequest(request) || !identity.mayRequestCamera() || cameraRequest != null) { request.deny(); return; }
                if (identity.cameraAllowed()) request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                else { cameraRequest = request; requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION); }
            }); }
            // Only the parked request is cleared, so a cancellation of some other request leaves a
            // pending decision untouched.
            @Override public void onPermissionRequestCanceled(PermissionRequest request) { runOnUiThread(() -> {
                if (cameraRequest == request) cameraRequest = null;
            }); }
        });
        web.setWebViewClient(new WebViewClient() {
            // Replies and launches are allowed only while the exact entry URL is loaded, so any
            // other page turns them off.
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { entryDocument = ENTRY.equals(url); }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl(); String path = uri.getPath();
                // Every other request gets an empty 403: a foreign origin, a path outside the
                // allowed set, a path with ".." or a backslash, or a method other than GET.
                if (!origin(uri) || path == null || !(path.startsWith("/entry/")
                        || (archive != null && ARCHIVE_MODULES.contains(path))) || path.contains("..") || path.contains("\\")
                        || !"GET".equals(request.getMethod())) return denied();
                // The MIME type comes from the text after the last dot, so "/entry/app.mjs" yields
                // "text/javascript". A path with no dot uses the whole path, which falls to
                // application/octet-stream.
                String type = switch (path.substring(path.lastIndexOf('.') + 1)) {
                    case "png" -> "image/png"; case "html" -> "text/html"; case "js", "mjs" -> "text/javascript";
                    case "json" -> "application/json"; case "ico" -> "image/x-icon"; case "css" -> "text/css";
                    case "jpg", "jpeg" -> "image/jpeg"; case "svg" -> "image/svg+xml"; case "webp" -> "image/webp";
                    case "woff" -> "font/woff"; case "woff2" -> "font/woff2"; case "ttf" -> "font/ttf";
                    case "otf" -> "font/otf"; default -> "application/octet-stream";
                };
                // Each response carries no-store and a self-only Content-Security-Policy. The
                // leading slash is stripped to form the asset name, so "/entry/index.html" opens
                // asset "entry/index.html", and a missing asset becomes a 403.
                try { Map<String, String> headers = new HashMap<>();
                    headers.put("Cache-Control", "no-store");
                    headers.put("Content-Security-Policy", "default-src 'self' data: blob:; script-src 'self'; style-src 'self' 'unsafe-inline'; connect-src 'self' blob:; media-src 'self' blob:; object-src 'none'; frame-src 'none'; base-uri 'none'; form-action 'none'");
                    return new WebResourceResponse(type, "UTF-8", 200, "OK", headers, getAssets().open(path.substring(1)));
                } catch (IOException missing) { return denied(); }
            }
            /** Tears down the bridges and shows a notice when the renderer process dies. */
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // web is nulled first, so pending reply and stopCamera callbacks find no WebView
                // and do nothing. Returning true tells WebView the crash was handled, so the app
                // process is not killed.
                entryDocument = false; web = null; identity.close(); closeArchive(); closeRecordExport(); closeAppUpdate(); view.destroy();
                TextView message = new TextView(SiyiEntryActivity.this);
                message.setText("入口画面已退出，请重新打开应用。原游戏数据没有清除。");
                message.setPadding(32, 32, 32, 32); setContentView(message); return true;
            }
            // Returning true cancels every navigation, so the page can never leave the entry
            // document.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
        });
        WebView.setWebContentsDebuggingEnabled(false);
        web.loadUrl(ENTRY);
    }

    /**
     * An explicit port fails the check even when it is 443, as does any user-info part.
     */
    private static boolean origin(Uri uri) { return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) && uri.getPort() == -1 && uri.getUserInfo() == null; }
    /**
     * The request must come from the asset origin and list exactly one resource, which must be
     * video capture.
     */
    private static boolean videoRequest(PermissionRequest request) {
        var resources = request.getResources();
        return origin(request.getOrigin()) && resources.length == 1 && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resources[0]);
    }
    private static WebResourceResponse denied() { return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0])); }

    /**
     * The call is wrapped in an existence check so a page without the callback ignores it. The id
     * is quoted as a JSON string and the result is inlined as a JSON literal. The script runs on
     * the UI thread and is dropped if the WebView is gone or another page is loaded.
     */
    private void reply(String function, String id, JSONObject result) {
        String code = "window." + function + "&&window." + function + "(" + JSONObject.quote(id) + "," + result.toString() + ")";
        runOnUiThread(() -> { if (web != null && entryDocument) web.evaluateJavascript(code, null); });
    }

    /**
     * Both arguments are quoted as JSON strings before they are put into the script.
     */
    private void recordExportStatus(String message, String reference) {
        if (web != null && entryDocument) web.evaluateJavascript("window.onWaterSortExport&&window.onWaterSortExport("
                + JSONObject.quote(message) + "," + JSONObject.quote(reference) + ")", null);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (recordExport != null) recordExport.onActivityResult(request, result, data);
    }

    /**
     * Any parked camera request is denied first. Once the page's stop callback has run, the
     * WebView is paused if the activity has left the foreground and the same WebView is still
     * current.
     */
    private void stopCamera() {
        if (cameraRequest != null) { cameraRequest.deny(); cameraRequest = null; }
        var target = web; if (target == null) return;
        target.evaluateJavascript("window.onSiyiCameraStop&&window.onSiyiCameraStop()", ignored -> {
            if (web == target && !foreground) target.onPause();
        });
    }

    /**
     * The parked request is always taken and cleared. It is granted only for a single granted
     * result while identity still allows the camera and the request still passes the origin check,
     * and it is denied otherwise.
     */
    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request != CAMERA_PERMISSION) return;
        var decision = cameraRequest; cameraRequest = null; if (decision == null) return;
        if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED && identity.cameraAllowed()
                && videoRequest(decision)) decision.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        else decision.deny();
    }

    /**
     * entry_method defaults to "anonymous", and the profile extras are added only when person_id
     * is non-empty. The entry screen finishes after a successful start. If the game activity is
     * missing, the entry screen stays open and shows a toast.
     */
    private void launchGame(JSONObject user) {
        if (!foreground || !entryDocument) return;
        var game = new Intent(this, MainActivity.class).putExtra("entry_method",
                user.optString("entry_method", "anonymous"));
        String personId = user.optString("person_id", "");
        if (!personId.isEmpty()) game.putExtra("person_id", personId)
                .putExtra("local_profile_id", user.optString("local_profile_id", ""))
                .putExtra("display_name", user.optString("display_name", ""));
        try {
            startActivity(game); finish();
        } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "未能打开训练准备，请检查完整安装包。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only PREPARED sets a confirmation for after the reload. The screen is rebuilt now if it is
     * visible, and otherwise on the next onResume.
     */
    private void activationSaved(SiyiActivation.Result result) {
        confirmAfterReload = result == SiyiActivation.Result.PREPARED;
        if (result == SiyiActivation.Result.CONFIRMED) Toast.makeText(this, "设备激活成功。", Toast.LENGTH_LONG).show();
        if (result == SiyiActivation.Result.RESTART_REQUIRED)
            Toast.makeText(this, "此激活请求已被替代，请重新输入激活码。", Toast.LENGTH_LONG).show();
        if (foreground) recreate(); else reloadOnResume = true;
    }

    /** Exposes the activation mode and the activation prompt to the entry page. */
    private final class ActivationBridge {
        private final String mode; ActivationBridge(String mode) { this.mode = mode; }
        /**
         * Reports the mode fixed when the bridge was registered in onCreate.
         */
        @JavascriptInterface public String mode() { return mode; }
        @JavascriptInterface public void open() {
            // The prompt is shown on the UI thread and only while the entry page is in the
            // foreground.
            runOnUiThread(() -> { if (foreground && entryDocument && activationPrompt != null) activationPrompt.show(false); });
        }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("confirm_activation", confirmAfterReload); super.onSaveInstanceState(state);
    }

    /**
     * A deferred recreate comes before the confirmation prompt, and the prompt's flag is cleared
     * before showing so it opens only once.
     */
    @Override protected void onResume() {
        super.onResume(); foreground = true; if (web != null) web.onResume();
        if (reloadOnResume) recreate();
        else if (confirmAfterReload && activationPrompt != null) { confirmAfterReload = false; activationPrompt.show(true); }
    }

    @Override protected void onPause() { foreground = false; if (identity != null) identity.pause(); super.onPause(); }

    /**
     * The JavaScript interfaces are removed before the WebView is destroyed, and each bridge is
     * closed.
     */
    @Override protected void onDestroy() {
        if (localZip != null) localZip.close(); foreground = false; entryDocument = false; if (identity != null) identity.close(); closeArchive(); closeRecordExport(); closeAppUpdate();
        if (activationPrompt != null) { activationPrompt.close(); activationPrompt = null; }
        if (web != null) { web.removeJavascriptInterface("SiyiIdentity"); web.removeJavascriptInterface("SiyiActivation"); web.removeJavascriptInterface("WaterSortArchive"); web.removeJavascriptInterface("SiyiRecordExport"); web.removeJavascriptInterface("SiyiAppUpdate"); web.destroy(); web = null; }
        super.onDestroy();
    }

    private void closeArchive() {
        if (archiveLan != null) { archiveLan.close(); archiveLan = null; }
        // The field is cleared before closing so a second call does nothing, and the close runs
        // asynchronously so it stays off the UI thread.
        var closing = archive; archive = null; if (closing != null) CompletableFuture.runAsync(closing::close);
    }
    private void closeRecordExport() { if (recordExport != null) { recordExport.close(); recordExport = null; } }
    private void closeAppUpdate() { if (appUpdate != null) { appUpdate.close(); appUpdate = null; } }
}
