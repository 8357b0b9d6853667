/*
 * Drives one device link through a phase string: attach queues an init write, its completion
 * queues a pause, and calibration then passes release, collecting, writing-zero and verifying-zero
 * before reaching ready. A fence-only self-check takes a separate route through self-* phases. The
 * host feeds incoming packets to receive, calls tick periodically, takes at most one write at a
 * time from next, reports the send through writeAttempt and the outcome through written; the
 * queue, the single in-flight Tx, phase and error are the state they all share. Game control
 * arrives through lease and acceptControl, and becomes applied only when its write completes with
 * the control revision unchanged. A reported protection fault fails the session, and
 * recoverProtection, with reconnect, restarts initialization or calibration once the position is
 * back in the training area.
 */
package com.syleren.a2.watersort.device;

import com.syleren.a2.planarpour.A2Protocol;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Tracks one A2 device link: initialization, calibration, protection recovery and control writes. */
public final class DeviceSession {
    /**
     * A queued write labelled by kind; the scheduler and the cleanup in pause, acceptControl and
     * restartUnmoved select writes by this label, so any kind containing "pause" is sent before
     * all other queued writes.
     */
    public record Tx(String kind, byte[] bytes) {}
    /**
     * Zero reference and its confirmation time, kept across a protection alarm so recovery can
     * reuse it or require a recaptured zero to lie within 40 of it on each axis.
     */
    private record ConfirmedZero(int x, int y, long at) {}
    /**
     * attach fails with MTU_TOO_SMALL when the negotiated MTU is below MIN_MTU.
     */
    public static final int REQUESTED_MTU = 256, MIN_MTU = 29;
    /**
     * Gap that inputStatusDue requires, either since the first status or between input samples,
     * before another status is due.
     */
    static final long STATUS_INTERVAL_MS = 100;
    /**
     * Used in place of the configured limits only when the desired request is the reserve request
     * produced by updateReserveControl.
     */
    private static final DeviceControl.Limits RESERVE_LIMITS =
            new DeviceControl.Limits(true, 4, 250, -1, -1, -1, 3);
    /** Minimum spacing between writes, heartbeat period and friction read retry. */
    private static final long WRITE_SPACING_MS = 100, HEARTBEAT_MS = 1000, FRICTION_READ_RETRY_MS = 250;
    /**
     * A granted protection recheck blocks further grants for PROTECTION_RECHECK_MS, and rechecks
     * are only granted within PROTECTION_RECOVERY_MS of returning to the training area.
     */
    private static final long PROTECTION_RECHECK_MS = 3333, PROTECTION_RECOVERY_MS = 10_000;

    /**
     * Enables the input monitor, reserve friction, the physical workspace test and protection
     * recovery; without it, position comes straight from packets and the workspace is a fixed box.
     */
    public final boolean fence;
    /**
     * Set only for sessions made by reconnect; such a session starts in checking-protection
     * instead of writing init, and allowResume then also demands a position inside the workspace.
     */
    private final boolean recoveryLink;
    /**
     * operatorArmed is set only by allowResume; playing becomes true only when a control or free
     * write completes and is accepted in written.
     */
    public boolean connected, initialized, operatorArmed, calibrated, playing;
    /**
     * fullZeroReadbackRequired restricts acceptControl to zero-level free commands until execution
     * confirms one; the two unload flags choose direct unloading without a switch pause.
     */
    private boolean closing, fullZeroReadbackRequired, directZeroUnload, directTrialUnload, desiredPredictionUnload;
    /**
     * phase holds the state machine name; an empty error means no failure is recorded, and
     * recoverable control errors are cleared by allowResume.
     */
    public String phase = "disconnected", error = "";
    private final DeviceInputMonitor inputs;
    final DeviceStartupCheck self = new DeviceStartupCheck();
    /**
     * Time of the last keepSelfCheck call; tick fails the self-check with SELF_UI_LOST once this
     * is more than 1200 ms old.
     */
    private long selfUiAt = -1;

    /**
     * rawX/rawY are the latest raw force readings and refX/refY the zero reference the device
     * reports; samples counts force readings in the current collection.
     */
    public int rawX, rawY, refX, refY, samples;
    /**
     * Filled only while a self-check is active and only from readings between 50 and 300, stored
     * in tenths, so 125 becomes 12.5; otherwise they stay NaN.
     */
    public double selfCoefficientX = Double.NaN, selfCoefficientY = Double.NaN;
    public double x, y;
    /** 35 for the alternate (motor) position, 188 for the combined position. */
    public int positionSource, preparationDiscarded;
    public boolean positionValid;
    private boolean preparationFault;
    private boolean attached;
    /**
     * Timestamps here and below use -1 for "not yet"; fresh treats any negative time as stale.
     */
    public long positionAt = -1, forceAt = -1, referenceAt = -1, zeroWriteAt = -1, zeroConfirmedAt = -1;
    private long phaseAt, writeAt;
    public long motionStartAt = -1, protectionAt = -1, pauseAttemptAt = -1, pauseConfirmedAt = -1;
    public long reportedModeAt = -1, reportedParametersAt = -1;
    /**
     * zeroX/zeroY are the zero written to the device; spanX/spanY are the max-minus-min spread of
     * the force samples collected so far.
     */
    public int reportedMode = -1, zeroX, zeroY, spanX, spanY;
    private long reportedControlBlockAt = -1;
    /**
     * Mode and reserve flag of the last control write attempt, read by the friction readback
     * helpers to decide whether the previous write was ordinary friction.
     */
    private int lastControlAttemptMode = -1;
    private boolean lastControlAttemptReserve;
    /** Control parameters last read back from the device and last written to it. */
    private int[] reportedParameters, writtenParameters;
    public long controlWrittenAt = -1, controlQueryAt = -1;
    /**
     * protectionReturnAt is when the position came back inside the training area during recovery;
     * nextControlQuery is the earliest time queryControl may queue another readback.
     */
    private long protectionReturnAt = -1, nextControlQuery = -1;
    public String passiveState = "idle";
    public final ControlExecution execution = new ControlExecution();
    /**
     * controlRecoveryAttempts limits restartUnmoved to one restart per command, and it is reset
     * whenever acceptControl sees a changed command.
     */
    public int predictionUnloadCount, controlRecoveryAttempts, controlQueryAttempts;
    private DeviceControl.Request predictionUnloadRequest;
    public boolean predictionExpiryUnloads = false;
    private boolean appliedReserve, inFlightReserve;
    public String controlRecoveryReason = "";
    public long controlRecoveryAt = -1;
    /**
     * modeStartNotBefore is set modeSwitchMs after a completed pause, and next holds back free and
     * control writes until it passes.
     */
    public long predictionUnloadAt = -1, modeStartNotBefore = -1;
    public final PassiveMotion passive;
    private final ReserveFriction reserve;
    private DeviceControl.Request reserveRequest, gameRequest;
    public int modeSwitchMs = 100;
    private long effortAt = -1;
    public long controlMotionAt = -1;
    /**
     * effortX/effortY anchor the no-response check in assistResponse; commandStart and
     * commandTravel measure how far the handle moved since the last control write, which
     * restartUnmoved requires to stay under 2.
     */
    private double effortX, effortY, commandStartX, commandStartY, commandTravel;
    /** Most recent measured speed from a stable position source. */
    private double measuredSpeed = Double.POSITIVE_INFINITY;
    public String protectionPhase = "";
    private ConfirmedZero protectionZero;
    /**
     * Latest value per protection channel; the snapshot keeps only channels that were positive
     * while protection was being remembered, and only pause-free paths such as allowResume or a
     * new alarm clear it.
     */
    private final Map<String, Integer> protectionValues = new TreeMap<>();
    private final Map<String, Integer> protectionSnapshot = new TreeMap<>();
    private long safetyAt = -1, forceAlarmAt = -1, forceClearAt = -1, lastProtectionRecheckAt = -1, combinedAt = -1;
    /**
     * Fault flag per protection address; fault() is true while any of them is true.
     */
    private final Map<Integer, Boolean> faults = new HashMap<>();
    private A2Protocol.Stream stream = new A2Protocol.Stream(true);
    private final ArrayDeque<Tx> queue = new ArrayDeque<>();
    private Tx inFlight;
    private DeviceControl.Request inFlightControl;
    /**
     * Revision stamped on the in-flight write; written applies a control result only if no pause,
     * new command or restart bumped controlRevision meanwhile.
     */
    private long inFlightRevision, controlRevision;
    /**
     * seq starts at -1 so a first lease with sequence 0 is accepted; attach resets completedAt so
     * the first write can go out at once.
     */
    private long completedAt = -1_000, zeroAck = -1, leaseAt = -1, lastHeartbeat, lastNow, lastTickAt = -1, seq = -1;
    private int minX, maxX, minY, maxY;
    private long sumX, sumY;
    private double originX, originY;
    /**
     * Timestamps of the first and last accepted force sample in a collection; collecting checks
     * both against the 2500 ms window.
     */
    private long firstForce = -1, lastForce = -1;
    /**
     * Highest game frame accepted by lease; lastTickAt records when it last increased.
     */
    private double gameTick = -1;
    public int controlMode, controlLevel;
    private DeviceControl.Limits limits = DeviceControl.defaults();
    /**
     * desired is the command the game currently wants; applied is the command whose write
     * completed and was accepted, so they differ while a write is pending.
     */
    private DeviceControl.Request applied, desired;
    /**
     * Epoch of the last accepted lease; lease rejects any candidate with a lower epoch, and -1
     * lets any epoch through.
     */
    private long controlEpoch = -1;

    /** Prefer a selected address; only a single unambiguous peripheral may auto-pair. */
    public static String autoAddress(Set<String> devices, String selected) {
        // With a selection, only that exact address is returned and only if present; with none, a
        // set of two peripherals yields null rather than a guess.
        if (!selected.isEmpty()) return devices.contains(selected) ? selected : null;
        return devices.size() == 1 ? devices.iterator().next() : null;
    }

