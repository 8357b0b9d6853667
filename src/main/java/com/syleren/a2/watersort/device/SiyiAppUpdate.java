/*
 * Fetches a download page from a fixed HTTPS origin and picks the one release link on it. If that
 * release is newer than this build, it offers to download it, streams the package into a staging
 * file, checks the package name and version code, moves the file over the cached APK and hands it
 * to a system installer. Both the page-triggered check() and the dialog's download button go
 * through run(), which allows one progress dialog at a time, runs the network work on a single
 * background thread and posts the outcome back through finish(). The progress and pending fields
 * tie a running task to its dialog, and close() must be called to dismiss the dialog, interrupt
 * the task and stop the worker.
 */
package com.syleren.a2.watersort.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import javax.net.ssl.HttpsURLConnection;

/** Checks the published release and installs a verified update package. */
public final class SiyiAppUpdate {
    private static final String TAG = "SiyiAppUpdate";

    private static final String CURRENT_VERSION = "当前版本 0.3.15-siyi.28-ecs.1（构建 78）";

    /** Upper bound on the size of the download page. */
    private static final int MAX_DOWNLOAD_PAGE_BYTES = 16 * 1024;

    /**
     * Network step run on the worker thread; it reports progress as a percentage through the given
     * consumer and signals failure with an IOException whose message is a SIYI_UPDATE_ code.
     */
    @FunctionalInterface
    private interface Request<T> {
        T run(IntConsumer percent) throws IOException;
    }

    private final URI origin = URI.create("https://updates.example");
    private final Activity activity;
    private final BooleanSupplier foreground;
    /**
     * One thread means tasks never run in parallel, and run() also refuses to start a second task
     * while a progress dialog is open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Dialog of the task in flight, or null; finish() compares against it to tell whether a task's
     * result is still wanted.
     */
    private AlertDialog progress;
    /**
     * Handle that cancel() uses to interrupt the running task.
     */
    private Future<?> pending;

    SiyiAppUpdate(Activity activity, BooleanSupplier foreground) {
        this.activity = activity;
        this.foreground = foreground;
    }

    @android.webkit.JavascriptInterface
    public void check() {
        // Called from the page off the UI thread, so it moves to the UI thread before creating
        // dialogs; the page request ignores the progress callback because the page size is
        // bounded.
        activity.runOnUiThread(() -> run("正在检查更新", "暂时未能获取发布版本，请重试。",
                percent -> publishedRelease(), this::offer));
    }

    private void offer(SiyiApkRelease release) {
        // BuildConfig.VERSION_CODE is this build's number; CURRENT_VERSION shows it too.
        if (!release.isNewerThan(BuildConfig.VERSION_CODE)) {
            message("暂无可安装的新版本。");
            return;
        }
        // Nothing is downloaded until the user confirms with the positive button.
        new AlertDialog.Builder(activity)
                .setTitle("有新版可安装")
                .setMessage(CURRENT_VERSION + "\n\n下载完成后，请在 Android 安装界面确认更新。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("下载并安装", (d, w) -> download(release))
                .show();
    }

    private void download(SiyiApkRelease release) {
        // Without permission to install unknown apps the user is sent to settings and has to start
        // the check again afterwards.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(activity)
                    .setTitle("允许安装更新")
                    .setMessage("请在系统设置中允许「A2 训练」安装应用，返回后再点「检查更新」。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("打开设置", (d, w) -> openInstallSettings())
                    .show();
            return;
        }
        // On success the content URI of the verified package goes to openInstaller.
        run("正在下载更新", "更新包未能下载或校验，请重试。",
                percent -> downloadVerified(release, percent), this::openInstaller);
    }

    private void openInstallSettings() {
        try {
            // Opens this app's install-sources settings screen; if no activity handles it or it is
            // blocked, a plain message is shown instead.
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "SIYI_UPDATE_INSTALL_SETTINGS_UNAVAILABLE");
            message("请在系统设置中允许「A2 训练」安装应用。");
        }
    }

