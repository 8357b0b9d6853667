/*
 * Runs the entry page's update check against the UpdateServer stub and follows it through its
 * dialogs to the installer hand-off. Setup registers a system package installer that resolves the
 * exact ACTION_VIEW intent for SiyiUpdateApkProvider's URI, so the started activity can be
 * inspected. One test takes an accepted release to the installer. The other covers a release that
 * is not newer, two releases or none, a package failing verification, and missing install
 * permission.
 */
package com.syleren.a2.watersort.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;

import com.syleren.a2.stubs.HttpsOrigins;
import com.syleren.a2.stubs.Page;
import com.syleren.a2.stubs.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private SiyiEntryActivity activity;
    private Page page;

    @Before public void open() throws Exception {
        HttpsOrigins.start();
        activity = EntryScreenTest.launch();
        page = new Page(activity).loaded();
        // Install permission is granted by default; the last test revokes it.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ResolveInfo installer = new ResolveInfo();
        installer.activityInfo = new ActivityInfo();
        installer.activityInfo.packageName = "com.android.packageinstaller";
        installer.activityInfo.name = "InstallStart";
        installer.activityInfo.applicationInfo = new ApplicationInfo();
        installer.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        installer.activityInfo.applicationInfo.packageName = "com.android.packageinstaller";
        installer.filter = new IntentFilter(Intent.ACTION_VIEW);
        // The registered intent equals the one the app builds, with APK type and read grant; the
        // first test expects the install intent addressed to this package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setDataAndType(SiyiUpdateApkProvider.apkUri(activity), "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), installer);
    }

    /** Waits for the next dialog with this title, after any progress dialog. */
    static AlertDialog dialog(String title) {
        // Polls up to 20 seconds, idling every 5 ms, and accepts only a showing dialog with
        // exactly this title, so an earlier progress dialog is passed over.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            Page.idle();
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && title.contentEquals(shadowOf(latest).getTitle())) return latest;
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        // On timeout, names both the wanted title and the latest dialog's title.
        throw new AssertionError("no dialog " + title + "; latest " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
    }

    /**
     * Starts a check and returns the message of the result dialog titled 检查更新.
     */
    private String check() {
        page.call("SiyiAppUpdate", "check");
        return shadowOf(dialog("检查更新")).getMessage().toString();
    }

    @Test public void newerReleaseIsVerifiedAndHandedToTheInstaller() throws Exception {
        // Release 79 is newer, so the check offers it in the 有新版可安装 dialog.
        File release = UpdateServer.apk(79);
        UpdateServer.publish(release);
        page.call("SiyiAppUpdate", "check");
        dialog("有新版可安装").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent install = null;
        // Installation starts by itself after download and verification, so the started activity
        // is polled for.
        for (long end = System.currentTimeMillis() + 20_000; install == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            Page.idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(SiyiUpdateApkProvider.apkUri(activity), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("com.android.packageinstaller", install.getPackage());
        // The file the provider serves must hold exactly the published bytes.
        assertArrayEquals(Files.readAllBytes(release.toPath()), Files.readAllBytes(SiyiUpdateApkProvider.cachedApk(activity).toPath()));
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(install.getData()));
    }

    @Test public void refusedReleasesAreReportedAndNothingIsInstalled() throws Exception {
        // Release 78 is reported as nothing newer to install.
        UpdateServer.publish(UpdateServer.apk(78));
        assertTrue(check().endsWith("暂无可安装的新版本。"));
        // Two releases at once, or none, count as a failure to fetch the release.
        UpdateServer.publish(UpdateServer.apk(79), UpdateServer.apk(80));
        assertTrue(check().endsWith("暂时未能获取发布版本，请重试。"));
        UpdateServer.publish();
        assertTrue(check().endsWith("暂时未能获取发布版本，请重试。"));

        File tampered = UpdateServer.apk(79);
        UpdateServer.publish(tampered);
        // Overwriting the file after publishing makes its bytes disagree with what was published,
        // so the download is refused and no cached package remains.
        Files.copy(UpdateServer.apk(80).toPath(), tampered.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        page.call("SiyiAppUpdate", "check");
        dialog("有新版可安装").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(shadowOf(dialog("检查更新")).getMessage().toString().endsWith("更新包未能下载或校验，请重试。"));
        assertFalse(SiyiUpdateApkProvider.cachedApk(activity).exists());

        // Without install permission, accepting the offer shows a dialog whose button opens the
        // unknown-sources settings.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        page.call("SiyiAppUpdate", "check");
        dialog("有新版可安装").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("允许安装更新").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
