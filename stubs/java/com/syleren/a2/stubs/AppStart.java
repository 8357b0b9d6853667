/*
 * Starts the HTTPS origins with activation and update handlers, builds the manifest's launcher
 * activity through setup, then prints its last loaded URL and each bridge found.
 */
package com.syleren.a2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (see README): Robolectric is the Android host here, so this starts the launcher
 * activity from the manifest with the stand-ins up, lets the entry page load, and prints what the
 * screen shows: the page it loaded and the bridges it registered for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String[] BRIDGES = { "SiyiIdentity", "SiyiActivation", "SiyiAppUpdate", "SiyiRecordExport",
            "WaterSortArchive", "SiyiLocalRecordZip" };

    @Test public void start() throws Exception {
        HttpsOrigins.start();
        ActivationServer.start();
        UpdateServer.publish(UpdateServer.apk(78));
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity entry = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        Page page = new Page(entry).loaded();
        System.out.println("started " + entry.getClass().getSimpleName() + " (" + context.getPackageName() + ")");
        System.out.println("page " + shadowOf(page.web).getLastLoadedUrl());
        for (String bridge : BRIDGES) if (page.bridge(bridge) != null) System.out.println("bridge " + bridge);
    }
}