    /**
     * Reads the /download page and parses it as HTML, then asks SiyiApkRelease.fromLink about
     * every link. Links it rejects are skipped, and exactly one accepted link is required, so zero
     * accepted links and two accepted links both fail with an IOException.
     */
    private SiyiApkRelease publishedRelease() throws IOException {
        final HttpsURLConnection connection = open("/download");
        try {
            requireOk(connection);
            final String html;
            try (java.io.InputStream input = connection.getInputStream();
                 ByteArrayOutputStream page = new ByteArrayOutputStream()) {
                final byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Stop reading once the task has been cancelled.
                    if (Thread.currentThread().isInterrupted())
                        throw new java.io.InterruptedIOException("SIYI_UPDATE_CANCELLED");
                    // Checks the running total before writing, so 16,000 bytes already buffered
                    // plus a 4,096-byte chunk (20,096 > 16,384) fails even though each chunk alone
                    // is small.
                    if (page.size() + read > MAX_DOWNLOAD_PAGE_BYTES)
                        throw new IOException("SIYI_UPDATE_INVALID_PAGE");
                    page.write(chunk, 0, read);
                }
                html = new String(page.toByteArray(), StandardCharsets.UTF_8);
            }
            // Html.fromHtml turns anchor tags into URLSpan objects, which is how links are
            // collected without a custom parser.
            final Spanned text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            SiyiApkRelease result = null;
            for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
                final SiyiApkRelease release = SiyiApkRelease.fromLink(link.getURL());
                if (release == null) continue;
                if (result != null) throw new IOException("SIYI_UPDATE_AMBIGUOUS_RELEASE");
                result = release;
            }
            if (result != null) return result;
            throw new IOException("SIYI_UPDATE_RELEASE_MISSING");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Builds a connection for a path resolved against origin; both the page request and the
     * package download use it.
     */
    private HttpsURLConnection open(String path) throws IOException {
        // Redirects are not followed; only the fixed origin is contacted.
        final HttpsURLConnection connection =
                (HttpsURLConnection) origin.resolve(path).toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(15_000);
        // Asks for an uncompressed body, so the Content-Length that downloadVerified reads matches
        // the bytes actually streamed.
        connection.setRequestProperty("Accept-Encoding", "identity");
        return connection;
    }

    private static void requireOk(HttpsURLConnection connection) throws IOException {
        final int status = connection.getResponseCode();
        // Any status other than 200 fails, including 3xx because redirects are not followed; the
        // status goes into the code, so a 404 becomes SIYI_UPDATE_HTTP_404.
        if (status != HttpURLConnection.HTTP_OK) throw new IOException("SIYI_UPDATE_HTTP_" + status);
    }

    /**
     * Streams the release into a temporary file beside the cached APK and has copyVerified check
     * it against the declared length, then checks the package. The file moves over the cached APK
     * only if every check passes, the task was not cancelled and the app is in the foreground. In
     * every other case the finally block deletes the staging file; after a successful move there
     * is nothing left to delete.
     */
    private Uri downloadVerified(SiyiApkRelease release, IntConsumer percent) throws IOException {
        final HttpsURLConnection connection = open(release.path());
        Path staging = null;
        try {
            requireOk(connection);
            final long length = connection.getContentLengthLong();
            // A missing Content-Length arrives as -1 and an empty body as 0, and both fail here.
            if (length <= 0) throw new IOException("SIYI_UPDATE_INVALID_LENGTH");
            final Path target = SiyiUpdateApkProvider.cachedApk(activity).toPath();
            // Creating the staging file in the target's directory keeps both on one file system,
            // which the atomic move below relies on.
            staging = Files.createTempFile(target.getParent(), "siyi-update-", ".apk");
            try (java.io.InputStream input = connection.getInputStream();
                 java.io.OutputStream output = Files.newOutputStream(staging)) {
                release.copyVerified(input, output, length, percent);
            }
            verifyPackage(staging, release);
            // Checked again after the long copy, so a cancel or a move to the background during
            // the download leaves the cached APK untouched.
            if (Thread.currentThread().isInterrupted() || !foreground.getAsBoolean())
                throw new java.io.InterruptedIOException("SIYI_UPDATE_CANCELLED");
            final Uri uri = SiyiUpdateApkProvider.apkUri(activity);
            // Read grants from an earlier install intent are revoked before the file behind the
            // same URI is replaced.
            activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Replace the cached APK only after the package has been verified.
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            return uri;
        } finally {
            connection.disconnect();
            if (staging != null) Files.deleteIfExists(staging);
        }
    }

