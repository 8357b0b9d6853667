/*
 * Holds the connection lifecycle of one DeviceSession as a state machine driven by callbacks and
 * periodic tick calls. notified starts MTU negotiation, mtuResult confirms or aborts it, and tick
 * attaches the session once the MTU is confirmed and the settle delay has passed. stop starts a
 * graceful close that tick completes when a pause is confirmed or when CLOSE_TIMEOUT_MS runs out,
 * while abort closes at once. reason records why the link ended and closeOutcome records how.
 */
package com.syleren.a2.watersort.device;

public final class DeviceLink {
    public static final long NOTIFY_SETTLE_MS = 250L;
    public static final long CLOSE_TIMEOUT_MS = 3500L;

    public final DeviceSession session;
    public final long connectAt;
    public long notifyAt = -1L;
    public long mtuAt = -1L;
    public long closeAt = -1L;
    public boolean mtuPending;
    public boolean attached;
    public boolean closed;
    public boolean closing;
    public boolean mtuConfirmed;
    /**
     * Default MTU until negotiation overwrites it.
     */
    public int mtu = 23;
    public String reason = "";
    public String closeOutcome = "";

    public DeviceLink(final DeviceSession session, final long connectAt) {
        this.session = session;
        this.connectAt = connectAt;
    }

    /**
     * Only the first notification counts; later ones, or any after a close began, return false and
     * leave the timers alone.
     */
    public boolean notified(final long now) {
        if (closing || closed || notifyAt >= 0L) {
            return false;
        }
        notifyAt = now;
        mtuAt = now;
        mtuPending = true;
        return true;
    }

    /**
     * Returns false for a result nobody is waiting for; the negotiated value is stored even when
     * the result leads to an abort.
     */
    public boolean mtuResult(final boolean success, final int negotiatedMtu) {
        if (closing || closed || !mtuPending) {
            return false;
        }
        mtuPending = false;
        mtu = negotiatedMtu;
        if (!success) {
            abort("MTU_FAILED");
        } else if (negotiatedMtu < DeviceSession.MIN_MTU) {
            abort("MTU_TOO_SMALL");
        } else {
            mtuConfirmed = true;
        }
        return true;
    }

    public void stop(final String nextReason, final long now) {
        if (closing || closed) {
            return;
        }
        closing = true;
        reason = nextReason;
        closeAt = now;
        mtuPending = false;
        // With no attached session there is nothing to pause, so the link closes at once.
        if (!attached) {
            closed = true;
            closeOutcome = "NO_APPLICATION_START";
            return;
        }
        session.beginClose();
    }

    /**
     * Closes at once without going through closing, so tick's close handling and closeAt are
     * bypassed.
     */
    public void abort(final String nextReason) {
        reason = nextReason;
        closed = true;
        mtuPending = false;
        closeOutcome = attached ? "PAUSE_UNCONFIRMED" : "NO_APPLICATION_START";
    }

    public void writeReturned(final boolean success, final long now) {
        // Read before session.written so it names the write that just returned.
        final String completedKind = session.pendingKind();
        session.written(success, now);
        if (!success) {
            // A failed close-pause write, or one with no pending kind, aborts; any other failed
            // write starts a graceful stop, which does nothing if a close is already under way.
            if (completedKind.equals("close-pause") || completedKind.isEmpty()) {
                abort("WRITE_FAILED");
            } else {
                stop("WRITE_FAILED", now);
            }
        }
    }

    public void tick(final long now) {
        if (closed) {
            return;
        }
        // A write timeout wins over every other state, including a close in progress.
        if (session.writeTimedOut(now)) {
            abort("WRITE_UNKNOWN");
        } else if (closing) {
            // Only a pause confirmed at or after closeAt counts, so an older confirmation cannot
            // end the close; e.g. with closeAt 1000 and no confirmation, a tick at 4500 gives
            // PAUSE_UNCONFIRMED.
            if (session.pauseConfirmedAt >= closeAt) {
                closed = true;
                closeOutcome = "PAUSE_WRITE_RETURNED";
            } else if (now - closeAt >= CLOSE_TIMEOUT_MS) {
                closed = true;
                closeOutcome = "PAUSE_UNCONFIRMED";
                reason = "STOP_UNCONFIRMED";
            }
        } else if (mtuPending && now - mtuAt > 5000L) {
            abort("MTU_TIMEOUT");
        } else if (!attached && now - connectAt > 15000L) {
            abort("CONNECT_TIMEOUT");
        } else if (
                !attached
                        && mtuConfirmed
                        && now - notifyAt >= NOTIFY_SETTLE_MS
        ) {
            attached = true;
            session.attach(now, mtu);
        }
    }
}
