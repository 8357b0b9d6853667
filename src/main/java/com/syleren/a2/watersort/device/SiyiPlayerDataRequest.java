/*
 * Checks a player-data read or sync request against the confirmed local identity and builds the
 * body to send, with path giving the matching endpoint. The identity comes from a profile result
 * shaped {"ok":true,"value":{…}}, and it must be a non-anonymous entry with UUID person and
 * profile ids plus an archive proof. Only the person id and the proof's kind and key are
 * forwarded. Failures throw IllegalArgumentException with PLAYER_DATA_INVALID_REQUEST or
 * PERSON_NOT_CONFIRMED as the message.
 */
package com.syleren.a2.watersort.device;

import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** Validates player-data requests and builds their request bodies. */
public final class SiyiPlayerDataRequest {
    /**
     * Canonical 8-4-4-4-12 hex layout in either case; String.matches needs the whole value to fit,
     * and the version digit is not checked.
     */
    private static final String UUID =
        "[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}";
    private static final Set<String> SYNC_FIELDS = Set.of(
        "request_key",
        "base_revision",
        "schema_version",
        "data"
    );

    private SiyiPlayerDataRequest() {}

    public static String path(String operation) {
        if (!"read".equals(operation) && !"sync".equals(operation)) {
            throw new IllegalArgumentException("PLAYER_DATA_INVALID_REQUEST");
        }
        return "/api/v1/player-data/" + operation;
    }

    public static JSONObject body(
            String operation,
            String requestJson,
            String profileJson
    ) throws JSONException {
        // Called only for its check, so an unknown operation fails before any parsing.
        path(operation);
        // The 1 MiB cap (1024 × 1024) is measured in UTF-8 bytes, so non-ASCII text reaches it
        // with fewer characters.
        if (requestJson == null
                || requestJson.getBytes(StandardCharsets.UTF_8).length > 1_048_576) {
            throw new IllegalArgumentException("PLAYER_DATA_INVALID_REQUEST");
        }
        JSONObject request = new JSONObject(requestJson);
        JSONObject profile = new JSONObject(profileJson);
        JSONObject identity = profile.optJSONObject("value");
        // Identity checks run before the request fields are looked at, so a bad profile reports
        // PERSON_NOT_CONFIRMED even when the request is also malformed.
        if (!profile.optBoolean("ok") || identity == null
                || "anonymous".equals(identity.optString("entry_method"))
                || !identity.optString("person_id").matches(UUID)
                || !identity.optString("local_profile_id").matches(UUID)) {
            throw new IllegalArgumentException("PERSON_NOT_CONFIRMED");
        }
        JSONObject proof = identity.optJSONObject("archive_proof");
        if (proof == null
                || !Set.of("recognition", "registration")
                    .contains(proof.optString("kind"))
                || !proof.optString("request_key").matches(UUID)) {
            throw new IllegalArgumentException("PERSON_NOT_CONFIRMED");
        }
        // A read request must be an empty object, so any key at all fails; a sync request may hold
        // only the four SYNC_FIELDS.
        for (var keys = request.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!"sync".equals(operation) || !SYNC_FIELDS.contains(key)) {
                throw new IllegalArgumentException("PLAYER_DATA_INVALID_REQUEST");
            }
        }
        JSONObject sane = new JSONObject()
            .put("person_id", identity.getString("person_id"))
            .put("proof_ref", new JSONObject()
                .put("kind", proof.getString("kind"))
                .put("request_key", proof.getString("request_key")));
        if ("sync".equals(operation)) {
            Object base = request.opt("base_revision");
            Object schema = request.opt("schema_version");
            // base_revision must be a whole, non-negative number no larger than 2^53 − 1, the
            // largest integer a double holds exactly. For example, 12 passes and is sent as 12,
            // while 3.5 fails the floor test. schema_version only has to equal 1 numerically, so
            // 1.0 is accepted and sent as 1.
            if (!request.optString("request_key").matches(UUID)
                    || !(base instanceof Number) || !Double.isFinite(((Number)base).doubleValue())
                    || ((Number)base).doubleValue() < 0
                    || ((Number)base).doubleValue() > 9_007_199_254_740_991d
                    || ((Number)base).doubleValue() != Math.floor(((Number)base).doubleValue())
                    || !(schema instanceof Number) || ((Number)schema).doubleValue() != 1
                    || request.optJSONObject("data") == null) {
                throw new IllegalArgumentException("PLAYER_DATA_INVALID_REQUEST");
            }
            sane.put("request_key", request.getString("request_key"))
                .put("base_revision", ((Number)base).longValue())
                .put("schema_version", 1)
                .put("data", request.getJSONObject("data"));
            // The display name is added only for sync, and only when the profile has a non-empty
            // one.
            String name = identity.optString("display_name", "");
            if (!name.isEmpty()) sane.put("display_name", name);
        }
        return sane;
    }
}
