/*
 * Connects an Android app to one BLE device and passes JSON commands in and JSON events out.
 * Public calls, scan results and GATT callbacks are all posted to one worker thread, so the fields
 * here are only changed in order on that thread. A connection goes through these steps: a
 * five-second scan, then connectGatt, service discovery, a notification descriptor write, an MTU
 * request and then settling until the link reports that it is attached. A 25 ms tick loop moves
 * the link forward, sends the kernel's packets, reports status and saves input-fault history.
 * close() tears down the handle, records the outcome and either answers a pending release or
 * reconnects after a protection recheck.
 */
package com.syleren.a2.watersort.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.syleren.a2.planarpour.A2Protocol;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * After construction, state is only touched by runnables on handler, because every public method
 * and callback posts its work there instead of acting directly.
 */
public final class DeviceBle {
    /**
     * Called on the worker thread once for each emitted event: status, device, telemetry,
     * input-faults and the coded "event" records.
     */
    public interface Listener { void event(JSONObject event); }
    /**
     * automatic is true only when the GATT handle was released and the outcome is not
     * PAUSE_UNCONFIRMED. outcome holds the link's close outcome or a release code, and started is
     * true only when no link existed at release time.
     */
    public interface ReleaseListener {
        void released(boolean automatic, String outcome, boolean started);
    }

    /**
     * Parsed once from the protocol constants. Service discovery requires exactly one service and
     * one characteristic to match these.
     */
    private static final java.util.UUID SERVICE = java.util.UUID.fromString(A2Protocol.SERVICE);
    private static final java.util.UUID CHARACTERISTIC =
            java.util.UUID.fromString(A2Protocol.CHARACTERISTIC);
    /**
     * Key in the "a2-device" preferences where inputHistory is stored as a JSON array string, so
     * that it survives a restart.
     */
    private static final String INPUT_HISTORY_KEY = "input-fault-history-v1";