    public DeviceSession() { this(false); }
    public DeviceSession(boolean fence) { this(fence, false); }
    /**
     * inputs and reserve exist only with fence, and the rest of the class checks them for null
     * before use.
     */
    private DeviceSession(boolean fence, boolean recoveryLink) {
        this.fence = fence; this.recoveryLink = recoveryLink; passive = new PassiveMotion(fence);
        inputs = fence ? new DeviceInputMonitor() : null; reserve = fence ? new ReserveFriction() : null;
    }
    /**
     * Fault flags and protection values always carry over; protection recovery state carries over
     * only while recovery is pending, so a clean reconnect starts recovery afresh. The returned
     * session is unattached and starts in checking-protection once attach is called.
     */
    DeviceSession reconnect() {
        DeviceSession next = new DeviceSession(fence, true);
        next.faults.putAll(faults);
        next.protectionValues.putAll(protectionValues);
        if (boundaryRecovery() || protectionZero != null) {
            next.protectionZero = protectionZero;
            next.protectionAt = protectionAt;
            next.protectionPhase = protectionPhase;
            next.protectionSnapshot.putAll(protectionSnapshot);
            next.forceAlarmAt = forceAlarmAt;
            next.forceClearAt = forceClearAt;
            next.protectionReturnAt = protectionReturnAt;
            next.lastProtectionRecheckAt = lastProtectionRecheckAt;
        }
        return next;
    }
    public boolean selfChecking() { return self.active; }
    public boolean selfCheckComplete() { return self.complete; }
    public int selfCheckPoint() { return self.index + 1; }
    /**
     * Returns a copy so callers cannot alter the arrays the readback comparisons use.
     */
    public int[] reportedParameters() { return reportedParameters == null ? null : reportedParameters.clone(); }
    public int[] writtenParameters() { return writtenParameters == null ? null : writtenParameters.clone(); }
    /**
     * Errors that ready() tolerates when no pause is queued or in flight and that allowResume
     * clears; every other error blocks ready until recalibration or reinitialization.
     */
    private boolean recoverableControlError() {
        return Arrays.asList("GAME_STALE", "CONTROL_REJECTED", "CONTROL_START_UNCONFIRMED",
                "CONTROL_PARAMETERS_MISMATCH", "CONTROL_MODE_LOST", "ASSIST_NO_RESPONSE",
                "FREE_NO_RESPONSE", "PASSIVE_START_UNCONFIRMED", "PASSIVE_NO_PROGRESS",
                "PASSIVE_TIMEOUT", "PASSIVE_MODE_LOST", "PASSIVE_PARAMETERS_MISMATCH").contains(error);
    }

    /**
     * Matches any kind containing "pause", including switch, calibration, close and self-check
     * pauses, whether queued or in flight.
     */
    private boolean pausePending() {
        return inFlight != null && inFlight.kind().contains("pause") ||
                queue.stream().anyMatch(tx -> tx.kind().contains("pause"));
    }
    public Map<String, Integer> protectionValues() { return new TreeMap<>(protectionValues); }
    public Map<String, Integer> protectionSnapshot() { return new TreeMap<>(protectionSnapshot); }
    public int discardedPartials() { return stream.discardedPartials; }
    /** Kind of the write awaiting completion, or empty. */
    public String pendingKind() { return inFlight == null ? "" : inFlight.kind(); }
    /** True when the applied arrival or trial unload command was written at the given time. */
    public boolean arrivalZeroWrittenAt(long writtenAt) {
        // Compares against controlWrittenAt exactly, so callers must pass the time returned by the
        // completed write, not an approximation.
        return playing && applied != null && (applied.arrivalUnload() || directTrialUnload)
                && controlWrittenAt == writtenAt;
    }
    public long controlEpoch() { return controlEpoch; }
    public long leaseSequence() { return seq; }
    public double controlFrame() { return gameTick; }
    public long leaseReceivedAt() { return leaseAt; }
    public long frameAdvancedAt() { return lastTickAt; }
    public String reserveState() { return reserve == null ? "INSIDE" : reserve.state().name(); }
    public boolean reserveOverride() { return reserveRequest != null || appliedReserve || inFlightReserve; }
    /**
     * Pauses first and drops applied and desired, so the next lease revalidates against the new
     * limits; resetting the epoch lets any following epoch be accepted.
     */
    public void configure(DeviceControl.Limits value) { pause(); limits = value; applied = desired = null; controlEpoch = -1; }
    /** Sets the delay after a pause before a new mode may start (100..1000 ms), then the limits. */
    public void configure(DeviceControl.Limits value, int durationMs) {
        // The range check runs before anything changes, so 50 throws and leaves modeSwitchMs and
        // the limits as they were.
        if (durationMs < 100 || durationMs > 1000) throw new IllegalArgumentException();
        modeSwitchMs = durationMs; configure(value);
    }
    /**
     * Builds fixed header bytes, the total length, 'A', the address low byte then high byte, the
     * value count, one byte per value (only the low 8 bits kept), and a trailer; write(0, 0x02)
     * gives 9 bytes with out[2] = 9. Callers pass 16-bit values as two bytes, low first, as the
     * zero write does.
     */
    public static byte[] write(int address, int... values) {
        byte[] out = new byte[values.length + 8];
        out[0] = (byte) 0xa5; out[1] = (byte) 0x5a; out[2] = (byte) out.length; out[3] = 'A';
        out[4] = (byte) address; out[5] = (byte) (address >> 8); out[6] = (byte) values.length;
        for (int i = 0; i < values.length; i++) out[7 + i] = (byte) values[i];
        out[out.length - 1] = (byte) 0xff;
        return out;
    }

    /**
     * A session attaches once; later calls only update lastNow, so a link that dropped needs
     * reconnect to get a new session. The MTU check runs after the queue is filled so it can clear
     * the init write, and a fault seen before attach fails immediately.
     */
    public void attach(long now, int mtu) {
        lastNow = now;
        if (attached) return;
        attached = true; connected = true; operatorArmed = positionValid = playing = calibrated = initialized = false;
        stream = new A2Protocol.Stream(true); queue.clear(); inFlight = null; controlWrittenAt = -1; motionStartAt = -1;
        zeroConfirmedAt = zeroWriteAt = -1; writtenParameters = reportedParameters = null; reportedMode = -1;
        reportedParametersAt = reportedModeAt = reportedControlBlockAt = -1; lastControlAttemptMode = -1;
        lastControlAttemptReserve = false;
        seq = lastTickAt = leaseAt = zeroAck = referenceAt = forceAt = positionAt = -1;
        gameTick = -1; error = ""; samples = 0; completedAt = now - WRITE_SPACING_MS; lastHeartbeat = now;
        if (recoveryLink) { phase = "checking-protection"; phaseAt = now; }
        else { phase = "initializing"; phaseAt = now; queue.add(new Tx("init", write(0, 0x02))); }
        limits = DeviceControl.defaults(); applied = desired = null; controlEpoch = -1;
        controlRevision++; controlMode = -1; controlLevel = 0;
        if (mtu < MIN_MTU) { queue.clear(); connected = false; phase = "failed"; error = "MTU_TOO_SMALL"; return; }
        if (preparationFault) fail("DEVICE_PROTECTION");
    }

    /**
     * An alarm counts only if the channel was positive when protection was remembered.
     */
    private boolean boundaryAlarm(String key) { return protectionSnapshot.getOrDefault(key, 0) > 0; }
    /**
     * True only when fence or force alarmed and no other channel did; {fence: 1, estop: 0}
     * qualifies, {fence: 1, estop: 1} does not, so motor, estop, warning or slip alarms never
     * enter this recovery.
     */
    private boolean boundaryRecovery() {
        return (boundaryAlarm("fence") || boundaryAlarm("force")) && protectionSnapshot.entrySet().stream()
                .noneMatch(entry -> !entry.getKey().equals("fence") && !entry.getKey().equals("force") &&
                        entry.getValue() > 0);
    }
    private boolean recoveryPending() { return boundaryRecovery() || protectionZero != null; }
    private boolean inTrainingArea() { return DeviceWorkspace.training(x, y); }
    /**
     * Requires both axes within 40 raw units of the confirmed zero; a 40 difference already fails.
     */
    private boolean nearConfirmedZero(int forceX, int forceY) {
        return Math.abs(forceX - protectionZero.x()) < 40 && Math.abs(forceY - protectionZero.y()) < 40;
    }
    boolean safetyFresh(long now) { return fresh(safetyAt, now); }
    /**
     * True for 10 s after the position returned to the training area; false when no return is
     * recorded.
     */
    boolean protectionWindow(long now) { return protectionReturnAt >= 0 && now - protectionReturnAt < PROTECTION_RECOVERY_MS; }
    /**
     * Allows a manual retry only after the automatic window has expired and the position is again
     * fresh and inside the training area.
     */
    boolean canRetryProtection(long now) {
        return connected && !closing && phase.equals("failed") && recoveryPending() &&
                protectionReturnAt >= 0 && !protectionWindow(now) && freshPosition(now) && inTrainingArea() &&
                recoverableProtectionFailure();
    }
    boolean restartProtectionChecks(long now) {
        if (!canRetryProtection(now)) return false;
        // Backdating the last recheck by one interval lets requestProtectionRecheck grant a
        // recheck at once.
        protectionReturnAt = now; lastProtectionRecheckAt = now - PROTECTION_RECHECK_MS; return true;
    }
    String protectionRecovery(long now) {
        // Checks in order of what recovery is waiting for: pending recovery, fresh position,
        // return to the training area, then the timed window.
        if (!recoveryPending()) return "none"; if (!freshPosition(now)) return "waiting-position";
        if (!inTrainingArea()) return "returning";
        if (protectionWindow(now)) return "checking";
        return "waiting-device";
    }
    /**
     * A recheck is granted for an active fence alarm, or a zero or parameter mismatch without
     * faults, only inside the window, at least PROTECTION_RECHECK_MS apart, with fresh input, the
     * handle near any confirmed zero, and no pause pending.
     */
    boolean requestProtectionRecheck(long now) {
        boolean active = error.equals("DEVICE_PROTECTION") && protectionValues.getOrDefault("fence", 0) > 0;
        boolean restart = (error.equals("ZERO_UNCONFIRMED") || error.equals("CONTROL_PARAMETERS_MISMATCH")) && !fault();
        if (!recoveryPending() || !forceCleared() || (!active && !restart) ||
                !protectionWindow(now) || now - lastProtectionRecheckAt < PROTECTION_RECHECK_MS ||
                !freshInput(now) || !inTrainingArea() || (protectionZero != null && !nearConfirmedZero(rawX, rawY)) || pausePending()) return false;
        lastProtectionRecheckAt = now; return true;
    }
    private boolean forceCleared() { return !boundaryAlarm("force") || (forceClearAt > forceAlarmAt && forceAt >= forceClearAt); }
    private boolean recoverableProtectionFailure() {
        return !Arrays.asList("TELEMETRY_TRUNCATED", "WRITE_UNKNOWN", "WRITE_FAILED", "CANCELLED", "SELF_CANCELLED")
                .contains(error);
    }
    /**
     * Without fence or fresh position nothing happens. Leaving the training area drops
     * protectionReturnAt so the window restarts on the next return; the first return starts it and
     * counts as a recheck.
     */
    private void recoverProtection(long now) {
        if (!fence || !freshPosition(now)) return;
        boolean pending = boundaryRecovery();
        if (recoveryPending()) {
            if (!inTrainingArea()) { protectionReturnAt = -1; return; }
            if (protectionReturnAt < 0) { protectionReturnAt = now; lastProtectionRecheckAt = now; }
        }
        // Every later step needs fresh safety and input, a position in range, no faults and no
        // pending pause; before initialization, the raw force must also be within 40 of the
        // reported reference, or of the confirmed zero when one is held.
        if (!safetyFresh(now) || !freshInput(now) || !withinRange() || fault() || pausePending() || (!initialized && recoveryPending() && (!fresh(referenceAt, now) || (protectionZero == null ?
                Math.abs(rawX - refX) >= 40 || Math.abs(rawY - refY) >= 40 :
                !nearConfirmedZero(rawX, rawY)))))
            return;
        // The fence counts as cleared only when a safety packet arrived after the alarm time;
        // force additionally needs forceCleared.
        boolean fenceCleared = pending && safetyAt > protectionAt;
        boolean forceCleared = fenceCleared && forceCleared();
        // Reinitializes only when no write is in flight, write spacing has passed, and safety was
        // seen since the phase began: a reconnect with nothing to recover, or a cleared boundary
        // alarm.
        if (!initialized && safetyAt >= phaseAt && inFlight == null && now - completedAt >= WRITE_SPACING_MS &&
                ((phase.equals("checking-protection") && !pending) || forceCleared)) {
            error = ""; phase = "initializing"; phaseAt = now;
            queue.add(new Tx("init", write(0, 0x02)));
        } else if (pending && forceCleared) {
            if (initialized && protectionZero == null && zeroConfirmedAt < 0 && inFlight == null &&
                    (protectionWindow(now) || error.equals("DEVICE_PROTECTION"))) {
                // No confirmed zero to restore, so capture a fresh one.
                beginCalibration(now);
            } else if (initialized && protectionZero != null && fresh(referenceAt, now) && referenceAt > protectionAt) {
                // If the device still reports exactly the old zero and no force alarm was
                // involved, the session returns to ready without recalibrating.
                if (!boundaryAlarm("force") && zeroConfirmedAt >= 0 &&
                        refX == protectionZero.x() && refY == protectionZero.y()) {
                    // The device still holds the zero confirmed before the alarm.
                    zeroX = protectionZero.x(); zeroY = protectionZero.y(); zeroConfirmedAt = protectionZero.at();
                    error = ""; phase = "ready"; calibrated = true;
                } else if ((protectionWindow(now) || error.equals("DEVICE_PROTECTION")) &&
                        nearConfirmedZero(rawX, rawY)) {
                    beginCalibration(now);
                }
            }
        }
    }

