/*
 * Stores and advances a device activation as a small state machine. A JSON record in an AtomicFile
 * is parsed into an Installation whose Stage says whether a code is needed, legacy files are being
 * migrated, a prepared activation awaits confirmation, or activation is active. exchange reserves
 * installation and operation UUIDs, posts the code to the activation origin and stores the
 * returned cloud and identity settings as unconfirmed. confirm then posts to the stored cloud URL
 * with the bearer token and marks the record confirmed, so it only succeeds after exchange has
 * returned PREPARED. Every file read and write takes the SiyiActivation class lock, while network
 * calls run outside it.
 */
package com.syleren.a2.watersort.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class SiyiActivation {

    /**
     * Outcomes of exchange and confirm. NETWORK_UNKNOWN and SERVER_UNKNOWN mean the request failed
     * in transport or returned an unusable answer, so the server-side result is not known.
     */
    enum Result {
        PREPARED,
        CONFIRMED,
        REPLACEMENT_REQUIRED,
        INVALID_CODE,
        EXPIRED_CODE,
        DISABLED,
        INSTANCE_MISMATCH,
        OPERATION_SUPERSEDED,
        RESTART_REQUIRED,
        BUSY,
        NETWORK_UNKNOWN,
        SERVER_UNKNOWN,
        STORAGE_ERROR
    }

    /**
     * Derived by read from the stored record and the legacy files; STORAGE_ERROR covers any record
     * that cannot be opened or does not pass parse.
     */
    enum Stage {
        DISABLED, NEEDS_CODE, MIGRATION, NEEDS_CONFIRMATION, ACTIVE, STORAGE_ERROR
    }

    /**
     * Immutable view of one read of the activation record; data is the parsed JSON it came from,
     * and confirm reuses that object when it writes the confirmed record.
     */
    static final class Installation {
        final Stage stage;
        final SiyiCloudConfiguration.Loaded cloud;
        final SiyiCloudConfiguration.Loaded identity;
        final String installationId;
        final String operationId;
        final String instanceId;
        final JSONObject data;

        Installation(
                Stage stage,
                SiyiCloudConfiguration.Loaded cloud,
                SiyiCloudConfiguration.Loaded identity,
                String installationId,
                String operationId,
                String instanceId,
                JSONObject data
        ) {
            this.stage = stage;
            this.cloud = cloud;
            this.identity = identity;
            this.installationId = installationId;
            this.operationId = operationId;
            this.instanceId = instanceId;
            this.data = data;
        }

        /**
         * While activation awaits confirmation the stored cloud settings are not handed out, so
         * callers see UNCONFIGURED until the stage becomes ACTIVE.
         */
        SiyiCloudConfiguration.Loaded gameCloud() {
            return stage == Stage.NEEDS_CONFIRMATION ? UNCONFIGURED : cloud;
        }
    }

    /**
     * Upper bound on bytes that readJson accepts, applied both to the stored record and to HTTP
     * response and error bodies.
     */
    private static final int MAX_BYTES = 16 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 5_000;
    private static final int READ_TIMEOUT_MS = 15_000;
    /**
     * Overall limit for one post call, enforced by the DEADLINES task; the connect and read
     * timeouts only bound individual phases.
     */
    private static final int REQUEST_TIMEOUT_MS = 20_000;
    private static final String ROUTE = "/api/v1/activations";
    private static final SiyiCloudConfiguration.Loaded UNCONFIGURED =
            new SiyiCloudConfiguration.Loaded(null, "LAN_NOT_CONFIGURED");
    /**
     * A single worker thread, so tasks submitted here run one at a time in submission order.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Runs the delayed disconnect tasks that post schedules to cut off requests that exceed
     * REQUEST_TIMEOUT_MS.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor();

    private final Context context;
    private final File directory;
    private final File legacyCloud;
    private final File legacyIdentity;
    private final AtomicFile file;
    private final String origin;

    SiyiActivation(Context context) {
        this.context = context.getApplicationContext();
        // Legacy configuration files live in the regular files directory, and the same directory
        // is passed to SiyiCloudConfiguration when records are parsed.
        directory = context.getFilesDir();
        legacyCloud = new File(directory, "siyi-cloud.json");
        legacyIdentity = new File(directory, "siyi-identity.json");
        // The activation record sits in the no-backup directory, so it is not carried over by
        // Android backup and restore.
        file = new AtomicFile(new File(
                context.getNoBackupFilesDir(),
                "siyi-activation.json"
        ));
        String candidate = "https://activation.example";
        // An empty candidate leaves origin empty, which read, offersActivation and exchange treat
        // as activation being unavailable; a non-empty value must pass httpsOrigin or the
        // constructor throws.
        origin = candidate.isEmpty() ? "" : httpsOrigin(candidate);
    }

    /**
     * Normalizes through LanEndpoint.base and rejects any result that is not https; inside parse
     * the IllegalArgumentException turns into a storage error.
     */
    private static String httpsOrigin(String value) {
        String result = LanEndpoint.base(value);
        if (!result.startsWith("https://")) throw new IllegalArgumentException();
        return result;
    }

    /**
     * Accepts only a String in lowercase 8-4-4-4-12 hex form, so an uppercase UUID or a non-string
     * value raises IllegalArgumentException, and a missing key raises JSONException from get.
     */
    private static String uuid(JSONObject value, String name)
            throws JSONException {
        Object field = value.get(name);
        if (field instanceof String text
                && text.matches("[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
            return text;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Accepts exactly two shapes and rejects any extra key, so a record written by identifiers or
     * reset and a full activation record can never be confused.
     */
    private Installation parse(JSONObject data)
            throws JSONException, IOException, GeneralSecurityException {
        String installation = uuid(data, "installation_id");
        String operation = uuid(data, "operation_id");
        // Reservation shape: installation_id and operation_id, plus instance_id when known, giving
        // 2 or 3 keys. For example, a record with all three keys yields NEEDS_CODE carrying that
        // instance.
        if (!data.has("cloud")) {
            String instance = data.has("instance_id")
                    ? uuid(data, "instance_id") : null;
            if (data.length() != (instance == null ? 2 : 3)) {
                throw new IllegalArgumentException();
            }
            return new Installation(
                    Stage.NEEDS_CODE,
                    UNCONFIGURED,
                    UNCONFIGURED,
                    installation,
                    operation,
                    instance,
                    data
            );
        }
        // Full shape has exactly seven keys: installation_id, operation_id, instance_id,
        // confirmed, cloud, identity and activation_origin.
        if (data.length() != 7) throw new IllegalArgumentException();
        Object confirmed = data.get("confirmed");
        if (!(confirmed instanceof Boolean accepted)) {
            throw new IllegalArgumentException();
        }
        String instance = uuid(data, "instance_id");
        SiyiCloudConfiguration cloud = new SiyiCloudConfiguration(
                data.getJSONObject("cloud"),
                directory
        );
        SiyiCloudConfiguration identity = new SiyiCloudConfiguration(
                data.getJSONObject("identity"),
                directory
        );
        // Both configurations must point at the stored activation origin and share one token,
        // which is what confirm relies on when it posts to the cloud URL with that token.
        String stored = httpsOrigin(data.getString("activation_origin"));
        if (!cloud.url.equals(stored)
                || !identity.url.equals(stored)
                || !cloud.token.equals(identity.token)) {
            throw new IllegalArgumentException();
        }
        return new Installation(
                accepted ? Stage.ACTIVE : Stage.NEEDS_CONFIRMATION,
                new SiyiCloudConfiguration.Loaded(cloud, null),
                new SiyiCloudConfiguration.Loaded(identity, null),
                installation,
                operation,
                instance,
                data
        );
    }

    /**
     * Maps the file to a Stage; every exception other than a missing file ends in STORAGE_ERROR
     * rather than propagating.
     */
    private Installation read() {
        try {
            try (InputStream stream = file.openRead()) {
                Installation installation = parse(readJson(stream));
                // A record that only reserves IDs while legacy files still exist stays in
                // MIGRATION, but keeps the reserved IDs so a retried exchange reuses the same
                // operation.
                if (installation.stage == Stage.NEEDS_CODE
                        && hasLegacyConfiguration()) {
                    return legacyInstallation(installation);
                }
                return installation;
            }
        } catch (FileNotFoundException ignored) {
            // AtomicFile reports no file even though the base file exists, so the record is
            // treated as unreadable rather than absent.
            if (file.getBaseFile().exists()) return storageError();
            // No record and no legacy files: a fresh install that needs a code and has no IDs
            // reserved yet.
            if (!origin.isEmpty() && !hasLegacyConfiguration()) {
                return new Installation(
                        Stage.NEEDS_CODE,
                        UNCONFIGURED,
                        UNCONFIGURED,
                        null,
                        null,
                        null,
                        null
                );
            }
            // Legacy files with no record, or no origin at all, fall back to the legacy
            // configuration.
            return legacyInstallation(null);
        } catch (
                IOException
                        | JSONException
                        | GeneralSecurityException
                        | IllegalArgumentException error
        ) {
            return storageError();
        }
    }

    private boolean hasLegacyConfiguration() {
        return legacyCloud.exists() || legacyIdentity.exists();
    }

    /**
     * Reads the legacy cloud and identity files and carries over any reserved IDs; the stage is
     * DISABLED when no origin is available, otherwise MIGRATION.
     */
    private Installation legacyInstallation(Installation reserved) {
        return new Installation(
                origin.isEmpty() ? Stage.DISABLED : Stage.MIGRATION,
                SiyiCloudConfiguration.read(legacyCloud),
                SiyiCloudConfiguration.read(legacyIdentity),
                reserved == null ? null : reserved.installationId,
                reserved == null ? null : reserved.operationId,
                reserved == null ? null : reserved.instanceId,
                reserved == null ? null : reserved.data
        );
    }

    private static Installation storageError() {
        return new Installation(
                Stage.STORAGE_ERROR,
                UNCONFIGURED,
                UNCONFIGURED,
                null,
                null,
                null,
                null
        );
    }

    /**
     * Public entry to read that holds the class lock, so it never observes a write half-way
     * through.
     */
    Installation load() {
        synchronized (SiyiActivation.class) {
            return read();
        }
    }

    /**
     * True for every stage except DISABLED and ACTIVE, including STORAGE_ERROR, and only when an
     * origin is available.
     */
    boolean offersActivation(Installation state) {
        return !origin.isEmpty()
                && state.stage != Stage.DISABLED
                && state.stage != Stage.ACTIVE;
    }

    private String legacyInstanceId() {
        return context
                .getSharedPreferences("siyi-installation", Context.MODE_PRIVATE)
                .getString("pad_instance_id", null);
    }

    String padInstanceId() {
        return padInstanceId(load());
    }

    /**
     * Returns the stored instance ID, then the one kept in SharedPreferences, and only otherwise
     * generates one. Generation happens for DISABLED, and for MIGRATION only while a fresh read
     * still shows no reserved operation; every other stage returns null and waits for the
     * server-issued ID.
     */
    String padInstanceId(Installation state) {
        synchronized (SiyiActivation.class) {
            if (state.instanceId != null) return state.instanceId;
            String legacy = legacyInstanceId();
            if (legacy != null) return legacy;
            if (state.stage == Stage.DISABLED) {
                // A disabled installation still gets a locally generated ID.
            } else if (state.stage == Stage.MIGRATION) {
                // The passed state may be stale, so the file is read again under the lock before
                // deciding whether a local ID may still be created.
                Installation current = read();
                if (current.stage != Stage.MIGRATION || current.operationId != null) {
                    return null;
                }
            } else {
                return null;
            }
            SharedPreferences preferences =
                    context.getSharedPreferences(
                            "siyi-installation",
                            Context.MODE_PRIVATE
                    );
            String generated = UUID.randomUUID().toString();
            // commit writes synchronously, so the generated ID is only returned once it is stored.
            if (preferences.edit().putString("pad_instance_id", generated).commit()) {
                return generated;
            }
            // Clears any partial value in the background and reports null, so the caller does not
            // use an ID that was not stored.
            preferences.edit().remove("pad_instance_id").apply();
            Log.w("SiyiInstallation", "Could not persist Pad instance ID");
            return null;
        }
    }

    private static JSONObject identifiers(String installation, String operation)
            throws JSONException {
        return new JSONObject()
                .put("installation_id", installation)
                .put("operation_id", operation);
    }

    /**
     * Replaces the whole record through AtomicFile; on a write error failWrite discards the new
     * data and the error is rethrown to the caller.
     */
    private void write(JSONObject data) throws IOException {
        FileOutputStream stream = file.startWrite();
        try {
            stream.write(data.toString().getBytes(StandardCharsets.UTF_8));
            file.finishWrite(stream);
        } catch (IOException error) {
            file.failWrite(stream);
            throw error;
        }
    }

    /**
     * Runs in three phases: reserve IDs under the lock, post the code without the lock, then
     * validate the answer and store it under the lock. Only PREPARED means an unconfirmed record
     * with the same operation ID is now on disk.
     */
    Result exchange(String code, boolean replacing) {
        // Codes must be 1 to 256 characters; nothing is read or sent otherwise.
        if (code.isEmpty() || code.length() > 256) return Result.INVALID_CODE;
        Installation state;
        String instance;
        try {
            synchronized (SiyiActivation.class) {
                state = read();
                // An earlier exchange already stored a prepared activation, so this call reports
                // it again without contacting the server.
                if (state.stage == Stage.NEEDS_CONFIRMATION) {
                    return Result.PREPARED;
                }
                if ((state.stage != Stage.NEEDS_CODE
                        && state.stage != Stage.MIGRATION)
                        || origin.isEmpty()) {
                    return state.stage == Stage.STORAGE_ERROR
                            ? Result.STORAGE_ERROR : Result.DISABLED;
                }
                // Writes a two-key reservation and reads it back. In MIGRATION the legacy files
                // still exist, so the re-read stays MIGRATION but now carries the new IDs.
                if (state.operationId == null) {
                    write(identifiers(
                            UUID.randomUUID().toString(),
                            UUID.randomUUID().toString()
                    ));
                    state = read();
                    if (state.operationId == null) return Result.STORAGE_ERROR;
                }
                // The expected instance is the stored one, else the legacy preference; it is null
                // for a fresh install.
                instance = state.instanceId != null
                        ? state.instanceId : legacyInstanceId();
                if (instance != null
                        && !instance.matches(
                        "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")) {
                    return Result.STORAGE_ERROR;
                }
            }
        } catch (IOException | JSONException ignored) {
            return Result.STORAGE_ERROR;
        }
        JSONObject response;
        try {
            response = post(
                    origin,
                    ROUTE,
                    identifiers(state.installationId, state.operationId)
                            .put("activation_code", code)
                            .put("replace_existing", replacing)
                            .put("app_version", "0.3.15-siyi.28-ecs.1")
                            .put("expected_instance_id", instance),
                    null
            );
        } catch (Rejection rejection) {
            // A superseded operation is replaced with a new operation ID that keeps the same
            // instance, and the caller receives RESTART_REQUIRED.
            return rejection.result == Result.OPERATION_SUPERSEDED
                    ? reset(state, instance)
                    : rejection.result;
        } catch (IOException ignored) {
            return Result.NETWORK_UNKNOWN;
        } catch (JSONException ignored) {
            return Result.SERVER_UNKNOWN;
        }
        Installation prepared;
        try {
            // The answer must echo this operation ID and carry a Boolean activation_confirmed,
            // otherwise it is treated as belonging to another request.
            if (!state.operationId.equals(
                    uuid(response, "activation_operation_id"))
                    || !(response.get("activation_confirmed")
                    instanceof Boolean)) {
                return Result.SERVER_UNKNOWN;
            }
            String returnedInstance = uuid(response, "instance_id");
            Object apiKey = response.get("api_key");
            if (!(apiKey instanceof String token)) return Result.SERVER_UNKNOWN;
            // Builds the seven-key record with confirmed false and runs it through parse, so URL,
            // origin and token checks apply before anything is written.
            prepared = parse(identifiers(
                    state.installationId,
                    state.operationId
            )
                    .put("instance_id", returnedInstance)
                    .put("activation_origin", origin)
                    .put("confirmed", false)
                    .put("cloud", configuration(
                            response.getString("cloud_url"),
                            token
                    ))
                    .put("identity", configuration(
                            response.getString("identity_url"),
                            token
                    )));
        } catch (
                JSONException
                        | IOException
                        | GeneralSecurityException
                        | IllegalArgumentException error
        ) {
            return Result.SERVER_UNKNOWN;
        }
        try {
            synchronized (SiyiActivation.class) {
                // When an instance ID was expected and the server issued a different one, nothing
                // is written.
                if (instance != null && !instance.equals(prepared.instanceId)) {
                    return Result.INSTANCE_MISMATCH;
                }
                // Writing the full record with a cloud key makes read stop treating the install as
                // NEEDS_CODE or MIGRATION, even if legacy files remain.
                write(prepared.data);
                Installation stored = read();
                return stored.stage == Stage.NEEDS_CONFIRMATION
                        && prepared.operationId.equals(stored.operationId)
                        ? Result.PREPARED : Result.STORAGE_ERROR;
            }
        } catch (IOException ignored) {
            return Result.STORAGE_ERROR;
        }
    }

    /**
     * Completes the activation that exchange prepared; the pending Installation must carry the
     * same operation ID as the stored record.
     */
    Result confirm(Installation pending) {
        Installation state = load();
        // A repeat after a successful confirm reports success without another request.
        if (state.stage == Stage.ACTIVE
                && state.operationId.equals(pending.operationId)) {
            return Result.CONFIRMED;
        }
        if (state.stage != Stage.NEEDS_CONFIRMATION
                || !state.operationId.equals(pending.operationId)) {
            return Result.STORAGE_ERROR;
        }
        try {
            // The URL and token come from the prepared record, and parse has already tied that URL
            // to the activation origin.
            JSONObject response = post(
                    pending.cloud.value().url,
                    ROUTE + "/confirm",
                    identifiers(state.installationId, state.operationId)
                            .put("app_version", "0.3.15-siyi.28-ecs.1"),
                    pending.cloud.value().token
            );
            // The server must echo the stored instance ID and report activation_confirmed as
            // exactly true.
            if (!state.instanceId.equals(uuid(response, "instance_id"))
                    || !Boolean.TRUE.equals(
                    response.get("activation_confirmed")
            )) {
                return Result.SERVER_UNKNOWN;
            }
        } catch (Rejection rejection) {
            return rejection.result == Result.OPERATION_SUPERSEDED
                    ? reset(state, state.instanceId) : rejection.result;
        } catch (IOException ignored) {
            return Result.NETWORK_UNKNOWN;
        } catch (JSONException | IllegalArgumentException ignored) {
            return Result.SERVER_UNKNOWN;
        }
        try {
            synchronized (SiyiActivation.class) {
                // Mutates the data object from load and writes it back, so the file keeps the same
                // seven keys with confirmed now true.
                write(state.data.put("confirmed", true));
                Installation stored = read();
                return stored.stage == Stage.ACTIVE
                        && state.operationId.equals(stored.operationId)
                        ? Result.CONFIRMED : Result.STORAGE_ERROR;
            }
        } catch (IOException | JSONException ignored) {
            return Result.STORAGE_ERROR;
        }
    }

    /**
     * Writes a reservation record with the same installation ID, a fresh operation ID and the
     * given instance, dropping any cloud and identity settings. A null instance leaves the key
     * out, giving the two-key shape.
     */
    private Result reset(Installation state, String instance) {
        try {
            synchronized (SiyiActivation.class) {
                String replacement = UUID.randomUUID().toString();
                write(identifiers(state.installationId, replacement)
                        .put("instance_id", instance));
                return replacement.equals(read().operationId)
                        ? Result.RESTART_REQUIRED : Result.STORAGE_ERROR;
            }
        } catch (IOException | JSONException ignored) {
            return Result.STORAGE_ERROR;
        }
    }

    /**
     * Builds the JSON that SiyiCloudConfiguration parses, with timeouts matching this class's
     * constants.
     */
    private static JSONObject configuration(String url, String token)
            throws JSONException {
        return new JSONObject()
                .put("url", url)
                .put("token", token)
                .put("connect_timeout_ms", CONNECT_TIMEOUT_MS)
                .put("read_timeout_ms", READ_TIMEOUT_MS)
                .put("request_timeout_ms", REQUEST_TIMEOUT_MS);
    }

    /**
     * Reads the stream fully as UTF-8 JSON while enforcing MAX_BYTES; empty or non-object input
     * raises JSONException.
     */
    private static JSONObject readJson(InputStream input)
            throws IOException, JSONException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (; ; ) {
            int count = input.read(buffer);
            if (count == -1) break;
            // For example, 16 full 1024-byte chunks reach exactly 16384 bytes and are accepted,
            // while any further byte raises IOException.
            if (output.size() + count > MAX_BYTES) throw new IOException();
            output.write(buffer, 0, count);
        }
        return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
    }

    /**
     * Sends one JSON POST and returns the parsed 2xx body. A non-2xx status becomes a Rejection
     * carrying a Result, and transport failures, oversized bodies and the deadline disconnect
     * surface as IOException.
     */
    private static JSONObject post(
            String origin,
            String route,
            JSONObject body,
            String token
    ) throws IOException, JSONException, Rejection {
        HttpsURLConnection connection = (HttpsURLConnection)
                URI.create(origin + route).toURL().openConnection();
        // Disconnecting from another thread aborts a request that runs past REQUEST_TIMEOUT_MS in
        // total, even when each phase stays within its own timeout.
        ScheduledFuture<?> deadline = DEADLINES.schedule(
                connection::disconnect,
                REQUEST_TIMEOUT_MS,
                TimeUnit.MILLISECONDS
        );
        try {
            // With redirects off, a 3xx answer is not followed and falls into the non-2xx branch
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) {
                connection.setRequestProperty(
                        "Authorization",
                        "Bearer " + token
                );
            }
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // Fixed-length streaming sends the body with a Content-Length header instead of
            // buffering it inside the connection.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(payload);
            }
            int status = connection.getResponseCode();
            // Rate limiting (429) defaults to BUSY and every other failure status to
            // SERVER_UNKNOWN, unless the error body names a recognized code.
            if (status < 200 || status >= 300) {
                Result fallback = status == 429
                        ? Result.BUSY : Result.SERVER_UNKNOWN;
                // A malformed error body keeps the status-based fallback, but an IOException while
                // reading it, including one caused by an oversized body, leaves post as a network
                // failure.
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null) {
                        fallback = error(
                                status,
                                readJson(error).optString("code"),
                                fallback,
                                token != null
                        );
                    }
                } catch (JSONException ignored) {
                    // Preserve the HTTP-status classification.
                }
                throw new Rejection(fallback);
            }
            try (InputStream input = connection.getInputStream()) {
                return readJson(input);
            }
        } finally {
            // Cancelling the deadline and disconnecting happen on every path, so no scheduled
            // disconnect outlives the call.
            deadline.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * A server code is honoured only with its expected status; for example, DEVICE_CODE_INVALID
     * with 403 gives INVALID_CODE, while with 400 it gives the fallback. A missing code field
     * arrives as an empty string and also gives the fallback.
     */
    private static Result error(
            int status,
            String code,
            Result fallback,
            boolean authenticated
    ) {
        return switch (code) {
            case "DEVICE_CODE_INVALID" -> status == 403 ? Result.INVALID_CODE : fallback;
            case "DEVICE_CODE_EXPIRED" -> status == 403 ? Result.EXPIRED_CODE : fallback;
            case "DEVICE_DISABLED" -> status == 403 ? Result.DISABLED : fallback;
            case "DEVICE_REPLACEMENT_REQUIRED" -> status == 409
                    ? Result.REPLACEMENT_REQUIRED : fallback;
            case "DEVICE_INSTANCE_MISMATCH" -> status == 409
                    ? Result.INSTANCE_MISMATCH : fallback;
            case "DEVICE_OPERATION_SUPERSEDED" -> status == 409
                    ? Result.OPERATION_SUPERSEDED : fallback;
            // A 403 on a token-bearing request, which here means confirm, is treated as a
            // superseded operation, so the caller resets to a new operation ID.
            case "DEVICE_FORBIDDEN" -> authenticated && status == 403
                    ? Result.OPERATION_SUPERSEDED : fallback;
            default -> fallback;
        };
    }

    /**
     * Checked exception used only to carry a classified failure from post back to exchange or
     * confirm.
     */
    private static final class Rejection extends Exception {
        final Result result;

        Rejection(Result result) {
            this.result = result;
        }
    }
}
