/*
 * Watches the position, raw force and zero-reference channels of a DeviceSession and keeps a
 * bounded history of fault snapshots. check arms monitoring and sets whether the reference channel
 * counts, observe works out one reason per channel, and track records a Fault only when a
 * channel's reason changes to a new non-empty value. linkLost records a lost connection on the
 * channels being watched. resetMonitoring disarms it and forgets the active reasons, but the
 * history and sequence survive, so revision keeps rising across sessions.
 */
package com.syleren.a2.watersort.device;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

final class DeviceInputMonitor {
    enum Channel {
        POSITION,
        RAW_FORCE,
        ZERO_REFERENCE,
    }

    /**
     * The valid flag lets a fresh but invalid reading be told apart from a missing or stale one.
     */
    record Position(int source, double x, double y, long at, boolean valid) {
    }

    /**
     * Snapshot of the channel, the reason and the session fields at the moment a reason first
     * appeared on a channel.
     */
    record Fault(
            long sequence,
            Channel channel,
            String reason,
            String phase,
            long at,
            Position combined,
            Position alternate,
            int positionSource,
            long positionAt,
            long forceAt,
            int rawX,
            int rawY,
            long calibrationSampleAt,
            long referenceAt,
            int refX,
            int refY,
            int zeroX,
            int zeroY,
            long zeroWriteAt) {
    }

    static final int HISTORY_LIMIT = 32;

    private final ArrayDeque<Fault> faults = new ArrayDeque<>();
    /**
     * Last reported reason per channel; an entry exists only while that channel is failing.
     */
    private final EnumMap<Channel, String> active = new EnumMap<>(Channel.class);
    Position combined;
    Position alternate;
    private long sequence;
    private boolean referenceRequired;
    private boolean monitoring;

    /**
     * Prefers combined only when it is both valid and fresh, otherwise falls back to a fresh
     * alternate, and returns null when neither qualifies.
     */
    Position select(long now) {
        if (combined != null
                && combined.valid()
                && DeviceSession.fresh(combined.at(), now)
        ) {
            return combined;
        }
        return alternate != null && DeviceSession.fresh(alternate.at(), now)
                ? alternate
                : null;
    }

    boolean invalidPosition(long now) {
        return combined != null
                && !combined.valid()
                && DeviceSession.fresh(combined.at(), now);
    }

    /**
     * Must be called before observe or linkLost do anything, since both return early while
     * monitoring is false.
     */
    String check(DeviceSession session, long now, boolean referenceRequired) {
        monitoring = true;
        this.referenceRequired = referenceRequired;
        return observe(session, now);
    }

    String observe(DeviceSession session, long now) {
        if (!monitoring) {
            return "";
        }
        // Order sets precedence: a fresh combined reading marked invalid reports POSITION_INVALID,
        // no reading at all reports POSITION_MISSING, and anything else that is not fresh is
        // POSITION_STALE.
        String position = session.freshPosition(now)
                ? ""
                : invalidPosition(now)
                ? "POSITION_INVALID"
                : combined == null && alternate == null
                ? "POSITION_MISSING"
                : "POSITION_STALE";
        // A negative forceAt means no force sample has arrived yet, which is told apart from an
        // old one.
        String force = DeviceSession.fresh(session.forceAt, now)
                ? ""
                : session.forceAt < 0 ? "RAW_FORCE_MISSING" : "RAW_FORCE_STALE";
        String reference;
        if (!referenceRequired) {
            reference = "";
        } else if (!DeviceSession.fresh(session.referenceAt, now)) {
            reference = session.referenceAt < 0
                    ? "REFERENCE_MISSING"
                    : "REFERENCE_STALE";
        } else if (session.refX != session.zeroX || session.refY != session.zeroY) {
            reference = "ZERO_CHANGED";
        } else {
            reference = "";
        }
        track(session, Channel.POSITION, position, now);
        track(session, Channel.RAW_FORCE, force, now);
        track(session, Channel.ZERO_REFERENCE, reference, now);
        // Each channel is tracked first; the return then gives the first failing channel in the
        // order position, force, reference, or an empty string when all pass.
        return !position.isEmpty() ? position : !force.isEmpty() ? force : reference;
    }

    void track(
            DeviceSession session,
            Channel channel,
            String reason,
            long now
    ) {
        // Clearing the entry lets the same reason log a new fault when it comes back, e.g. STALE,
        // then fresh, then STALE gives two faults.
        if (reason.isEmpty()) {
            active.remove(channel);
            return;
        }
        // put stores the new reason before the comparison, so a repeated reason is kept but not
        // logged again.
        if (reason.equals(active.put(channel, reason))) {
            return;
        }
        faults.addLast(new Fault(
                ++sequence,
                channel,
                reason,
                session.phase,
                now,
                combined,
                alternate,
                session.positionSource,
                session.positionAt,
                session.forceAt,
                session.rawX,
                session.rawY,
                session.calibrationSampleAt(),
                session.referenceAt,
                session.refX,
                session.refY,
                session.zeroX,
                session.zeroY,
                session.zeroWriteAt
        ));
        // Keeps at most HISTORY_LIMIT faults by dropping the oldest, so the 33rd fault evicts the
        // first.
        if (faults.size() > HISTORY_LIMIT) {
            faults.removeFirst();
        }
    }

    void linkLost(DeviceSession session, long now) {
        if (!monitoring) {
            return;
        }
        track(session, Channel.POSITION, "CONNECTION_LOST", now);
        track(session, Channel.RAW_FORCE, "CONNECTION_LOST", now);
        // Matches observe, which leaves the reference channel empty when no reference is required.
        if (referenceRequired) {
            track(session, Channel.ZERO_REFERENCE, "CONNECTION_LOST", now);
        }
    }

    void resetMonitoring() {
        monitoring = false;
        referenceRequired = false;
        active.clear();
    }

    long revision() {
        return sequence;
    }

    /**
     * Returns a copy, oldest first, so callers cannot change the history.
     */
    List<Fault> faults() {
        return new ArrayList<>(faults);
    }
}