    /**
     * Reserve requests are checked against RESERVE_LIMITS, everything else against the configured
     * limits.
     */
    private boolean validDesired(long now) {
        return DeviceControl.valid(desired, reserveRequest != null && desired == reserveRequest ? RESERVE_LIMITS : limits,
                now, fence);
    }

    /**
     * No pause is queued because the link is gone; attached stays true, so this session cannot be
     * attached again.
     */
    public void disconnected() {
        resetReserve(); inFlightReserve = false; execution.retire(); operatorArmed = playing = calibrated = initialized = connected = false;
        phase = "disconnected"; queue.clear(); inFlight = null; lastTickAt = leaseAt = -1;
        passive.disconnected(); passiveState = passive.state;
    }
    public boolean freshPosition(long now) { return positionValid && fresh(positionAt, now); }
    public boolean freshInput(long now) { return freshPosition(now) && fresh(forceAt, now); }
    /**
     * A status is due only while armed and ready with no error, when the older of the position and
     * force times is newer than the last contact and either the first status is STATUS_INTERVAL_MS
     * old or that input is at least that far past the contact.
     */
    public boolean inputStatusDue(long now, long firstAt, long lastContact) {
        long inputAt = Math.min(positionAt, forceAt);
        return fence && predictionExpiryUnloads && operatorArmed && !closing && error.isEmpty() && phase.equals("ready") &&
                inputAt > lastContact && freshInput(now) &&
                (now - firstAt >= STATUS_INTERVAL_MS || inputAt - lastContact >= STATUS_INTERVAL_MS);
    }
    long calibrationSampleAt() { return lastForce; }
    long inputFaultRevision() { return inputs == null ? 0 : inputs.revision(); }
    List<DeviceInputMonitor.Fault> inputFaults() { return inputs == null ? Collections.emptyList() : inputs.faults(); }
    void inputLinkLost(long now) { if (inputs != null) inputs.linkLost(this, now); }
    /** Fails with the detected input fault and returns true; returns false while the inputs are usable. */
    private boolean stopForInputFault(long now, boolean armed, String stale) {
        String reason = inputs != null ? inputs.check(this, now, armed) :
                !freshInput(now) ? stale : armed && !fresh(referenceAt, now) ? "REFERENCE_STALE" :
                armed && referenceAt > zeroAck && (refX != zeroX || refY != zeroY) ? "ZERO_CHANGED" : "";
        if (reason.isEmpty()) return false;
        fail(reason);
        return true;
    }
    /**
     * With the monitor, the gap is also tracked on the raw force channel before failing.
     */
    private void failForceGap(long now) {
        if (inputs == null) {
            fail("CALIBRATION_GAP");
            return;
        }
        inputs.track(this, DeviceInputMonitor.Channel.RAW_FORCE, "RAW_FORCE_GAP", now);
        fail("RAW_FORCE_GAP");
    }
    /** Takes over the position selected by the input monitor. */
    private void refreshPosition(long now) {
        if (inputs == null) return;
        DeviceInputMonitor.Position position = inputs.select(now); boolean sameSource;
        if (position == null) { positionValid = false; measuredSpeed = Double.POSITIVE_INFINITY; return; }
        sameSource = positionSource == position.source();
        if (sameSource && positionAt == position.at()) { positionValid = true; return; }
        double deltaX = position.x() - x, deltaY = position.y() - y; long elapsed = position.at() - positionAt;
        measuredSpeed = sameSource && positionValid && elapsed > 0 && elapsed <= 500 ?
                Math.hypot(deltaX, deltaY) * 1000 / elapsed : Double.POSITIVE_INFINITY;
        // Adding the jump to every stored reference keeps travel, effort and progress measures
        // from seeing a source switch as motion.
        if (!sameSource && positionAt >= 0) {
            // Shift motion references by the jump between position sources.
            passive.positionSourceChanged(x, y, position.x(), position.y());
            commandStartX += deltaX; commandStartY += deltaY; motionX = position.x(); motionY = position.y();
            effortX += deltaX; effortY += deltaY; reserve.resetPosition();
        }
        x = position.x(); y = position.y(); positionAt = position.at(); positionSource = position.source();
        positionValid = true;
    }
    /**
     * Without fence the workspace is the box x 200..700, y 400..600, limits included.
     */
    public boolean withinRange() {
        if (fence) return DeviceWorkspace.physical(x, y);
        return x >= 200 && x <= 700 && y >= 400 && y <= 600;
    }
    public boolean fault() { return faults.containsValue(true); }
    /**
     * Besides freshness, the device's reference must equal the written zero exactly, and during
     * protection recovery the handle must be inside the training area.
     */
    public boolean ready(long now) {
        return !closing && connected && calibrated && (error.isEmpty() ||
                (recoverableControlError() && !pausePending())) &&
                freshInput(now) && fresh(referenceAt, now) && refX == zeroX && refY == zeroY && (fence || withinRange()) &&
                (!recoveryPending() || inTrainingArea()) &&
                !fault();
    }

    /**
     * Cancels an active self-check, clears control state and drops queued control and self-check
     * writes, leaving init, zero and heartbeat writes. A single pause goes to the head of the
     * queue, and only if none is already queued.
     */
    public void pause() {
        if (self.active) { self.active = false; phase = "failed"; error = error.isEmpty() ? "SELF_CANCELLED" : error; }
        resetReserve(); execution.retire(); fullZeroReadbackRequired = directTrialUnload = directZeroUnload = operatorArmed = playing = false;
        controlMode = -1; controlLevel = 0;
        writtenParameters = null; controlWrittenAt = -1; applied = desired = null;
        passive.retire(lastNow); passiveState = passive.state; controlRevision++; lastTickAt = leaseAt = -1; gameTick = -1;
        queue.removeIf(tx -> tx.kind().equals("free") || tx.kind().equals("control")
                || tx.kind().equals("switch-pause") || tx.kind().equals("control-query") || tx.kind().startsWith("self-"));
        if (connected && !closing && queue.stream().noneMatch(tx -> tx.kind().equals("pause")))
            queue.addFirst(new Tx("pause", A2Protocol.pause()));
    }

    /**
     * Records the reason on the matching input channel first. The error is set even while closing,
     * but the phase, queue and pause are left to the close sequence.
     */
    public void fail(String reason) {
        if (inputs != null) switch (reason) {
            case "SELF_POSITION" -> inputs.track(this, DeviceInputMonitor.Channel.POSITION, reason, lastNow);
            case "SELF_FORCE", "SELF_NO_FORCE", "SELF_INVALID_FORCE",
                 "CALIBRATION_UNSTABLE" -> inputs.track(this, DeviceInputMonitor.Channel.RAW_FORCE, reason, lastNow);
            case "ZERO_UNCONFIRMED" ->
                    inputs.track(this, DeviceInputMonitor.Channel.ZERO_REFERENCE, reason, lastNow);
            default -> { }
        }
        if (self.active) self.complete = false; self.active = false; error = reason; if (closing) return;
        // Clearing the queue before pause() leaves only the new pause queued.
        phase = "failed"; calibrated = false; queue.clear(); pause();
    }
    public void cancel() { fail("CANCELLED"); }

