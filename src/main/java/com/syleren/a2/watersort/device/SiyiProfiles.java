/*
 * Keeps on-device identity in a SQLite database: linked profiles, each tying a local id to one
 * person id, and a single remembered entry selection. link creates or refreshes a profile by
 * person id, and select records how the player entered and with which profile. gameContext later
 * reads that selection back and rejects it unless it matches the method and id the caller expects.
 * profiles and find return profiles as JSON. Every data method is synchronized on the helper, so
 * calls from different threads do not interleave.
 */
package com.syleren.a2.watersort.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SiyiProfiles extends SQLiteOpenHelper {
    SiyiProfiles(Context context) {
        // Database version 2; opening a version 1 file runs onUpgrade.
        super(context, "siyi-identity.sqlite3", null, 2);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Turns on enforcement of the entry_selection reference to local_profiles, so selecting a
        // profile id that has no row makes replaceOrThrow fail.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE local_profiles (local_profile_id TEXT PRIMARY KEY,"
            + "display_name TEXT NOT NULL,person_id TEXT NOT NULL UNIQUE,"
            + "linked_at TEXT NOT NULL,created_at TEXT NOT NULL,archive_proof TEXT)");
        // CHECK(id=1) limits this table to one row, which select overwrites in place.
        db.execSQL("CREATE TABLE entry_selection (id INTEGER PRIMARY KEY CHECK(id=1),"
            + "local_profile_id TEXT REFERENCES local_profiles(local_profile_id),"
            + "person_id TEXT,entry_method TEXT NOT NULL,selected_at TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled; any other pair stops the open with an error
        // instead of leaving an unknown layout.
        if (oldVersion != 1 || newVersion != 2) {
            throw new IllegalStateException("RH-LOC-004: unsupported identity schema");
        }
        db.execSQL("ALTER TABLE local_profiles ADD COLUMN archive_proof TEXT");
    }

    private static String now() {
        // A fixed zone, so every stored stamp carries the same +08:00 offset whatever the device
        // setting.
        return OffsetDateTime.now(ZoneId.of("Asia/Shanghai")).toString();
    }

    /**
     * Reads columns by position, so callers must select local_profile_id, display_name and
     * person_id in that order.
     */
    private static JSONObject profile(Cursor row) throws JSONException {
        return new JSONObject()
            .put("local_profile_id", row.getString(0))
            .put("display_name", row.getString(1))
            .put("person_id", row.getString(2));
    }

    synchronized JSONObject profiles() throws JSONException {
        JSONArray rows = new JSONArray();
        // Newest first, with the id as tie-breaker, capped at 100 rows.
        try (Cursor row = getReadableDatabase().rawQuery(
            "SELECT local_profile_id,display_name,person_id FROM local_profiles "
                + "ORDER BY created_at DESC,local_profile_id LIMIT 100", null
        )) {
            while (row.moveToNext()) rows.put(profile(row));
        }
        return new JSONObject().put("profiles", rows);
    }

    synchronized JSONObject find(String id) throws JSONException {
        try (Cursor row = getReadableDatabase().rawQuery(
            "SELECT local_profile_id,display_name,person_id FROM local_profiles "
                + "WHERE local_profile_id=?", new String[]{id}
        )) {
            // Returns null when no profile has that id.
            return row.moveToFirst() ? profile(row) : null;
        }
    }

    synchronized JSONObject gameContext(String method, String id) throws JSONException {
        if (!"anonymous".equals(method) && !"face".equals(method)
                && !"local_profile".equals(method)) {
            throw new IllegalArgumentException("SIYI_ENTRY_INVALID");
        }
        // Columns are: 0 entry_method; 1 and 2 the selection's profile and person ids; 3 to 5 the
        // joined profile's person id, name and proof. The LEFT JOIN leaves 3 to 5 null when the
        // profile row is gone.
        try (Cursor row = getReadableDatabase().rawQuery(
            "SELECT s.entry_method,s.local_profile_id,s.person_id,"
                + "p.person_id,p.display_name,p.archive_proof FROM entry_selection s "
                + "LEFT JOIN local_profiles p "
                + "ON p.local_profile_id=s.local_profile_id WHERE s.id=1", null
        )) {
            // No saved selection, or one saved under a different method, is treated the same as an
            // invalid entry.
            if (!row.moveToFirst() || !method.equals(row.getString(0))) {
                throw new IllegalArgumentException("SIYI_ENTRY_INVALID");
            }
            if ("anonymous".equals(method)) {
                // Anonymous entry must come with no id, and the selection must hold neither id.
                if (id != null && !id.isEmpty() || !row.isNull(1) || !row.isNull(2)) {
                    throw new IllegalArgumentException("SIYI_ENTRY_INVALID");
                }
                return new JSONObject()
                    .put("entry_method", method)
                    .put("local_profile_id", JSONObject.NULL)
                    .put("person_id", JSONObject.NULL)
                    .put("display_name", JSONObject.NULL);
            }
            // face and local_profile share this path. The caller's id must match the selected
            // profile, that profile must still exist, and its person id must equal the one stored
            // at selection time.
            if (id == null || !id.equals(row.getString(1)) || row.isNull(3)
                    || !row.getString(3).equals(row.getString(2))) {
                throw new IllegalArgumentException("SIYI_ENTRY_INVALID");
            }
            JSONObject context = new JSONObject()
                .put("entry_method", method)
                .put("local_profile_id", row.getString(1))
                .put("person_id", row.getString(3))
                .put("display_name", row.getString(4));
            if (!row.isNull(5)) {
                // archive_proof is stored as JSON text and parsed back here; when there is no
                // proof, the key is left out.
                context.put("archive_proof", new JSONObject(row.getString(5)));
            }
            return context;
        }
    }

    synchronized JSONObject link(JSONObject request) throws JSONException {
        String person = request.getString("person_id");
        String name = request.getString("display_name");
        // Name length counts code points, so an emoji written as a surrogate pair counts once; a
        // blank or whitespace-only name fails.
        if (!person.matches(
            "[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}"
        ) || name.trim().isEmpty()
                || name.codePointCount(0, name.length()) > 64) {
            throw new IllegalArgumentException("RH-ID-005");
        }
        SQLiteDatabase db = getWritableDatabase();
        // The lookup and the insert or update share one transaction. endTransaction commits only
        // if setTransactionSuccessful was reached, so any exception rolls the change back.
        db.beginTransaction();
        try {
            String existing = null;
            try (Cursor row = db.rawQuery(
                "SELECT local_profile_id FROM local_profiles WHERE person_id=?",
                new String[]{person}
            )) {
                if (row.moveToFirst()) existing = row.getString(0);
            }
            ContentValues values = new ContentValues();
            values.put("display_name", name);
            JSONObject proof = request.optJSONObject("_archive_proof");
            // A request without _archive_proof clears any proof already stored for an existing
            // profile.
            if (proof == null) values.putNull("archive_proof");
            else values.put("archive_proof", proof.toString());
            String id;
            // A new person gets a random profile id, with linked_at equal to created_at. An
            // existing person keeps its id and timestamps; only the name and proof change.
            if (existing == null) {
                id = UUID.randomUUID().toString();
                String time = now();
                values.put("local_profile_id", id);
                values.put("person_id", person);
                values.put("linked_at", time);
                values.put("created_at", time);
                db.insertOrThrow("local_profiles", null, values);
            } else {
                id = existing;
                db.update(
                    "local_profiles", values,
                    "local_profile_id=?", new String[]{id}
                );
            }
            db.setTransactionSuccessful();
            return new JSONObject()
                .put("local_profile_id", id)
                .put("display_name", name)
                .put("person_id", person);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * An empty profile object stores a selection with both ids null; a non-empty one must carry
     * local_profile_id and person_id, or getString throws. method is stored as given, and
     * gameContext is where unknown methods are refused.
     */
    synchronized void select(JSONObject profile, String method) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("id", 1);
        values.put("entry_method", method);
        values.put("selected_at", now());
        if (profile.length() > 0) {
            values.put("local_profile_id", profile.getString("local_profile_id"));
            values.put("person_id", profile.getString("person_id"));
        } else {
            values.putNull("local_profile_id");
            values.putNull("person_id");
        }
        // Replaces the id=1 row, so only the latest selection survives.
        getWritableDatabase().replaceOrThrow("entry_selection", null, values);
    }
}