    /**
     * A staged file the package manager cannot parse yields null and fails, as does any package
     * name other than this app's.
     */
    private void verifyPackage(Path staging, SiyiApkRelease release) throws IOException {
        final PackageInfo info = activity.getPackageManager()
                .getPackageArchiveInfo(staging.toString(), 0);
        if (info == null || !activity.getPackageName().equals(info.packageName)) {
            throw new IOException("SIYI_UPDATE_UNEXPECTED_PACKAGE");
        }
        // getLongVersionCode exists from API 28; older versions only have the int versionCode
        // field.
        final long actual = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
        if (actual != release.versionCode()) throw new IOException("SIYI_UPDATE_UNEXPECTED_VERSION");
    }

    private void openInstaller(Uri uri) {
        final Intent install = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // Send the intent to the first system package that handles the installer view.
            final List<ResolveInfo> matches = activity.getPackageManager()
                    .queryIntentActivities(install,
                            PackageManager.MATCH_SYSTEM_ONLY | PackageManager.MATCH_DEFAULT_ONLY);
            // An empty result raises the same exception startActivity would throw, so both cases
            // show one message.
            if (matches.isEmpty()) throw new ActivityNotFoundException();
            activity.startActivity(install.setPackage(matches.get(0).activityInfo.packageName));
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "SIYI_UPDATE_INSTALL_CONFIRMATION_UNAVAILABLE");
            message("未能打开系统安装界面，请重试。");
        }
    }

    /**
     * Returns at once when the app is in the background or another task's dialog is showing.
     * Otherwise it shows a cancelable progress dialog, submits the request to the worker and
     * passes either outcome to finish with that dialog, so success receives the result on the UI
     * thread.
     */
    private <T> void run(String title, String failure, Request<T> request, Consumer<T> success) {
        if (!foreground.getAsBoolean() || progress != null) return;
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(CURRENT_VERSION)
                .setMessage(title + "…")
                .setNegativeButton("取消", (d, w) -> cancel())
                .create();
        // Dismissing by back press or an outside tap cancels the task just as the button does.
        dialog.setOnCancelListener(d -> cancel());
        progress = dialog;
        dialog.show();
        pending = worker.submit(() -> {
            try {
                // Each update is posted to the UI thread and applied only while this dialog is
                // still current, e.g. the title followed by 42%.
                final T result = request.run(percent -> activity.runOnUiThread(() -> {
                    if (progress == dialog) dialog.setMessage(title + " " + percent + "%");
                }));
                finish(dialog, () -> success.accept(result));
            } catch (IOException | IllegalStateException | SecurityException e) {
                // A cancelled task reports nothing.
                if (Thread.currentThread().isInterrupted()) return;
                final String code = e.getMessage();
                // Only messages shaped like this class's own error codes are logged as they are;
                // anything else is logged as a generic code.
                Log.w(TAG, code != null && code.matches("SIYI_UPDATE_[A-Z0-9_]+")
                        ? code : "SIYI_UPDATE_RESULT_UNKNOWN");
                finish(dialog, () -> message(failure));
            }
        });
    }

    /**
     * If progress no longer points at this dialog, the task was cancelled or closed and its result
     * is dropped. The follow-up runs only in the foreground, so a result that arrives in the
     * background just clears the dialog.
     */
    private void finish(AlertDialog dialog, Runnable next) {
        activity.runOnUiThread(() -> {
            if (progress != dialog) return;
            progress = null; pending = null; dialog.dismiss();
            if (foreground.getAsBoolean()) next.run();
        });
    }

    private void message(String text) {
        new AlertDialog.Builder(activity)
                .setTitle("检查更新")
                .setMessage(CURRENT_VERSION + "\n\n" + text)
                .setPositiveButton("确定", null)
                .show();
    }

    private void cancel() {
        // Clearing both fields first makes finish() ignore anything the interrupted task still
        // posts.
        final Future<?> active = pending; pending = null; progress = null;
        if (active != null) active.cancel(true);
    }

    /**
     * After shutdownNow the worker rejects new submissions, so this instance cannot run tasks
     * again.
     */
    void close() {
        if (progress != null) progress.dismiss();
        cancel();
        worker.shutdownNow();
    }
}