    /** Stops motion when the game pauses and cancels a calibration in progress. */
    public void pauseFromGame() {
        if (closing) return;
        if (self.active) { stopSelfCheck(); return; }
        pause();
        if (Arrays.asList("initializing", "pausing", "release", "collecting", "writing-zero",
                "verifying-zero").contains(phase))
            cancel();
    }

    public void beginClose() {
        if (closing) return;
        // pause() queues an ordinary pause, then the queue is cleared and replaced by close-pause,
        // whose completion sets pauseConfirmedAt.
        closing = true; pause(); calibrated = false; phase = "closing"; queue.clear();
        if (connected) queue.add(new Tx("close-pause", A2Protocol.pause()));
        pauseConfirmedAt = pauseAttemptAt = -1;
    }

    public void recalibrate(long now) {
        // During protection recovery calibration is started only by recoverProtection, which first
        // checks the handle position.
        if (recoveryPending()) return;
        beginCalibration(now);
    }

    /**
     * Runs only from ready or failed with the link initialized, no fault, and no write in flight,
     * so a pending write result cannot land in the new phase.
     */
    private void beginCalibration(long now) {
        lastNow = now;
        if (closing || !connected || !initialized || fault() || error.equals("TELEMETRY_TRUNCATED") || inFlight != null ||
                !Arrays.asList("ready", "failed").contains(phase)) return;
        if (inputs != null) inputs.resetMonitoring(); resetReserve();
        passive.retire(now); passiveState = passive.state;
        applied = desired = null; controlRevision++; controlMode = -1; controlLevel = 0; error = "";
        calibrated = operatorArmed = playing = false; zeroConfirmedAt = zeroWriteAt = lastTickAt = leaseAt = -1; gameTick = -1;
        // The queue is cleared before the pause is added, so the calibration pause is the only
        // write pending; its completion moves the phase to release.
        phase = "pausing"; phaseAt = now; queue.clear();
        queue.add(new Tx("calibration-pause", A2Protocol.pause()));
    }

    /**
     * Builds a free request at the current epoch, or 0 before any lease, and passes it through the
     * full lease path.
     */
    public void lease(long sequence, double frame, boolean engaged, long now) {
        lease(sequence, frame, engaged, DeviceControl.free(Math.max(0, controlEpoch), now), now);
    }

    public boolean startSelfCheck(long now) {
        // Needs fence because the self-check depends on the input monitor, which exists only then.
        if (!fence || closing || !connected || !initialized || fault() || self.active ||
                error.equals("TELEMETRY_TRUNCATED") ||
                !Arrays.asList("ready", "failed").contains(phase)) return false;
        // pause() cancels control, then the queue is cleared so the self-start pause added below
        // is the only write.
        lastNow = now; pause(); queue.clear(); calibrated = false; error = "";
        self.begin(); selfUiAt = now; inputs.resetMonitoring();
        zeroConfirmedAt = zeroWriteAt = -1;
        selfCoefficientX = selfCoefficientY = Double.NaN;
        phase = "self-stopping"; phaseAt = now; queue.add(new Tx("self-start-pause", A2Protocol.pause()));
        return true;
    }
    public void keepSelfCheck(long now) { if (self.active) selfUiAt = now; }
    public void stopSelfCheck() { if (self.active) fail("SELF_CANCELLED"); }

    /**
     * Sequences must strictly increase: after 5, a second 5 or a 4 is ignored. A disengaged lease
     * pauses; when the session is not armed or not ready, the lease is dropped without pausing.
     */
    public void lease(long sequence, double frame, boolean engaged, DeviceControl.Request candidate, long now) {
        lastNow = now;
        if (sequence <= seq || !Double.isFinite(frame) || frame < 0) return;
        seq = sequence;
        if (!engaged) { if (playing || desired != null || operatorArmed) pause(); return; }
        if (!operatorArmed || !ready(now) || !error.isEmpty()) return;
        // An expired prediction is swapped for an unload before validation, so it is not rejected
        // as stale.
        if (predictionExpired(candidate, now) && candidate.epoch() >= controlEpoch)
            candidate = unloaded(candidate, now);
        // Any rejection pauses and sets CONTROL_REJECTED, which ready() tolerates once the pause
        // has gone out.
        if (candidate == null || candidate.epoch() < controlEpoch || !DeviceControl.valid(candidate, limits, now, fence)) {
            pause(); error = "CONTROL_REJECTED"; return;
        }
        controlEpoch = candidate.epoch(); leaseAt = now;
        if (frame > gameTick) { gameTick = frame; lastTickAt = now; }
        if (reserve == null) { acceptControl(candidate, now); return; }
        // With a reserve, the game request passes through reserve friction first.
        gameRequest = candidate; updateReserveControl(now);
    }

    /**
     * Only applies when the feature is on and the request was valid at its own source time but
     * that time is more than 1500 ms old.
     */
    private boolean predictionExpired(DeviceControl.Request candidate, long now) {
        return predictionExpiryUnloads && candidate != null && candidate.sourceAt() >= 0 &&
                now - candidate.sourceAt() > 1500 &&
                DeviceControl.valid(candidate, limits, candidate.sourceAt(), fence);
    }

    private DeviceControl.Request unloaded(DeviceControl.Request candidate, long now) {
        predictionUnloadAt = now; predictionUnloadCount++;
        // The request is remembered so acceptControl can mark desired as a prediction unload by
        // identity.
        return predictionUnloadRequest = DeviceControl.free(candidate.epoch(), now);
    }

    private void resetReserve() {
        if (reserve != null) reserve.reset(); reserveRequest = gameRequest = null; appliedReserve = false;
    }
    private void updateReserveControl(long now) {
        // The reserve sees force relative to the device's reference, not raw force.
        reserve.update(x, y, positionAt, rawX - refX, rawY - refY, forceAt);
        // Inside the reserve the game request passes through; braking substitutes a fixed
        // high-friction request and returning a free request, both keeping the game epoch and
        // source time.
        reserveRequest = switch (reserve.state()) {
            case INSIDE -> null;
            case BRAKING -> new DeviceControl.Request(gameRequest.epoch(), 0, ReserveFriction.HIGH, 450, 500, gameRequest.sourceAt());
            case RETURNING -> DeviceControl.free(gameRequest.epoch(), gameRequest.sourceAt());
        };
        DeviceControl.Request candidate = reserveRequest == null ? gameRequest : reserveRequest;
        acceptControl(candidate, now);
    }

    /**
     * Decides whether a request replaces desired, whether a switch pause is needed and whether a
     * write is queued. A changed command resets restart and execution state and bumps
     * controlRevision, so an older write in flight is not applied.
     */
    private void acceptControl(DeviceControl.Request request, long now) {
        // A mode 0 request also counts as reserve while a reserve command is applied or in flight,
        // which lets the reserve be released directly.
        boolean reserveRequested = reserveRequest != null || ((appliedReserve || inFlightReserve) &&
                request.mode() == 0);
        boolean normalZeroRequired = fullZeroReadbackRequired && desired != null && !reserveRequested &&
                execution.confirmedAt < 0;
        // While a full zero readback is pending, only a zero-level free command is accepted.
        if (normalZeroRequired && (request.mode() != 0 || request.level() != 0)) return;
        // A trial unload being replaced before its zero readback arrives counts as a change even
        // if the command matches.
        boolean previousTrialUnload = normalZeroRequired && directTrialUnload && !request.trialUnload() &&
                !request.arrivalUnload();
        boolean changed = previousTrialUnload || !request.sameCommand(desired);
        desiredPredictionUnload = request == predictionUnloadRequest ||
                (!changed && desiredPredictionUnload);
        if (changed) {
            directTrialUnload = canUnloadFrictionAfterTrial(request);
            directZeroUnload = directTrialUnload || canUnloadFrictionAtArrival(request);
            // Dropping from normal friction to zero-level free also requires a full zero readback.
            boolean normalTorqueGate = !reserveRequested && request.mode() == 0 &&
                    request.level() == 0 && fence && predictionExpiryUnloads &&
                    (normalFrictionControl() ||
                            (inFlightControl != null && inFlightControl.mode() == 0 &&
                                    inFlightControl.level() > 0));
            fullZeroReadbackRequired = directZeroUnload || normalZeroRequired || normalTorqueGate;
            controlRecoveryAttempts = 0; controlRecoveryReason = ""; controlRecoveryAt = -1; execution.retire();
            passive.retire(now); passiveState = passive.state; controlRevision++;
            // Drop queued control writes superseded by the new command.
            queue.removeIf(tx -> tx.kind().equals("free") || tx.kind().equals("control")
                    || tx.kind().equals("switch-pause") || tx.kind().equals("control-query"));
            // Staying in free mode without a write in flight needs no switch pause.
            boolean freeTransition = !previousTrialUnload &&
                    predictionExpiryUnloads && playing && applied != null &&
                    applied.mode() == 0 && request.mode() == 0 &&
                    (applied.level() == 0 || request.level() > 0) &&
                    inFlightControl == null;
            if (!reserveRequested && !directZeroUnload && !freeTransition &&
                    (playing || inFlightControl != null || passive.exiting()))
                queue.addFirst(new Tx("switch-pause", A2Protocol.pause()));
        }
        // Reserve and direct unload commands are resent when a different command is in flight.
        boolean zeroRefresh = (reserveRequested || directZeroUnload) && inFlightControl != null &&
                !request.sameCommand(inFlightControl);
        desired = request;
        // At most one free or control write is queued at a time, and a command already applied is
        // not rewritten unless a refresh is needed or the in-flight copy is outdated.
        if ((!request.sameCommand(applied) || zeroRefresh) && queue.stream().noneMatch(tx -> tx.kind().equals("control") || tx.kind().equals("free")) &&
                (inFlightControl == null || !request.sameCommand(inFlightControl) || inFlightRevision != controlRevision))
            queue.add(new Tx(request.mode() == 0 ? "free" : "control", DeviceControl.encode(request, limits)));
    }

