/*
 * Serves a single cached update APK to the package installer through a content URI. cachedApk
 * names the file under the cache directory shared by the update download and openFile, apkUri
 * builds the matching URI, and getType reports the APK MIME type for it. The query and write
 * operations are inert.
 */
package com.syleren.a2.watersort.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Hands the one verified update package to the system installer; not exported, read grants only. */
public final class SiyiUpdateApkProvider extends ContentProvider {
    private static final String NAME = "siyi-update.apk";

    /**
     * Creates the updates directory on every call, ignoring the mkdirs result, so writers can open
     * the file directly.
     */
    static File cachedApk(Context context) {
        File directory = new File(context.getCacheDir(), "updates");
        directory.mkdirs();
        return new File(directory, NAME);
    }

    static Uri apkUri(Context context) {
        // Authority is the package name plus ".update"; openFile accepts only this exact URI.
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".update")
                .appendPath(NAME).build();
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        // Matches on the last path segment only, while openFile demands the whole URI.
        return NAME.equals(uri.getLastPathSegment()) ? "application/vnd.android.package-archive" : null;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the cached package, and only for reading.
        if (!apkUri(getContext()).equals(uri) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(cachedApk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Query, insert, delete and update do nothing and report no rows.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