    private final Context context;
    private final Listener listener;
    /**
     * A single worker thread serializes all BLE, kernel and event work, so the fields need no
     * locks.
     */
    private final HandlerThread thread = new HandlerThread("WaterSort-A2");
    private final Handler handler;
    /**
     * Maps each scanned address to its advertised name, in the order first seen. It is cleared at
     * the start of each scan, and a "connect" command is obeyed only for an address held here.
     */
    private final LinkedHashMap<String, String> found = new LinkedHashMap<>();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattDescriptor notifyDescriptor;
    /**
     * kernel and link are replaced on every connect. These initial instances mean status and
     * commands have non-null objects to read before the first connection.
     */
    private DeviceSession kernel = new DeviceSession(true);
    private DeviceLink link = new DeviceLink(kernel, 0);
    /**
     * A new random id is made on every connect. Session-bound commands must echo the current
     * value, so commands sent for an earlier connection are dropped.
     */
    private String session = java.util.UUID.randomUUID().toString();
    private String address = "";
    private String state = "disconnected";
    private ReleaseListener releaseListener;
    private String operatorStartId = "";
    /**
     * generation is bumped by scan, connect, close, stopAndClose and releaseControl, and scan
     * callbacks and the scan timeout drop themselves when their captured token no longer matches.
     * lastStatus is set to 0 to force an early status report, because time minus 0 then equals the
     * whole uptime.
     */
    private long generation, lastStatus;
    /**
     * The highest fault sequence already copied into inputHistory. It is reset to 0 on each
     * connect, so every fault of the new kernel with a positive sequence is captured.
     */
    private long capturedInputFault;
    /**
     * Grows one record per new fault and is trimmed from the front to
     * DeviceInputMonitor.HISTORY_LIMIT.
     */
    private JSONArray inputHistory = new JSONArray();
    /**
     * Set to the address once the link attaches. It is cleared by scan, disconnect, releaseControl
     * and any connect that is not a reconnect, and an empty value disables reconnecting.
     */
    private String reconnectTarget = "";
    private String lastDiagnostic = "";
    /**
     * The older of the position and force timestamps at the last status report, or -1 before any
     * report. It is passed to kernel.inputStatusDue.
     */
    private long lastStatusMeasurementAt = -1;
    /**
     * foreground gates scanning, connecting, self-checks, resume and leases. destroyRequested
     * blocks new links and lets tick stop the thread once the handle is gone.
     */
    private boolean foreground = true, destroyRequested;
    /**
     * The fault history is read only when the initial kernel's fence flag is set, and stored text
     * that fails to parse leaves the array empty. The thread must be started before its looper can
     * back the handler, and the first tick is posted last.
     */
    public DeviceBle(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        if (kernel.fence) {
            try { inputHistory = new JSONArray(context.getSharedPreferences(
                    "a2-device", Context.MODE_PRIVATE).getString(INPUT_HISTORY_KEY, "[]")); }
            catch (JSONException ignored) {}
        }
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.post(this::tick);
    }
    /**
     * Monotonic milliseconds since boot, used for every timing decision. Events carry wall-clock
     * utcMs alongside it.
     */
    private long now() { return SystemClock.elapsedRealtime(); }
    /**
     * Takes fields as key/value pairs after the common keys. For example, emit("event", "code",
     * "X", "requestId", id) gives {type:"event", session, atMs, utcMs, code:"X", requestId:id}.
     */
    private void emit(String type, Object... fields) {
        try {
            JSONObject event = new JSONObject()
                    .put("type", type).put("session", session).put("atMs", now())
                    .put("utcMs", System.currentTimeMillis());
            // Keys are put in order, so a field named atMs or utcMs replaces the default. receive
            // relies on this to stamp telemetry with its own arrival times.
            for (int i = 0; i < fields.length; i += 2) event.put((String)fields[i], fields[i+1]);
            if (type.equals("status")) logStatus(event);
            listener.event(event);
        } catch (JSONException ignored) {}
    }
    /**
     * Builds one line from the link state, kernel flags and parts of the status event, so repeated
     * identical status reports do not flood the log.
     */
    private void logStatus(JSONObject event) {
        String diagnostic = "state=" + state + " phase=" + kernel.phase + " error="
                + kernel.error + " connected=" + kernel.connected + " initialized="
                + kernel.initialized + " ready=" + event.optBoolean("ready") + " fresh="
                + event.optBoolean("positionFresh") + " recovery="
                + event.optString("protectionRecovery") + " safetyFresh="
                + kernel.safetyFresh(now()) + " protection="
                + event.optJSONObject("protection");
        // Only log when the diagnostic line changes.
        if (!diagnostic.equals(lastDiagnostic)) {
            lastDiagnostic = diagnostic;
            Log.i("DeviceA2", diagnostic);
        }
    }
    /**
     * Every state change is sent as an event, and lastStatus is cleared so the next tick also
     * sends a full status.
     */
    private void state(String state) { this.state = state; emit("event", "code", state); lastStatus = 0; }
    /**
     * Returns null when the system has no BluetoothManager. Callers treat that the same as
     * Bluetooth being off.
     */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Parsing and dispatch run on the worker thread. Any exception thrown here, including the
     * IllegalArgumentException used for invalid fields, fails the kernel with INVALID_COMMAND and
     * publishes that state.
     */
    public void command(JSONObject command) {
        handler.post(() -> {
            try {
                String action = command.optString("action");
                // Answered without a session check, and only when there is at least one stored
                // fault record.
                if (action.equals("input-fault-history")) {
                    if (kernel.fence && inputHistory.length() > 0) {
                        emit("input-faults", "records", inputHistory);
                    }
                    return;
                }
                if (action.equals("scan")) scan();
                else if (action.equals("connect")) {
                    String selected = command.optString("address");
                    if (found.containsKey(selected)) connect(selected);
                } else if (action.equals("disconnect")) {
                    // Clearing the target first stops a later "reconnect" from reopening this
                    // device.
                    reconnectTarget = "";
                    stopAndClose("disconnected");
                } else if (action.equals("reconnect")) {
                    // Needs the foreground and the current session id. With no handle, it reopens
                    // reconnectTarget through kernel.reconnect(). With an open link, it only
                    // restarts protection checks and forces a status report if the kernel accepts.
                    if (foreground && session.equals(command.optString("session"))) {
                        if (gatt == null) {
                            if (reconnectAvailable()) {
                                BluetoothAdapter bluetooth = adapter();
                                if (bluetooth != null && bluetooth.isEnabled()) {
                                    connect(reconnectTarget, true);
                                } else state("BLUETOOTH_OFF");
                            }
                        } else if (!link.closing && !link.closed
                                && kernel.restartProtectionChecks(now())) {
                            lastStatus = 0;
                        }
                    }
                } else if (link.closing || link.closed || destroyRequested
                        || !session.equals(command.optString("session"))) {
                    // Session-bound commands are ignored for a closing or stale link.
                } else if (action.equals("pause")) {
                    kernel.pauseFromGame();
                } else if (action.equals("self-check")) {
                    // A self-check started in the background, or refused by the kernel, is
                    // reported as SELF_BLOCKED instead of being ignored.
                    if (!foreground || !kernel.startSelfCheck(now())) {
                        emit("event", "code", "SELF_BLOCKED");
                    }
                    lastStatus = 0;
                } else if (action.equals("self-keepalive")) {
                    if (foreground) kernel.keepSelfCheck(now());
                } else if (action.equals("self-stop")) {
                    kernel.stopSelfCheck();
                    lastStatus = 0;
                } else if (action.equals("calibrate")) {
                    kernel.recalibrate(now());
                } else if (action.equals("resume")) {
                    // requestId must be 1 to 128 characters, and any other length throws, which
                    // becomes INVALID_COMMAND. An accepted id is kept and shown as operatorStartId
                    // in later status reports.
                    String id = command.optString("requestId");
                    if (id.isEmpty() || id.length() > 128)
                        throw new IllegalArgumentException();
                    boolean accepted = foreground && kernel.allowResume(now());
                    if (accepted) operatorStartId = id;
                    emit("event", "code",
                            accepted ? "OPERATOR_START_ACCEPTED" : "OPERATOR_START_BLOCKED",
                            "requestId", id);
                    lastStatus = 0;
                } else if (action.equals("profile")) {
                    // A profile cannot change while playing, because throwing sends it to the
                    // INVALID_COMMAND path. getBoolean and getString also throw when a
                    // confirmation field is missing.
                    if (kernel.playing) throw new IllegalArgumentException();
                    JSONObject p = command.getJSONObject("profile");
                    boolean confirmed = p.getBoolean("sensorConfirmed")
                            && p.getBoolean("geometryConfirmed")
                            && p.getBoolean("responseConfirmed")
                            && !p.getString("calibrationReference").trim().isEmpty();
                    // The profile's own deviceAddress is compared with the currently connected
                    // address, together with the confirmation result, to decide whether control is
                    // enabled.
                    boolean enabled = DeviceControl.profileEnabled(
                            p.optString("operatingBasis"), p.optString("deviceAddress"),
                            address, confirmed);
                    // JSON null for the nullable limits becomes -1, and modeSwitchMs defaults to
                    // 300 when the key is absent.
                    kernel.configure(new DeviceControl.Limits(
                            enabled,
                            integer(p, "assist"), integer(p, "friction"),
                            nullableInteger(p, "resistance"), nullableInteger(p, "maximumForce"),
                            nullableInteger(p, "maximumSpeed"), integer(p, "passiveSpeed")),
                            p.has("modeSwitchMs") ? integer(p, "modeSwitchMs") : 300);
                    emit("event", "code", "PROFILE_CONFIGURED", "enabled", enabled);
                } else if (action.equals("lease") && foreground) {
                    JSONObject c = command.optJSONObject("control");
                    DeviceControl.Request request = c == null ? DeviceControl.free(0, now()) :
                            new DeviceControl.Request(c.getLong("epoch"), integer(c, "mode"),
                            integer(c, "level"), integer(c, "x"), integer(c, "y"),
                            c.getLong("sourceAt"),
                            c.has("arrivalX") ? decimal(c, "arrivalX") : integer(c, "x"),
                            c.has("arrivalY") ? decimal(c, "arrivalY") : integer(c, "y"),
                            c.optBoolean("preciseArrival", false),
                            c.optBoolean("assistCenterArrival", false),
                            c.optBoolean("arrivalUnload", false),
                            c.optBoolean("trialUnload", false));
                    // A missing seq or tick becomes -1, and a missing active flag becomes false,
                    // so the kernel receives all three values either way.
                    kernel.lease(command.optLong("seq", -1), command.optDouble("tick", -1),
                            command.optBoolean("active"), request, now());
                }
            } catch (Exception ignored) { kernel.fail("INVALID_COMMAND"); state("INVALID_COMMAND"); }
        });
    }
    /**
     * Only finite whole numbers within int range are accepted. For example, 3.0 gives 3, while
     * 3.5, the string "3" and 1e10 all throw, and a missing key throws JSONException.
     */
    private static int integer(JSONObject object, String field) throws JSONException {
        Object value = object.get(field);
        if (!(value instanceof Number)) throw new IllegalArgumentException();
        double number = ((Number) value).doubleValue();
        if (!Double.isFinite(number) || number != Math.rint(number)
                || number < Integer.MIN_VALUE || number > Integer.MAX_VALUE)
            throw new IllegalArgumentException();
        return (int) number;
    }
    /**
     * Any finite JSON number is accepted, but NaN, infinities and non-numbers throw, which sends
     * the command to INVALID_COMMAND.
     */
    private static double decimal(JSONObject object, String field) throws JSONException {
        Object value = object.get(field);
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()))
            throw new IllegalArgumentException();
        return ((Number) value).doubleValue();
    }
    /**
     * A missing key or JSON null gives -1, while any other value must pass integer().
     */
    private static int nullableInteger(JSONObject object, String field) throws JSONException {
        return object.isNull(field) ? -1 : integer(object, field);
    }
    /**
     * Going to the background stops the link with BACKGROUND. Coming back only sets the flag, and
     * the host has to reconnect or scan itself.
     */
    public void foreground(boolean visible) {
        handler.post(() -> {
            foreground = visible;
            if (!visible) stopAndClose("BACKGROUND");
        });
    }
    /**
     * The thread is not stopped here. tick quits it only after close has released the GATT handle.
     */
    public void destroy() { handler.post(() -> { destroyRequested = true; stopAndClose("CLOSED"); }); }
    /**
     * While a handle exists, a scan pauses the kernel and reports DISCONNECT_FIRST instead of
     * scanning.
     */
    private void scan() {
        if (!foreground || destroyRequested) return;
        if (gatt != null) {
            kernel.pause();
            state("DISCONNECT_FIRST");
            return;
        }
        stopScan();
        reconnectTarget = "";
        found.clear();
        BluetoothAdapter bluetooth = adapter();
        if (bluetooth == null || !bluetooth.isEnabled()) {
            state("BLUETOOTH_OFF");
            return;
        }
        scanner = bluetooth.getBluetoothLeScanner();
        if (scanner == null) { state("SCAN_FAILED"); return; }
        // Captured by all three scan callbacks below, so any later scan, connect or close makes
        // them do nothing.
        long token = ++generation;
        scanCallback = new ScanCallback() {
            @Override public void onScanResult(int type, ScanResult result) {
                handler.post(() -> {
                    // A null scanCallback means stopScan already ran for this scan, so late
                    // results are dropped.
                    if (token != generation || scanCallback == null) return;
                    String name = result.getScanRecord() == null ? null
                            : result.getScanRecord().getDeviceName();
                    if (name == null) name = result.getDevice().getName();
                    // The name from the scan record is used first, then the device's name. Only
                    // names containing SY_A2, in any letter case, are kept.
                    if (name == null || !name.toUpperCase(Locale.ROOT).contains("SY_A2")) return;
                    // A repeated address only updates its name and keeps its original place. A
                    // device event is still sent for every result, with the new RSSI.
                    found.put(result.getDevice().getAddress(), name);
                    emit("device", "address", result.getDevice().getAddress(), "name", name,
                            "rssi", result.getRssi());
                });
            }
            @Override public void onScanFailed(int errorCode) {
                handler.post(() -> {
                    if (token != generation) return;
                    stopScan();
                    state("SCAN_FAILED");
                });
            }
        };
        // Without filters every advertisement reaches the callback, and the name test above does
        // the selection.
        scanner.startScan(null, new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
        state("scanning");
        // After the scan window, connect automatically or ask for a selection.
        handler.postDelayed(() -> {
            if (token != generation || scanCallback == null) return;
            stopScan();
            String saved = context.getSharedPreferences("a2-device", Context.MODE_PRIVATE)
                    .getString("address", "");
            String automatic = DeviceSession.autoAddress(found.keySet(), saved);
            if (automatic != null) connect(automatic);
            else state(found.isEmpty() ? "NO_DEVICE" : "SELECT_DEVICE");
        }, 5000);
    }
    /**
     * Errors from stopScan are swallowed. Both fields are nulled so pending scan callbacks see
     * scanCallback == null and stop.
     */
    private void stopScan() {
        if (scanner != null && scanCallback != null) {
            try { scanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
        scanner = null;
        scanCallback = null;
    }
    /**
     * True only when no handle is open, no destroy is pending and an earlier link attached to a
     * target that has not since been cleared.
     */
    private boolean reconnectAvailable() {
        return !destroyRequested && gatt == null && !reconnectTarget.isEmpty();
    }
    private void connect(String value) { connect(value, false); }
    /**
     * Refused without any event when in the background, destroying, already linked or given an
     * invalid address. A reconnect keeps the kernel's state through kernel.reconnect(), while a
     * new connect starts a fresh kernel. Both make a new session id and a new link stamped with
     * the current time.
     */
    private void connect(String value, boolean existingSession) {
        if (!foreground || destroyRequested || gatt != null
                || !BluetoothAdapter.checkBluetoothAddress(value)) return;
        stopScan();
        generation++;
        session = java.util.UUID.randomUUID().toString();
        address = value;
        if (!existingSession) reconnectTarget = "";
        kernel = existingSession ? kernel.reconnect() : new DeviceSession(true);
        capturedInputFault = 0;
        kernel.predictionExpiryUnloads = true;
        link = new DeviceLink(kernel, now());
        state("connecting");
        try {
            // When there is no adapter, the call throws here, and that is reported as
            // CONNECT_FAILED like any other failure to get a handle.
            BluetoothDevice device = adapter().getRemoteDevice(value);
            // Direct connection (autoConnect false) over LE. Callbacks arrive on another thread
            // and are re-posted to handler below.
            gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) close("CONNECT_FAILED");
        } catch (Exception ignored) { close("CONNECT_FAILED"); }
    }
    /**
     * Each callback is re-posted to the worker thread and dropped when its source is not the
     * current gatt. close nulls gatt first, so events from a released handle are ignored.
     */
    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt source, int status, int newState) {
            handler.post(() -> {
                if (source != gatt) return;
                // Any non-success status, or a disconnect, is treated as CONNECTION_LOST.
                // Discovery starts only on a fresh connect while the link is not closing.
                if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothGatt.STATE_DISCONNECTED)
                    close("CONNECTION_LOST");
                else if (!link.closing && newState == BluetoothGatt.STATE_CONNECTED
                        && !source.discoverServices()) close("CONNECT_FAILED");
            });
        }
        // Exactly one matching service and then exactly one matching characteristic are required.
        // None gives SERVICE_MISSING and more than one gives SERVICE_AMBIGUOUS, and a failed
        // discovery status also ends as SERVICE_MISSING.
        @Override public void onServicesDiscovered(BluetoothGatt source, int status) {
            handler.post(() -> {
                if (source != gatt || link.closing) return;
                try {
                    java.util.List<BluetoothGattService> services = new java.util.ArrayList<>();
                    for (BluetoothGattService item : source.getServices())
                        if (item.getUuid().equals(SERVICE)) services.add(item);
                    if (services.size() != 1) { close(services.isEmpty() ? "SERVICE_MISSING"
                            : "SERVICE_AMBIGUOUS"); return; }
                    java.util.List<BluetoothGattCharacteristic> transports =
                            new java.util.ArrayList<>();
                    for (BluetoothGattCharacteristic item
                            : services.get(0).getCharacteristics())
                        if (item.getUuid().equals(CHARACTERISTIC)) transports.add(item);
                    if (transports.size() != 1) {
                        close(transports.isEmpty() ? "SERVICE_MISSING" : "SERVICE_AMBIGUOUS");
                        return;
                    }
                    characteristic = transports.get(0);
                    // The characteristic must support both write and notify, because packets are
                    // sent by write and received by notification.
                    if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null
                            || (characteristic.getProperties()
                            & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0
                            || (characteristic.getProperties()
                            & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                        close("SERVICE_MISSING");
                        return;
                    }
                    // The descriptor looked up by this UUID is the one that receives
                    // ENABLE_NOTIFICATION_VALUE. It is kept in notifyDescriptor so
                    // onDescriptorWrite can match its completion by identity.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                            java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    notifyDescriptor = descriptor;
                    if (descriptor == null || !source
                            .setCharacteristicNotification(characteristic, true)) {
                        close("NOTIFY_FAILED");
                        return;
                    }
                    boolean requested;
                    // API 33 and later take the value as an argument and return a status code.
                    // Older APIs need the value set on the descriptor and return a boolean.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        requested = source.writeDescriptor(descriptor,
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                == BluetoothGatt.GATT_SUCCESS;
                    else {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        requested = source.writeDescriptor(descriptor);
                    }
                    if (!requested) close("NOTIFY_FAILED");
                } catch (Exception ignored) { close("NOTIFY_FAILED"); }
            });
        }
        // Only the completion of this link's notification write counts. link.notified decides
        // whether the link is ready to move on to the MTU request.
        @Override public void onDescriptorWrite(
                BluetoothGatt source, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (source != gatt || descriptor != notifyDescriptor || link.closing) return;
                if (status != BluetoothGatt.GATT_SUCCESS) { close("NOTIFY_FAILED"); return; }
                if (link.notified(now())) {
                    state("negotiating-mtu");
                    try {
                        if (!source.requestMtu(DeviceSession.REQUESTED_MTU)) close("MTU_FAILED");
                    } catch (Exception ignored) { close("MTU_FAILED"); }
                }
            });
        }
        // link.mtuResult decides whether this result belongs to the link. If that result closed
        // the link, close runs with the link's reason, and otherwise the link enters settling.
        @Override public void onMtuChanged(BluetoothGatt source, int value, int status) {
            handler.post(() -> {
                if (source != gatt || !link.mtuResult(status == BluetoothGatt.GATT_SUCCESS, value))
                    return;
                emit("event", "code", "MTU_RESULT", "requestedMtu", DeviceSession.REQUESTED_MTU,
                        "mtu", value, "gattStatus", status);
                if (link.closed) close(link.reason);
                else state("settling");
            });
        }
        // The array is cloned before it is queued to the worker, so later reuse of the buffer
        // cannot change the queued packet.
        @Override public void onCharacteristicChanged(BluetoothGatt source,
                BluetoothGattCharacteristic changed, byte[] value) {
            receive(source, changed, value.clone());
        }

        @SuppressWarnings("deprecation")
        @Override public void onCharacteristicChanged(
                BluetoothGatt source, BluetoothGattCharacteristic changed) {
            // On API 33 and later packets are taken only from the overload above, so each packet
            // enters receive by one path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return;
            byte[] value = changed.getValue();
            if (value != null) receive(source, changed, value.clone());
        }
        // Only completions for the current handle and characteristic are passed on to
        // writeReturned.
        @Override public void onCharacteristicWrite(BluetoothGatt source,
                BluetoothGattCharacteristic changed, int status) {
            handler.post(() -> {
                if (source == gatt && changed == characteristic) writeReturned(status == BluetoothGatt.GATT_SUCCESS);
            });
        }
    };
    /**
     * Ends the current link. A CONNECTION_LOST that was not expected is reported to the kernel,
     * and new faults are saved while the kernel still holds them. A link that is stopping gets one
     * last tick, and other links are aborted. The outcome is then emitted and stored as last-close
     * before the handle is released.
     */
    private void close(String value) {
        if (value.equals("CONNECTION_LOST") && !link.closing) kernel.inputLinkLost(now());
        reportInputFaults(now());
        generation++;
        stopScan();
        if (link.closing && !link.closed) link.tick(now());
        if (!link.closed) link.abort(value);
        emit("event", "code", "LINK_CLOSED", "outcome", link.closeOutcome,
                "pauseAttemptAt", kernel.pauseAttemptAt,
                "pauseConfirmedAt", kernel.pauseConfirmedAt);
        try {
            JSONObject closure = new JSONObject()
                    .put("utcMs", System.currentTimeMillis()).put("reason", value)
                    .put("outcome", link.closeOutcome)
                    .put("pauseAttemptAt", kernel.pauseAttemptAt)
                    .put("pauseConfirmedAt", kernel.pauseConfirmedAt);
            // Saved without waiting. Each status report reads this back as lastClose.
            context.getSharedPreferences("a2-device", Context.MODE_PRIVATE).edit()
                    .putString("last-close", closure.toString()).apply();
        } catch (JSONException ignored) {}
        kernel.disconnected();
        characteristic = null;
        notifyDescriptor = null;
        // gatt is cleared before disconnect and close, so callbacks fired during teardown fail the
        // source check.
        BluetoothGatt closing = gatt;
        gatt = null;
        if (closing != null) {
            try { closing.disconnect(); }
            catch (RuntimeException ignored) { emit("event", "code", "GATT_DISCONNECT_FAILED"); }
            try { closing.close(); }
            catch (RuntimeException ignored) {
                // Keep the handle so the link is not reported as released.
                gatt = closing;
                emit("event", "code", "GATT_CLOSE_FAILED");
            }
        }
        state(gatt == null ? value : "GATT_CLOSE_FAILED");
        // The pending release listener is taken and cleared before any reconnect, so it is
        // answered only once.
        ReleaseListener release = releaseListener;
        releaseListener = null;
        // A protection recheck reconnects straight away when the pause write went through.
        if (value.equals("PROTECTION_RECHECK") && foreground && release == null
                && reconnectAvailable() && link.closeOutcome.equals("PAUSE_WRITE_RETURNED")
                && kernel.protectionWindow(now())) {
            connect(reconnectTarget, true);
        }
        if (release != null) {
            // automatic is false when the handle could not be closed or the pause was not
            // confirmed. The outcome becomes RESOURCE_CLOSE_FAILED when the handle is still held.
            release.released(gatt == null
                    && !"PAUSE_UNCONFIRMED".equals(link.closeOutcome),
                    gatt == null ? link.closeOutcome : "RESOURCE_CLOSE_FAILED", false);
        }
    }
    /**
     * Always clears the reconnect target. A second request while one is pending gets
     * RELEASE_IN_PROGRESS. With no handle it is answered at once, with the last close outcome or
     * NO_APPLICATION_START. Otherwise the answer comes from close after a HOME stop.
     */
    public void releaseControl(ReleaseListener listener) {
        handler.post(() -> {
            reconnectTarget = "";
            if (releaseListener != null) { listener.released(false, "RELEASE_IN_PROGRESS", false); return; }
            if (gatt == null) {
                stopScan();
                generation++;
                kernel.disconnected();
                listener.released(true, link.closeOutcome.isEmpty() ? "NO_APPLICATION_START"
                        : link.closeOutcome, true);
                return;
            }
            releaseListener = listener;
            stopAndClose("HOME");
        });
    }
    /**
     * Without a handle this only publishes the state. Otherwise link.stop may finish at once and
     * close here, or the link stays stopping until tick or writeReturned sees it closed.
     */
    private void stopAndClose(String value) {
        stopScan();
        generation++;
        if (gatt == null) { state(value); return; }
        link.stop(value, now());
        state("stopping");
        if (link.closed) close(link.reason);
    }
    /**
     * pendingKind is read before link.writeReturned can clear it. After an accepted free write
     * that the kernel says produced its arrival zero, a status report is sent at once.
     */
    private void writeReturned(boolean accepted) {
        String kind = kernel.pendingKind();
        long time = now();
        link.writeReturned(accepted, time);
        emit("event", "code",
                accepted ? "GATT_WRITE_RETURNED" : "WRITE_FAILED", "kind", kind);
        if (link.closed) close(link.reason);
        else if (link.closing) state("stopping");
        else if (accepted && kind.equals("free") && kernel.arrivalZeroWrittenAt(time)) {
            // A JSON failure in the status report ends the link as BLUETOOTH_ERROR.
            try { reportStatus(time); } catch (JSONException ignored) { close("BLUETOOTH_ERROR"); }
        }
    }
    /**
     * Packets are parsed on the worker thread and dropped when they come from an old handle or a
     * closed link. A status report is sent only when the kernel says input status is due and no
     * write has timed out. Every packet is also emitted as hex telemetry.
     */
    private void receive(BluetoothGatt source, BluetoothGattCharacteristic changed, byte[] packet) {
        handler.post(() -> {
            if (source != gatt || changed != characteristic || link.closed) return;
            long time = now();
            long utc = System.currentTimeMillis();
            try {
                kernel.receive(packet, time);
                if (kernel.inputStatusDue(time, lastStatus, lastStatusMeasurementAt)
                        && !kernel.writeTimedOut(time)) {
                    kernel.tick(time);
                    reportStatus(time);
                }
                emit("telemetry", "atMs", time, "utcMs", utc, "hex", A2Protocol.hex(packet));
            } catch (Exception ignored) { close("BLUETOOTH_ERROR"); }
        });
    }
    /**
     * A missing position becomes JSON null, so the key stays present in the fault record.
     */
    private static Object positionEvidence(DeviceInputMonitor.Position position)
            throws JSONException {
        return position == null ? JSONObject.NULL : new JSONObject()
                .put("atMs", position.at()).put("x", position.x()).put("y", position.y())
                .put("valid", position.valid());
    }
    /**
     * Turns the fault's monotonic time into wall-clock time by subtracting its age. For example,
     * with currentClock 10000 and fault.at 9200 the fault is 800 ms old, so utcMs is the current
     * time minus 800.
     */
    private JSONObject faultEvidence(DeviceInputMonitor.Fault fault, long currentClock)
            throws JSONException {
        return new JSONObject()
                .put("session", session).put("sequence", fault.sequence())
                .put("channel", fault.channel().name()).put("reason", fault.reason())
                .put("phase", fault.phase()).put("atMs", fault.at())
                .put("utcMs", System.currentTimeMillis() - (currentClock - fault.at()))
                .put("position", new JSONObject()
                        .put("source", fault.positionSource())
                        .put("atMs", fault.positionAt())
                        .put("combined", positionEvidence(fault.combined()))
                        .put("alternate", positionEvidence(fault.alternate())))
                .put("rawForce", new JSONObject()
                        .put("atMs", fault.forceAt()).put("x", fault.rawX())
                        .put("y", fault.rawY())
                        .put("calibrationSampleAt", fault.calibrationSampleAt()))
                .put("zeroReference", new JSONObject()
                        .put("atMs", fault.referenceAt()).put("x", fault.refX())
                        .put("y", fault.refY()).put("expectedX", fault.zeroX())
                        .put("expectedY", fault.zeroY())
                        .put("writeAt", fault.zeroWriteAt()));
    }
    /**
     * Does nothing unless fence is set and the kernel's fault revision has passed the last
     * captured sequence. Faults above that sequence are added and the oldest records are removed
     * beyond HISTORY_LIMIT, so a limit L with L+2 records drops the first two. The result is saved
     * and the whole history is emitted.
     */
    private void reportInputFaults(long currentClock) {
        if (!kernel.fence) return;
        boolean hasNewRecords = kernel.inputFaultRevision() > capturedInputFault;
        if (hasNewRecords) {
            try {
                for (DeviceInputMonitor.Fault fault : kernel.inputFaults()) {
                    if (fault.sequence() <= capturedInputFault) continue;
                    inputHistory.put(faultEvidence(fault, currentClock));
                    capturedInputFault = fault.sequence();
                }
                while (inputHistory.length() > DeviceInputMonitor.HISTORY_LIMIT) {
                    inputHistory.remove(0);
                }
                context.getSharedPreferences("a2-device", Context.MODE_PRIVATE).edit()
                        .putString(INPUT_HISTORY_KEY, inputHistory.toString()).apply();
            } catch (JSONException ignored) {}
        }
        if (hasNewRecords && inputHistory.length() > 0) emit("input-faults", "records", inputHistory);
    }
    /**
     * A snapshot of the kernel's control execution for status reports. recoveryLimit is fixed at 1
     * and a missing requested parameter array becomes null.
     */
    private JSONObject controlExecution() throws JSONException {
        ControlExecution value = kernel.execution;
        int[] requested = value.requestedParameters();
        return new JSONObject()
                .put("policy", ControlExecution.POLICY).put("state", value.state)
                .put("confirmation", value.confirmation)
                .put("requestedMode", value.requestedMode)
                .put("requestedParameters", requested == null ? JSONObject.NULL
                        : new JSONArray(requested))
                .put("attemptedAt", value.attemptedAt).put("writtenAt", value.writtenAt)
                .put("confirmedAt", value.confirmedAt)
                .put("arrivalEvidenceAt", value.arrivalEvidenceAt)
                .put("timeoutMs", ControlExecution.CONFIRM_MS)
                .put("motionEvidenceAt", kernel.controlMotionAt)
                .put("recoveryAttempts", kernel.controlRecoveryAttempts)
                .put("recoveryLimit", 1)
                .put("recoveryAt", kernel.controlRecoveryAt)
                .put("recoveryReason", kernel.controlRecoveryReason)
                .put("modeSwitchMs", kernel.modeSwitchMs)
                .put("modeStartNotBefore", kernel.modeStartNotBefore);
    }
    /**
     * A snapshot of passive motion. A non-finite distance becomes null, because org.json rejects
     * NaN and infinite numbers, and that would throw and close the link.
     */
    private JSONObject passiveExecution() throws JSONException {
        PassiveMotion motion = kernel.passive;
        return new JSONObject()
                .put("policy", PassiveMotion.POLICY)
                .put("confirmation", motion.confirmation)
                .put("attemptedAt", motion.attemptedAt)
                .put("writtenAt", motion.writtenAt)
                .put("confirmedAt", motion.confirmedAt)
                .put("exitAt", motion.exitAt)
                .put("exitConfirmedAt", motion.exitConfirmedAt)
                .put("distanceMm", Double.isFinite(motion.distanceMm)
                        ? motion.distanceMm : JSONObject.NULL)
                .put("motionEvidenceAt", motion.motionEvidenceAt)
                .put("motionSamples", motion.motionSamples)
                .put("observedProgressMm", motion.observedProgressMm)
                .put("confirmationTimeoutMs", PassiveMotion.CONFIRM_MS)
                .put("noProgressMs", PassiveMotion.PROGRESS_MS)
                .put("stopTimeoutMs", PassiveMotion.STOP_MS)
                .put("arrivalRule", kernel.passive.arrivalRule())
                .put("timeoutBudgetMs", kernel.passive.timeoutBudgetMs());
    }
    /**
     * The two time stamps are updated before the event is built, so both the tick's interval check
     * and inputStatusDue count from this report. lastClose is parsed again on each call and is
     * "{}" before any close.
     */
    private void reportStatus(long time) throws JSONException {
        lastStatus = time;
        lastStatusMeasurementAt = Math.min(kernel.positionAt, kernel.forceAt);
        emit("status", "state", state, "phase", kernel.phase, "error", kernel.error,
                "connected", kernel.connected, "ready", kernel.ready(time),
                "playing", kernel.playing, "controlMode", kernel.controlMode,
                "controlLevel", kernel.controlLevel,
                "predictionUnloadAt", kernel.predictionUnloadAt,
                "predictionUnloadCount", kernel.predictionUnloadCount,
                "controlQueryAt", kernel.controlQueryAt,
                "controlQueryAttempts", kernel.controlQueryAttempts,
                "controlWrittenAt", kernel.controlWrittenAt,
                "writtenParameters", kernel.writtenParameters() == null
                        ? JSONObject.NULL : new JSONArray(kernel.writtenParameters()),
                "address", address,
                "positionFresh", kernel.freshInput(time),
                "selfCheckActive", kernel.selfChecking(),
                "selfCheckComplete", kernel.selfCheckComplete(),
                "selfCheckPoint", kernel.selfCheckPoint(),
                "selfCoefficientX",
                Double.isFinite(kernel.selfCoefficientX) ? kernel.selfCoefficientX
                        : JSONObject.NULL,
                "selfCoefficientY",
                Double.isFinite(kernel.selfCoefficientY) ? kernel.selfCoefficientY
                        : JSONObject.NULL,
                "positionAt", kernel.positionAt, "forceAt", kernel.forceAt,
                "referenceAt", kernel.referenceAt, "x", kernel.x, "y", kernel.y,
                "rawX", kernel.rawX, "rawY", kernel.rawY, "refX", kernel.refX,
                "refY", kernel.refY, "zeroX", kernel.zeroX, "zeroY", kernel.zeroY,
                "samples", kernel.samples, "spanX", kernel.spanX, "spanY", kernel.spanY,
                "mtu", link.mtu, "notifyAt", link.notifyAt,
                "linkActive", gatt != null, "reconnectAvailable", reconnectAvailable(),
                "foreground", foreground,
                "initialized", kernel.initialized,
                "preparationDiscarded", kernel.preparationDiscarded,
                "positionSource", kernel.positionSource,
                "reserveState", kernel.reserveState(),
                "reserveOverride", kernel.reserveOverride(),
                "reportedMode", kernel.reportedMode,
                "reportedModeAt", kernel.reportedModeAt,
                "reportedParameters", kernel.reportedParameters() == null ? JSONObject.NULL
                        : new JSONArray(kernel.reportedParameters()),
                "reportedParametersAt", kernel.reportedParametersAt,
                "controlExecution", controlExecution(),
                "passiveState", kernel.passiveState,
                "passiveExecution", passiveExecution(),
                "controlLease", new JSONObject()
                        .put("policy", "a2-control-lease/2")
                        .put("sequence", kernel.leaseSequence())
                        .put("epoch", kernel.controlEpoch())
                        .put("frame", kernel.controlFrame())
                        .put("receivedAt", kernel.leaseReceivedAt())
                        .put("frameAdvancedAt", kernel.frameAdvancedAt())
                        .put("timeoutMs", 500), "pauseAttemptAt", kernel.pauseAttemptAt,
                "pauseConfirmedAt", kernel.pauseConfirmedAt, "closeOutcome", link.closeOutcome,
                "lastClose", new JSONObject(context.getSharedPreferences("a2-device",
                Context.MODE_PRIVATE).getString("last-close", "{}")), "minimumMtu", DeviceSession.MIN_MTU,
                "discardedPartials", kernel.discardedPartials(),
                "operatorArmed", kernel.operatorArmed,
                "operatorStartId", operatorStartId,
                "zeroWriteAt", kernel.zeroWriteAt,
                "zeroConfirmedAt", kernel.zeroConfirmedAt,
                "motionStartAt", kernel.motionStartAt,
                "protectionAt", kernel.protectionAt,
                "protectionPhase", kernel.protectionPhase,
                "protection", new JSONObject(kernel.protectionValues()),
                "positionTracked", kernel.freshPosition(time),
                "protectionRecovery", kernel.protectionRecovery(time),
                "protectionRetryAvailable", kernel.canRetryProtection(time),
                "protectionSnapshot", new JSONObject(kernel.protectionSnapshot()));
    }
    /**
     * Runs every 25 ms on the worker thread. It moves the link forward, sends at most one kernel
     * packet, then reports status and faults. Any exception closes the link as BLUETOOTH_ERROR,
     * and the loop stops only when destroy was requested and the handle is gone.
     */
    private void tick() {
        try {
            long time = now();
            if (gatt != null) {
                boolean attached = link.attached;
                link.tick(time);
                if (link.closed) close(link.reason);
                else if (!attached && link.attached) {
                    state("connected");
                    reconnectTarget = address;
                    context.getSharedPreferences("a2-device", Context.MODE_PRIVATE).edit()
                            .putString("address", address).apply();
                }
            }
            if (kernel.connected) {
                // A write whose completion has not come back in time ends the link as
                // WRITE_UNKNOWN instead of sending more.
                if (kernel.writeTimedOut(time)) close("WRITE_UNKNOWN");
                else {
                    kernel.tick(time);
                    // A requested protection recheck stops the link, and close may then reconnect
                    // it at once.
                    if (foreground && kernel.requestProtectionRecheck(time))
                        stopAndClose("PROTECTION_RECHECK");
                    // The gatt and characteristic checks skip the send when the link has just been
                    // closed in this same tick.
                    DeviceSession.Tx transmit = kernel.next(time);
                    if (transmit != null && gatt != null && characteristic != null) {
                        byte[] packet = transmit.bytes();
                        // The attempt is recorded before the write is queued, so a refused request
                        // can report through writeReturned(false) with the pending kind known.
                        kernel.writeAttempt(transmit, time);
                        emit("event", "code", "TX", "kind", transmit.kind(), "hex",
                                A2Protocol.hex(packet));
                        boolean requested = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                ? gatt.writeCharacteristic(characteristic, packet,
                                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                                == BluetoothGatt.GATT_SUCCESS
                                : writeLegacy(packet);
                        // A write the stack would not queue is handled like a failed completion.
                        if (!requested) writeReturned(false);
                    }
                }
            }
            // Status is sent once per STATUS_INTERVAL_MS, or sooner when friction readback has
            // arrived since the last report.
            if (time - lastStatus >= DeviceSession.STATUS_INTERVAL_MS || kernel.frictionReadbackSince(lastStatus))
                reportStatus(time);
            reportInputFaults(time);
        } catch (Exception ignored) { close("BLUETOOTH_ERROR"); }
        // quitSafely lets messages already due run before the looper stops.
        if (destroyRequested && gatt == null) thread.quitSafely();
        else handler.postDelayed(this::tick, 25);
    }
    /**
     * The path before API 33, which sets the value on the characteristic. The default write type
     * asks for a response, so onCharacteristicWrite reports the result.
     */
    @SuppressWarnings("deprecation")
    private boolean writeLegacy(byte[] packet) {
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        characteristic.setValue(packet);
        return gatt.writeCharacteristic(characteristic);
    }
}