    /**
     * Direct unloading at arrival needs an applied or in-flight friction command in reported mode
     * 0, no reserve or passive exit, and the position inside the request's arrival area.
     */
    private boolean canUnloadFrictionAtArrival(DeviceControl.Request request) {
        return fence && predictionExpiryUnloads && request.arrivalUnload() && playing &&
                applied != null && applied.mode() == 0 &&
                reportedMode == 0 && !appliedReserve && !inFlightReserve &&
                reserveRequest == null && !passive.exiting() &&
                (inFlightControl == null || inFlightControl.mode() == 0) &&
                (applied.level() > 0 || (inFlightControl != null && inFlightControl.level() > 0)) &&
                DeviceControl.arrivalInside(request, x, y, 0.007649999999999999, true);
    }

    /**
     * A trial unload may skip the switch pause only when it targets the same epoch and point as
     * the applied friction command and that command's readback matches.
     */
    private boolean canUnloadFrictionAfterTrial(DeviceControl.Request request) {
        return request.trialUnload() && normalFrictionControl() && playing &&
                applied.epoch() == request.epoch() && applied.x() == request.x() &&
                applied.y() == request.y() && !inFlightReserve && !passive.exiting() &&
                inFlightControl == null && hasCurrentFrictionReadback();
    }

    private boolean normalFrictionControl() {
        return fence && predictionExpiryUnloads && applied != null &&
                applied.mode() == 0 && applied.level() > 0 && !appliedReserve &&
                reserveRequest == null;
    }

    /**
     * The readback must come from one block read taken at or after the last write, with mode 0 and
     * parameters equal to those written.
     */
    private boolean hasCurrentFrictionReadback() {
        return reportedMode == 0 && controlWrittenAt >= 0 &&
                reportedControlBlockAt >= controlWrittenAt &&
                reportedControlBlockAt == reportedModeAt &&
                reportedControlBlockAt == reportedParametersAt && writtenParameters != null &&
                Arrays.equals(writtenParameters, reportedParameters);
    }

    /**
     * Strictly after writtenAt, so a readback taken in the same instant as the write does not
     * count.
     */
    public boolean frictionReadbackSince(long writtenAt) {
        return normalFrictionControl() && playing && error.isEmpty() &&
                applied.sameCommand(desired) && reportedControlBlockAt > writtenAt &&
                hasCurrentFrictionReadback();
    }

    /**
     * Both the lease and a frame advance must be at most 500 ms old.
     */
    private boolean liveLease(long now) { return fresh(leaseAt, now) && fresh(lastTickAt, now); }

    /**
     * Before attach, packets are only scanned for protection values, and a fault found then is
     * kept until attach fails the session. After disconnect nothing is parsed.
     */
    public void receive(byte[] packet, long now) {
        lastNow = now; double oldX = x, oldY = y; long oldPositionAt = positionAt;
        if (!attached) {
            List<A2Protocol.Frame> discarded = new A2Protocol.Stream(true).feed(packet);
            // Counts packets with bytes left over after framing, without failing.
            if (discarded.stream().mapToInt(frame -> frame.raw().length).sum() != packet.length)
                preparationDiscarded++;
            for (A2Protocol.Frame frame : discarded)
                for (A2Protocol.Value value : frame.values()) observeProtection(value);
            if (fault() && !preparationFault) {
                preparationFault = true; protectionAt = now; protectionPhase = "preparing";
                rememberProtection(); error = "DEVICE_PROTECTION"; phase = "failed";
            }
            if (preparationFault) {
                rememberProtection(); return;
            }
        }
        else if (connected) {
        int before = stream.discardedPartials;
        List<A2Protocol.Frame> frames = stream.feed(packet);
        // Any newly discarded partial frame fails the session with TELEMETRY_TRUNCATED, which also
        // blocks calibration and self-checks.
        if (before != stream.discardedPartials) fail("TELEMETRY_TRUNCATED");
        for (A2Protocol.Frame frame : frames) {
            for (A2Protocol.Value value : frame.values()) {
                byte[] data = value.data();
                switch (value.address()) {
                    // Two 32-bit values in tenths, so 4500 becomes 450.0; bit 3 of byte 10 marks
                    // the position valid.
                    case 0xbc -> {
                        double combinedX = A2Protocol.u32(data, 0) / 10.0;
                        double combinedY = A2Protocol.u32(data, 4) / 10.0;
                        boolean combinedValid = (data[10] & 8) != 0;
                        if (inputs != null)
                            inputs.combined = new DeviceInputMonitor.Position(
                                    188, combinedX, combinedY, now, combinedValid);
                        else {
                            combinedAt = now; x = combinedX; y = combinedY; positionAt = now;
                            positionValid = combinedValid; positionSource = 188;
                        }
                    }
                    case 0x23 -> {
                        double motorX = A2Protocol.u16(data, 0) / 10.0;
                        double motorY = A2Protocol.u16(data, 2) / 10.0;
                        // Without the monitor this position is used only while the combined
                        // position has been absent for at least 3 s.
                        if (inputs != null)
                            inputs.alternate = new DeviceInputMonitor
                                    .Position(35, motorX, motorY, now, true);
                        else if (combinedAt < 0 || now - combinedAt >= 3_000) {
                            x = motorX; y = motorY; positionAt = now; positionValid = true;
                            positionSource = 35;
                        }
                    }
                    case 0x2b -> {
                        rawX = A2Protocol.u16(data, 0); rawY = A2Protocol.u16(data, 2); forceAt = now;
                        // During collecting every force reading is a calibration sample; the
                        // self-check passes readings through its own filter first.
                        if (phase.equals("collecting")) sample(now, rawX, rawY);
                        if (self.active && (phase.equals("self-motion") || phase.equals("self-sampling")) &&
                                now > self.lastSample) {
                            self.lastSample = now;
                            if (self.force.add(rawX, rawY)) {
                                if (phase.equals("self-sampling")) sample(now, self.force.x, self.force.y);
                                else if (self.force.x != 0 && self.force.y != 0) {
                                    trackForce(self.force.x, self.force.y);
                                    if (spanX > 40 || spanY > 40) fail("SELF_FORCE");
                                }
                            }
                        }
                    }
                    case 0x2f -> {
                        refX = A2Protocol.u16(data, 0); refY = A2Protocol.u16(data, 2); referenceAt = now;
                    }
                    case 0x53 -> {
                        reportedMode = data[0] & 255; reportedModeAt = now;
                    }
                    // Parameters count as a control block only when they arrived in a 9-byte frame
                    // starting at 0x53, as the control query reads; other reads reset
                    // reportedControlBlockAt to -1.
                    case 0x54 -> {
                        reportedParameters = new int[]{A2Protocol.u16(data, 0), A2Protocol.u16(data, 2),
                                A2Protocol.u16(data, 4), A2Protocol.u16(data, 6)};
                        reportedParametersAt = now;
                        reportedControlBlockAt = frame.address() == 0x53 && frame.data().length == 9 ? now : -1;
                    }
                    case 0x182 -> {
                        if (self.active) {
                            int kx = A2Protocol.u16(data, 0), ky = A2Protocol.u16(data, 2);
                            if (kx >= 50 && kx <= 300 && ky >= 50 && ky <= 300) {
                                selfCoefficientX = kx / 10.0; selfCoefficientY = ky / 10.0;
                            }
                        }
                    }
                    // Unhandled addresses are checked for protection values.
                    default -> observeProtection(value);
                }
            }
        }
        refreshPosition(now);
        // Counts distinct new positions; selfTick needs two before starting motion.
        if (self.active && phase.equals("self-position") && freshPosition(now) && positionAt > self.lastPosition) {
            self.lastPosition = positionAt; self.positions++;
        }
        // Without the monitor speed is measured per packet; a first sample or a gap over 500 ms
        // yields infinity, which blocks settling and arrival checks.
        if (inputs == null && positionAt > oldPositionAt) {
            double millimeters = Math.hypot(x - oldX, y - oldY);
            measuredSpeed = oldPositionAt < 0 || positionAt - oldPositionAt > 500 ?
                    Double.POSITIVE_INFINITY : millimeters * 1000 / (positionAt - oldPositionAt);
        }
        if (fault() && !phase.equals("failed") && !closing) {
            // A fault in ready or without a held zero starts a new snapshot; otherwise the earlier
            // snapshot is extended.
            protectionAt = now; if ((protectionPhase = phase).equals("ready") || protectionZero == null) protectionSnapshot.clear();
            rememberProtection();
            if (phase.equals("ready") && zeroConfirmedAt >= 0 && calibrated) {
                // The zero is kept only for fence or force alarms, since only those are recovered
                // through boundaryRecovery.
                protectionZero = boundaryRecovery() ? new ConfirmedZero(zeroX, zeroY, zeroConfirmedAt) : null;
                protectionReturnAt = -1;
            }
            fail("DEVICE_PROTECTION");
        }
        // Keeps adding newly positive channels while protection is active or recovery is timing.
        if (error.equals("DEVICE_PROTECTION") || protectionReturnAt >= 0) rememberProtection();
        if (Arrays.asList("collecting", "self-sampling", "writing-zero", "verifying-zero").contains(phase)) {
            if (inputs != null && !freshPosition(now)) {
                stopForInputFault(now, false, "INPUT_TIMEOUT"); return;
            }
            // Calibration fails if the handle moves more than 1 from where collection began or the
            // position turns invalid.
            if (!positionValid || Math.hypot(x - originX, y - originY) > 1) fail("CALIBRATION_MOVED");
        }
        }
    }

    /**
     * Only adds or updates positive channels; a channel that returns to 0 stays in the snapshot.
     */
    private void rememberProtection() { protectionValues.forEach((key, value) -> {
        if (value > 0) protectionSnapshot.put(key, value);
    }); }
    private void observeProtection(A2Protocol.Value value) {
        byte[] data = value.data();
        switch (value.address()) {
            case 0x21 -> {
                // Two channels share one fault flag; either nonzero byte is a fault.
                safetyAt = lastNow; faults.put(0x21, data[0] != 0 || data[1] != 0);
                protectionValues.put("fence", data[0] & 255); protectionValues.put("estop", data[1] & 255);
            }
            case 0x3a -> {
                // All three motor values share one fault flag.
                faults.put(0x3a, A2Protocol.u16(data, 0) != 0 || A2Protocol.u16(data, 2) != 0 ||
                        A2Protocol.u16(data, 4) != 0);
                for (int i = 0; i < 3; i++)
                    protectionValues.put("motor" + (i + 1), A2Protocol.u16(data, i * 2));
            }
            case 0x6b -> {
                faults.put(0x6b, data[0] != 0); protectionValues.put("warning", data[0] & 255);
            }
            case 0x10 -> {
                faults.put(0x10, data[0] != 0); protectionValues.put("slip", data[0] & 255);
            }
            case 0x4e -> { faults.put(0x4e, data[0] != 0); protectionValues.put("force", data[0] & 255);
                // Records when the force alarm last went active and last cleared, for
                // forceCleared.
                if (data[0] == 0) forceClearAt = lastNow; else forceAlarmAt = lastNow; }
            default -> { }
        }
    }
    /**
     * Also resets the time markers, so the next sample starts a new collection.
     */
    private void resetSamples() {
        samples = 0; sumX = sumY = 0; spanX = spanY = 0; firstForce = lastForce = -1;
    }
    private void trackForce(int forceX, int forceY) {
        // The first sample seeds the minimum and maximum, so spans start at 0.
        if (samples == 0) { minX = maxX = forceX; minY = maxY = forceY; }
        minX = Math.min(minX, forceX); maxX = Math.max(maxX, forceX);
        minY = Math.min(minY, forceY); maxY = Math.max(maxY, forceY);
        spanX = maxX - minX; spanY = maxY - minY;
        samples++;
    }
    /**
     * A gap over 250 ms fails; a second reading with the same timestamp is ignored. Spans are
     * checked before summing, so 100, 120, 141 fails at the third sample with spanX 41.
     */
    private void sample(long now, int forceX, int forceY) {
        if (lastForce >= 0 && now - lastForce > 250) { failForceGap(now); return; }
        if (lastForce == now) return;
        if (samples == 0) firstForce = now;
        trackForce(forceX, forceY);
        if (spanX >= 40 || spanY >= 40) { fail(self.active ? "SELF_FORCE" : "CALIBRATION_UNSTABLE"); return; }
        sumX += forceX; sumY += forceY; lastForce = now;
    }

    /**
     * Pause phases wait for written to advance them.
     */
    private void selfTick(long now) {
        if (phase.equals("self-stopping") || phase.equals("self-zero-pause") || phase.equals("self-final-pause")) return;
        if (phase.equals("self-position")) {
            // The deadline gives a monitor-detected fault priority, otherwise SELF_POSITION.
            if (now >= self.deadline) { if (!stopForInputFault(now, false, "SELF_POSITION")) fail("SELF_POSITION"); return; }
            if (self.positions < 2 || !freshInput(now)) return;
            if (!withinRange()) { fail("OUTSIDE_WORKSPACE"); return; }
            phase = "self-motion"; self.leg(x, y, now); resetSamples(); return;
        }
        if (stopForInputFault(now, phase.equals("self-parking"), "INPUT_TIMEOUT")) return;
        if (!withinRange()) { fail("OUTSIDE_WORKSPACE"); return; }
        if (phase.equals("self-settle")) {
            if (now - phaseAt > 3_000) { fail("CALIBRATION_MOVED"); return; }
            // Settling takes at least 500 ms and a measured speed of 20 or less, and fails after 3
            // s.
            if (now - phaseAt < 500 || measuredSpeed > 20) return;
            phase = "self-sampling"; phaseAt = now; originX = x; originY = y;
            self.force.reset(); resetSamples(); return;
        }
        if (phase.equals("self-sampling")) {
            if (now - phaseAt < 3_000) return;
            if (samples < 2 || lastForce < 0 || now - lastForce > 250) { fail("SELF_NO_FORCE"); return; }
            // A sum of exactly 0 across both axes counts as invalid force.
            if (sumX + sumY == 0) { fail("SELF_INVALID_FORCE"); return; }
            // Integer division truncates here, while normal calibration rounds.
            zeroX = (int) (sumX / samples); zeroY = (int) (sumY / samples);
            phase = "writing-zero"; phaseAt = now;
            // Each zero is sent as its low byte then the next byte.
            queue.add(new Tx("zero", write(0x2f, zeroX, zeroX >> 8, zeroY, zeroY >> 8)));
            return;
        }
        boolean park = phase.equals("self-parking"); if (!park && !phase.equals("self-motion")) return;
        if (!park && now >= self.deadline) { fail("SELF_MOTION"); return; }
        int[] point = park ? DeviceStartupCheck.PARK : DeviceStartupCheck.POINTS[self.index];
        // Arrival needs a position newer than the first move write, a finite speed and a distance
        // below ARRIVAL_MM.
        boolean arrived = self.startedMotion >= 0 && positionAt > self.startedMotion &&
                Double.isFinite(measuredSpeed) && Math.hypot(x - point[0], y - point[1]) < DeviceStartupCheck.ARRIVAL_MM;
        // Parking is judged once, 5 s after its write completed.
        if (park && self.startedMotion >= 0 && now - self.startedMotion >= 5_000) {
            if (arrived) { phase = "self-final-pause"; queue.addFirst(new Tx("self-finish-pause", A2Protocol.pause())); }
            else fail("SELF_PARK");
            return;
        }
        if (now < self.nextCheck) return;
        // Arrival, path and queuing checks run at most every 200 ms.
        self.nextCheck = now + 200;
        if (!park && arrived) {
            if (pendingKind().equals("self-move")) return;
            queue.removeIf(tx -> tx.kind().equals("self-move"));
            if (self.index == DeviceStartupCheck.POINTS.length - 1) {
                phase = "self-zero-pause"; queue.addFirst(new Tx("self-sampling-pause", A2Protocol.pause()));
                return;
            } else {
                // Each new point restarts the leg and gives it 20 s.
                self.index++; self.leg(x, y, now); self.deadline = now + 20_000;
                point = DeviceStartupCheck.POINTS[self.index];
            }
        } else if (!park && self.startedMotion >= 0) {
            // Deviation must reach 40 on 20 consecutive checks, about 4 s at this pace, before
            // SELF_PATH.
            self.deviations = self.deviation(x, y, point) >= 40 ? self.deviations + 1 : 0;
            if (self.deviations >= 20) { fail("SELF_PATH"); return; }
        }
        if (park && now >= self.deadline) { fail("SELF_PARK"); return; }
        final String kind = park ? "self-park" : "self-move";
        // Only one move is queued or in flight at a time, and parking is sent only until its first
        // write completes.
        if ((!park || self.startedMotion < 0) && !kind.equals(pendingKind()) &&
                queue.stream().noneMatch(tx -> tx.kind().equals(kind)))
            queue.addFirst(new Tx(kind, DeviceStartupCheck.command(park ? 1 : 19, point)));
    }

    /**
     * Runs the watchdog, protection recovery and heartbeat first, then the self-check or
     * calibration phase, then control: expired predictions, staleness, progress tracking,
     * execution and passive checks.
     */
    public void tick(long now) {
        lastNow = now;
        if (!connected || closing) return;
        refreshPosition(now);
        if (inputs != null && phase.equals("failed")) inputs.observe(this, now);
        // A write without a result for more than 1500 ms fails the session.
        if (inFlight != null && now - writeAt > 1_500) { fail("WRITE_UNKNOWN"); return; }
        if (phase.equals("checking-protection") || error.equals("DEVICE_PROTECTION") ||
                (phase.equals("failed") && recoveryPending() && recoverableProtectionFailure()))
            recoverProtection(now);
        // Heartbeats start after init completes, one per HEARTBEAT_MS, never duplicated.
        if (initialized && now - lastHeartbeat >= HEARTBEAT_MS && queue.stream().noneMatch(tx -> tx.kind().equals("heartbeat")) &&
                (inFlight == null || !inFlight.kind().equals("heartbeat")))
            queue.add(new Tx("heartbeat", A2Protocol.heartbeat()));
        if (self.active && now - selfUiAt > 1_200) { fail("SELF_UI_LOST"); return; }
        // Zero writing and verifying during a self-check run through the normal calibration code
        // below.
        if (self.active && !phase.equals("writing-zero") && !phase.equals("verifying-zero")) { selfTick(now); return; }
        if (recoveryPending() && freshPosition(now) && !inTrainingArea() &&
                Arrays.asList("release", "collecting", "writing-zero", "verifying-zero").contains(phase)) {
            fail("CALIBRATION_MOVED"); return;
        }
        if (phase.equals("release")) {
            // Waits at least 2 s for fresh input, fails after 12 s.
            if (now - phaseAt > 12_000) { if (!stopForInputFault(now, false, "INPUT_TIMEOUT")) fail("INPUT_TIMEOUT"); return; }
            if (freshInput(now) && now - phaseAt >= 2_000) {
                phase = "collecting"; phaseAt = now; originX = x; originY = y;
                samples = 0; sumX = sumY = 0; spanX = spanY = 0; firstForce = lastForce = -1;
            }
        } else if (phase.equals("collecting")) {
            if (stopForInputFault(now, false, "CALIBRATION_GAP")) return;
            if (lastForce >= 0 && now - lastForce > 250) { failForceGap(now); return; }
            // After 2500 ms the capture is judged: it must be judged before 2800 ms, with at least
            // 20 samples, the first within 250 ms of the start and the last at least 2250 ms after
            // it.
            if (now - phaseAt >= 2_500) {
                if (now - phaseAt > 2_800 || samples < 20 || firstForce - phaseAt > 250 ||
                        lastForce - firstForce < 2_250) { failForceGap(now); return; }
                // Rounds the mean: a sum of 2005 over 20 samples gives 100.25, so 100.
                int capturedX = (int) Math.round(sumX / (double) samples);
                int capturedY = (int) Math.round(sumY / (double) samples);
                // A recapture during protection recovery must match the zero confirmed before the alarm.
                if (protectionZero != null && !nearConfirmedZero(capturedX, capturedY)) { fail("CALIBRATION_UNSTABLE"); return; }
                zeroX = capturedX; zeroY = capturedY;
                phase = "writing-zero"; phaseAt = now;
                queue.add(new Tx("zero", write(0x2f, zeroX, zeroX >> 8, zeroY, zeroY >> 8)));
            }
        } else if (phase.equals("writing-zero") || phase.equals("verifying-zero")) {
            if (stopForInputFault(now, false, "INPUT_TIMEOUT")) return;
            // writing-zero fails after 1 s, verifying after 8 s from its own start.
            if (phase.equals("writing-zero") && now - phaseAt > 1_000 || now - phaseAt > 8_000) { fail("ZERO_UNCONFIRMED"); return; }
            // Both reference and force must be read after the zero write completed, the reference
            // must equal the zero, and the force must be within 40 of it.
            if (phase.equals("verifying-zero") && referenceAt > zeroAck && forceAt > zeroAck && refX == zeroX && refY == zeroY &&
                    Math.abs(rawX - zeroX) < 40 && Math.abs(rawY - zeroY) < 40) {
                zeroConfirmedAt = phaseAt = now;
                if (self.active) {
                    phase = "self-parking"; self.leg(x, y, now); self.deadline = now + 8_000;
                } else { calibrated = true; phase = "ready"; }
            }
        } else if (phase.equals("ready") && stopForInputFault(now, true, "INPUT_TIMEOUT")) {
            return;
        } else if (phase.equals("ready") && !fence && !withinRange()) { fail("OUTSIDE_WORKSPACE"); return; }

        // Replace an expired prediction with an unload command.
        if (operatorArmed && liveLease(now) && ready(now) && error.isEmpty()) {
            if (reserve == null) {
                if (predictionExpired(desired, now)) acceptControl(unloaded(desired, now), now);
            } else if (gameRequest != null) {
                if (predictionExpired(gameRequest, now))
                    gameRequest = unloaded(gameRequest, now);
                updateReserveControl(now);
            }
        }
        // An armed command fails as GAME_STALE when the lease lapses or the command stops
        // validating.
        if (operatorArmed && desired != null && (!liveLease(now) || !validDesired(now))) {
            pause();
            error = "GAME_STALE";
        }
        if (playing && applied != null) {
            commandTravel = Math.max(commandTravel, Math.hypot(x - commandStartX, y - commandStartY));
            // Motion counts only after moving at least 2 and coming more than 1 closer to the
            // target.
            if (Math.hypot(x - motionX, y - motionY) >= 2 && Math.hypot(x - applied.x(), y - applied.y()) <
                    Math.hypot(motionX - applied.x(), motionY - applied.y()) - 1) {
                controlMotionAt = positionAt; motionX = x; motionY = y;
            }
        }
        // Mode 6 arrival needs fresh position, speed 20 or less and the point inside the target
        // area.
        long arrivalAt = playing && applied != null && applied.mode() == 6 &&
                fresh(positionAt, now) && Double.isFinite(measuredSpeed) && measuredSpeed <= 20 &&
                DeviceControl.arrivalInside(applied, x, y, 0, fence) ? positionAt : -1;
        String execError = execution.tick(now, reportedMode, reportedModeAt, reportedParameters,
                reportedParametersAt, controlMotionAt, arrivalAt, reportedControlBlockAt);
        if (execError.isEmpty()) queryControl(now);
        // A released reserve is confirmed only by mode 0 and matching parameters read after the
        // write attempt; otherwise it fails after 1 s.
        if (execError.isEmpty() && appliedReserve && applied != null && applied.sameCommand(desired) &&
                execution.writtenAt >= 0) {
            boolean freeConfirmed = reportedMode == 0 &&
                    reportedModeAt >= execution.attemptedAt && reportedParametersAt >= execution.attemptedAt &&
                    Arrays.equals(writtenParameters, reportedParameters);
            if (freeConfirmed) {
                if (passive.exiting()) { passive.stopped(now); passiveState = passive.state; }
                if (reserveRequest == null) appliedReserve = false;
            } else if (now - execution.writtenAt >= 1_000) execError = "CONTROL_START_UNCONFIRMED";
        }
        if (execError.isEmpty()) execError = assistResponse(now);
        if (!execError.isEmpty() && error.isEmpty()) {
            // One restart is tried first; a zero-level mismatch enters protection recovery.
            if (restartUnmoved(execError, now)) return;
            if (execError.equals("CONTROL_PARAMETERS_MISMATCH") && desired != null &&
                    desired.mode() == 0 && desired.level() == 0) {
                stopOnZeroMismatch(now); return;
            }
            pause(); error = execError;
        }
        String passiveError = passive.tick(now, x, y, measuredSpeed, reportedMode, reportedModeAt,
                reportedParameters, reportedParametersAt, positionAt);
        passiveState = passive.state;
        if (!passiveError.isEmpty() && error.isEmpty()) {
            if (restartUnmoved(passiveError, now)) return;
            // The displayed passive state is restored after pause or fail overwrite it.
            String displayed = passiveState; error = passiveError;
            if (recoverableControlError()) pause(); else fail(passiveError);
            passiveState = displayed;
        }
    }

    // A zero-level mismatch after a confirmed zero enters protection recovery.
    private void stopOnZeroMismatch(long now) {
        // Without fence, calibration or a confirmed zero it only pauses with the error.
        if (!fence || !calibrated || zeroConfirmedAt < 0) { pause(); error = "CONTROL_PARAMETERS_MISMATCH"; return; }
        protectionZero = new ConfirmedZero(zeroX, zeroY, zeroConfirmedAt);
        // The recovery window starts now with an empty snapshot.
        protectionAt = protectionReturnAt = lastProtectionRecheckAt = now; protectionSnapshot.clear();
        fail("CONTROL_PARAMETERS_MISMATCH");
    }

    /**
     * Queries only for a steady applied command; once the readback is satisfied any queued query
     * is dropped.
     */
    private void queryControl(long now) {
        if (!playing || applied == null || desired == null || !desired.sameCommand(applied) ||
                !liveLease(now) || !ready(now) || !error.isEmpty() || controlWrittenAt < 0) return;
        if (execution.frictionRechecking()) {
            if (!execution.frictionRecheckDue(now)) return;
        } else {
            boolean satisfied = (normalFrictionControl() || fullZeroReadbackRequired) ?
                    hasCurrentFrictionReadback() :
                    reportedModeAt >= controlWrittenAt && reportedParametersAt >= controlWrittenAt;
            if (satisfied) {
                queue.removeIf(tx -> tx.kind().equals("control-query")); return;
            }
            if (now < nextControlQuery) return;
        }
        if (inFlight != null && inFlight.kind().equals("control-query") ||
                queue.stream().anyMatch(tx -> tx.kind().equals("control-query"))) return;
        queue.addLast(new Tx("control-query", A2Protocol.read(0x53, 9)));
    }

    /**
     * Restarts at most once per command, only for unconfirmed or no-response errors while the
     * handle is still and untraveled, not opposed by the operator, and only for free level 0 or
     * modes 1 and 6.
     */
    private boolean restartUnmoved(String reason, long now) {
        // An unconfirmed start is not restarted while a full zero readback is pending.
        if (fullZeroReadbackRequired && reason.equals("CONTROL_START_UNCONFIRMED")) return false;
        if (reserveOverride() || !Arrays.asList("CONTROL_START_UNCONFIRMED", "PASSIVE_START_UNCONFIRMED",
                "PASSIVE_NO_PROGRESS", "ASSIST_NO_RESPONSE", "FREE_NO_RESPONSE").contains(reason) ||
                controlRecoveryAttempts >= 1 || !operatorArmed || !playing || !ready(now) || !liveLease(now) ||
                applied == null || desired == null || !desired.sameCommand(applied) || !validDesired(now) ||
                inFlightControl != null ||
                commandTravel >= 2 || !Double.isFinite(measuredSpeed) ||
                measuredSpeed > 20 || (desired.mode() != 1 &&
                        desired.mode() != 6 &&
                        (desired.mode() != 0 || desired.level() != 0)) ||
                restartOpposed()) return false;
        controlRecoveryAttempts++; controlRecoveryReason = reason; controlRecoveryAt = now;
        // Clearing applied lets the rewritten command be applied again.
        execution.retire(); passive.retire(now); passiveState = passive.state; effortAt = -1; applied = null;
        controlRevision++;
        queue.removeIf(tx -> tx.kind().equals("free") || tx.kind().equals("control") ||
                tx.kind().equals("switch-pause") || tx.kind().equals("control-query"));
        queue.addFirst(new Tx("switch-pause", A2Protocol.pause()));
        queue.add(new Tx(desired.mode() == 0 ? "free" : "control",
                DeviceControl.encode(desired, limits)));
        return true;
    }

    // True when the operator's force pushes away from the desired target.
    private boolean restartOpposed() {
        if (desired == null || desired.mode() == 0) return false;
        double targetX = desired.x() - x, targetY = desired.y() - y;
        double distance = Math.hypot(targetX, targetY);
        return distance > 1 && ((rawX - zeroX) * targetX + (rawY - zeroY) * targetY) / distance < -80;
    }

    /**
     * Reports no response when force is at least 40 from zero and the handle stays within 1 for
     * 1000 ms.
     */
    private String assistResponse(long now) {
        boolean free = applied != null && applied.mode() == 0 && applied.level() == 0;
        boolean eligible = playing && applied != null && (free || applied.mode() == 6 &&
                !DeviceControl.arrivalInside(applied, x, y, 0, fence)) &&
                Math.hypot(rawX - zeroX, rawY - zeroY) >= 40;
        if (!eligible) { effortAt = -1; return ""; }
        if (effortAt < 0 || Math.hypot(x - effortX, y - effortY) >= 1) {
            effortAt = now; effortX = x; effortY = y;
        }
        if (now - effortAt < 1_000) return "";
        return free ? "FREE_NO_RESPONSE" : "ASSIST_NO_RESPONSE";
    }

    /**
     * Returns nothing while a write is in flight, the queue is empty or spacing is unmet.
     * Priority: the first pause, then a reserve free, then an unload free, then a heartbeat,
     * otherwise the head.
     */
    public Tx next(long now) {
        if (inFlight != null || queue.isEmpty() || now - completedAt < WRITE_SPACING_MS) return null;
        Tx first = queue.peek(); Tx pause = queue.stream().filter(tx -> tx.kind().contains("pause")).findFirst().orElse(null);
        if (pause != null) first = pause;
        else if (reserveRequest != null) {
            Tx free = queue.stream().filter(tx -> tx.kind().equals("free")).findFirst().orElse(null);
            if (free != null) first = free;
        } else {
            Tx preferred = desired != null && (desired.arrivalUnload() || directZeroUnload) && now >= modeStartNotBefore ?
                    queue.stream().filter(tx -> tx.kind().equals("free")).findFirst().orElse(null) : null;
            if (preferred == null)
                preferred = queue.stream().filter(tx -> tx.kind().equals("heartbeat")).findFirst().orElse(null);
            if (preferred != null) first = preferred;
        }
        if ((first.kind().equals("free") || first.kind().equals("control")) && now < modeStartNotBefore) return null;
        // The chosen write is removed before the checks below, so a rejected write is dropped
        // rather than retried.
        queue.remove(first);
        if (first.kind().equals("control-query") && (!playing || applied == null ||
                !applied.sameCommand(desired) || !ready(now) || !liveLease(now) ||
                !error.isEmpty() || (execution.frictionRechecking() &&
                !execution.frictionRecheckDue(now)))) return null;
        // A queued restart is dropped when the operator opposes the target.
        if ((first.kind().equals("free") || first.kind().equals("control")) && controlRecoveryAttempts > 0 &&
                controlWrittenAt < controlRecoveryAt && restartOpposed()) {
            // A queued restart is rejected once the operator pushes against the target.
            pause(); error = "CONTROL_REJECTED"; return null;
        }
        if (first.kind().equals("free") || first.kind().equals("control")) {
            if (!operatorArmed || !ready(now) || !liveLease(now) || !validDesired(now)) {
                boolean stale = operatorArmed && desired != null && (!liveLease(now) || !validDesired(now));
                pause();
                if (stale && error.isEmpty()) error = "GAME_STALE";
                return null;
            }
        }
        if (first.kind().equals("self-move") || first.kind().equals("self-park")) {
            if (!self.active || !freshInput(now) || !withinRange() || fault() ||
                    (first.kind().equals("self-move") ? !phase.equals("self-motion") || now >= self.deadline :
                    !phase.equals("self-parking") || now >= self.deadline || !fresh(referenceAt, now) ||
                    refX != zeroX || refY != zeroY)) {
                if (self.active) fail("SELF_MOTION"); return null;
            }
        }
        // The zero may only go out within 500 ms of entering writing-zero, with force still within
        // 40 of the computed zero.
        if (first.kind().equals("zero") && (!phase.equals("writing-zero") || !freshInput(now) ||
                (self.active && !withinRange()) || (recoveryPending() && !inTrainingArea()) ||
                now - phaseAt > 500 ||
                Math.abs(rawX - zeroX) >= 40 || Math.abs(rawY - zeroY) >= 40)) {
            fail("ZERO_UNCONFIRMED"); return null;
        }
        inFlight = first; inFlightRevision = controlRevision;
        // The control write remembers desired at send time, so written applies exactly what was
        // sent.
        inFlightControl = first.kind().equals("free") || first.kind().equals("control") ? desired : null;
        inFlightReserve = inFlightControl != null && inFlightControl.mode() == 0 &&
                (inFlightControl == reserveRequest || appliedReserve);
        writeAt = now;
        return first;
    }

    /**
     * Clears the in-flight state before anything else so a failure cannot leave a write pending.
     */
    public void written(boolean success, long now) {
        lastNow = now; Tx done = inFlight; DeviceControl.Request written = inFlightControl;
        boolean wasReserve = inFlightReserve; inFlightReserve = false; inFlightControl = null;
        inFlight = null; completedAt = now;
        if (done == null) return;
        if (!success) { fail("WRITE_FAILED"); return; }
        switch (done.kind()) {
            case "close-pause" -> { pauseConfirmedAt = now; passive.stopped(now); passiveState = passive.state; }
            case "calibration-pause" -> {
                passive.stopped(now); passiveState = passive.state;
                if (phase.equals("pausing")) { phase = "release"; phaseAt = now; }
            }
            case "pause" -> {
                modeStartNotBefore = now + modeSwitchMs; passive.stopped(now);
                passiveState = passive.state;
            }
            // A switch pause ends playing and clears applied, so the next command is written
            // fresh.
            case "switch-pause" -> { modeStartNotBefore = now + modeSwitchMs;
                playing = false; applied = null; appliedReserve = false; passive.stopped(now);
                passiveState = passive.state; controlMode = -1; controlLevel = 0;
                writtenParameters = null; controlWrittenAt = -1; }
            case "control", "free" -> {
                // Applies only if armed, ready, live, unchanged in revision and still desired;
                // otherwise a null desired pauses.
                if (operatorArmed && ready(now) && liveLease(now) && inFlightRevision == controlRevision &&
                        validDesired(now) && desired.sameCommand(written)) {
                    playing = true; applied = written; appliedReserve = wasReserve; controlMode = written.mode();
                    controlLevel = written.level(); controlWrittenAt = now; controlQueryAttempts = 0;
                    nextControlQuery = now + (normalFrictionControl() ? 100 : 150);
                    // Records the four 16-bit values at byte offsets 8, 10, 12 and 14 of the frame
                    // for readback comparison.
                    writtenParameters = new int[]{A2Protocol.u16(done.bytes(), 8),
                            A2Protocol.u16(done.bytes(), 10), A2Protocol.u16(done.bytes(), 12),
                            A2Protocol.u16(done.bytes(), 14)};
                    execution.written(now);
                    if (written.mode() == 1) passive.written(now);
                    passiveState = passive.state;
                } else if (desired == null) pause();
                else if (wasReserve) appliedReserve = true;
            }
            case "heartbeat" -> lastHeartbeat = now;
            case "zero" -> {
                if (phase.equals("writing-zero")) { zeroAck = now; phase = "verifying-zero"; phaseAt = now; }
            }
            case "init" -> {
                // Init completion queues the calibration pause ahead of everything else.
                if (phase.equals("initializing")) {
                    initialized = true; lastHeartbeat = now; phase = "pausing";
                    queue.addFirst(new Tx("calibration-pause", A2Protocol.pause()));
                }
            }
            case "self-start-pause", "self-sampling-pause", "self-finish-pause" -> {
                // The start pause queues version and coefficient reads before position checks.
                if (done.kind().equals("self-start-pause") && self.active && phase.equals("self-stopping")) {
                    phase = "self-position"; self.deadline = now + 20_000; self.lastPosition = positionAt;
                    queue.add(new Tx("self-version", A2Protocol.read(0x118, 24)));
                    queue.add(new Tx("self-coefficients", A2Protocol.read(0x182, 4)));
                } else if (done.kind().equals("self-sampling-pause") && self.active && phase.equals("self-zero-pause")) {
                    phase = "self-settle"; phaseAt = now;
                } else if (done.kind().equals("self-finish-pause") && self.active && phase.equals("self-final-pause")) {
                    self.active = false; self.complete = true; calibrated = true; phase = "ready"; phaseAt = now;
                }
            }
            case "self-move", "self-park" -> { if (self.active && self.startedMotion < 0) self.startedMotion = now; }
            default -> { }
        }
    }

    /**
     * Clears protection memory so a later fault starts recovery fresh.
     */
    public boolean allowResume(long now) {
        if (self.active || !ready(now) || (fence && (recoveryLink || protectionAt >= 0) && !withinRange())) return false;
        protectionZero = null; protectionReturnAt = -1; protectionSnapshot.clear();
        if (recoverableControlError()) error = "";
        operatorArmed = true; return true;
    }

    /**
     * Must be called for each write taken from next when it is sent.
     */
    public void writeAttempt(Tx tx, long now) {
        lastNow = now;
        if (tx.kind().equals("zero")) zeroWriteAt = now;
        if (tx.kind().equals("control-query")) {
            boolean frictionPacing = normalFrictionControl() && !execution.frictionRechecking();
            controlQueryAt = now; controlQueryAttempts++;
            // The first two queries follow at 250 ms (friction) or 500 ms; later ones at 5 s.
            nextControlQuery = now + (controlQueryAttempts < 3 ?
                    (frictionPacing ? 250 : 500) : 5_000);
            execution.readAttempt(now);
        }
        if (tx.kind().equals("close-pause")) pauseAttemptAt = now;
        if (!tx.kind().equals("free") && !tx.kind().equals("control")) return;
        // Each control write resets travel and effort tracking at the current position.
        commandStartX = motionX = x; commandStartY = motionY = y; commandTravel = 0;
        controlMotionAt = effortAt = -1; motionStartAt = now;
        if (inFlightControl != null) {
            int[] written = {A2Protocol.u16(tx.bytes(), 8), A2Protocol.u16(tx.bytes(), 10),
                    A2Protocol.u16(tx.bytes(), 12), A2Protocol.u16(tx.bytes(), 14)};
            execution.begin(inFlightControl.mode(), written, now, reportedMode, reportedModeAt,
                    normalFrictionBeforeWrite(now), fullZeroReadbackRequired,
                    previousFrictionWrite(now));
            lastControlAttemptMode = inFlightControl.mode(); lastControlAttemptReserve = inFlightReserve;
        }
        if (inFlightControl != null && inFlightControl.mode() == 1)
            passive.begin(inFlightControl, now, reportedMode, reportedModeAt);
        passiveState = passive.state;
    }

    public boolean writeTimedOut(long now) { return inFlight != null && now - writeAt > 1_500; }
    // Read-back friction parameters when the last attempt was verified normal friction; otherwise null.
    private int[] normalFrictionBeforeWrite(long now) {
        if (!fence || !predictionExpiryUnloads || desiredPredictionUnload || inFlightReserve ||
                lastControlAttemptReserve || lastControlAttemptMode != 0 ||
                reportedMode != 0 || reportedControlBlockAt < 0 ||
                reportedControlBlockAt != reportedParametersAt || reportedParametersAt > now ||
                reportedParameters == null || reportedParameters[0] != 0 ||
                reportedParameters[1] != 0 || reportedParameters[3] != 0 ||
                reportedParameters[2] > limits.friction()) return null;
        return reportedParameters;
    }

    /** Parameters of the preceding friction write when a direct zero unload follows it before any readback. */
    private int[] previousFrictionWrite(long now) {
        return directZeroUnload &&
                !desiredPredictionUnload && !appliedReserve && !inFlightReserve &&
                !lastControlAttemptReserve && lastControlAttemptMode == 0 &&
                applied != null && applied.mode() == 0 && applied.level() > 0 &&
                applied.level() <= limits.friction() && controlWrittenAt >= 0 &&
                controlWrittenAt > reportedControlBlockAt && now - controlWrittenAt <= 1_000 ?
                this.writtenParameters : null;
    }
    /**
     * Fresh means no older than 500 ms and not in the future: at 100 and now 600 is fresh, 601 is
     * not.
     */
    static boolean fresh(long at, long now) { return at >= 0 && now >= at && now - at <= 500; }
    private double motionX, motionY;
}
