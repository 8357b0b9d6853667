/*
 * Checks control requests against limits, freshness and workspace bounds, tests whether a reported
 * position counts as arrival, and packs a request into a 0x53 write. Requests come from the short
 * constructors, which default the arrival point to the target and every flag to false. Callers run
 * valid before encode, since encode only checks the mode.
 */
package com.syleren.a2.watersort.device;

/** Firmware command records, limit invariants, geometry, and wire packing. */
public final class DeviceControl {
    static final double ASSIST_CENTER_RADIUS_MM = 12.0;

    /** Conservative defaults with control disabled. */
    public static Limits defaults() { return new Limits(false, 4, 0, -1, -1, -1, 3); }

    /** A profile applies only to the active serial, on the bench or under the legacy policy. */
    public static boolean profileEnabled(String policy, String serial, String activeSerial, boolean bench) {
        // An empty serial never matches, and the serial comparison ignores case; off the bench,
        // only this exact policy string qualifies.
        return !serial.isEmpty() && serial.equalsIgnoreCase(activeSerial) &&
            (bench || policy.equals("legacy-pour-defaults/1"));
    }

    /**
     * Mode 0, level 0, at (450, 500) lies inside the simulated bounds, so it passes valid under
     * any limits while fresh.
     */
    public static Request free(long e, long at) { return new Request(e, 0, 0, 450, 500, at); }

    /** Precise arrivals allow two units beyond the tolerance; coarse ones are scaled per axis. */
    public static boolean arrivalInside(Request r, double x, double y, double tolerance) {
        if (r.preciseArrival())
            return Math.hypot(x - r.x(), y - r.y()) <= tolerance * 1_000.0 + 2.0 + 1e-10;
        // Coarse distances are scaled per axis: an x offset of 100 gives 100*1.68*0.0009 = 0.1512,
        // just outside a tolerance of 0.1 (limit 0.151).
        return Math.hypot((x - r.arrivalX()) * 1.68 * 0.0009,
            (y - r.arrivalY()) * 4.6 * 0.00055) <= tolerance + 0.051 + 1e-10;
    }

    /** On hardware, an assist-center arrival is measured from the center with a fixed radius,
     *  and coarse arrivals use the workspace scale. */
    public static boolean arrivalInside(Request r, double x, double y, double tolerance, boolean hardware) {
        if (hardware && r.mode() == 6 && r.assistCenterArrival())
            return Math.hypot(x - r.arrivalX(), y - r.arrivalY()) <= tolerance * 1_000.0 + ASSIST_CENTER_RADIUS_MM + 1e-9;
        // Replaces the fixed 1.68 and 4.6 factors with 840 and 575 divided by the workspace width
        // and height.
        if (hardware && !r.preciseArrival()) return Math.hypot(
            (x - r.arrivalX()) * 840.0 / (DeviceWorkspace.MAX_X - DeviceWorkspace.MIN_X) * 0.0009,
            (y - r.arrivalY()) * 575.0 / (DeviceWorkspace.MAX_Y - DeviceWorkspace.MIN_Y) * 0.00055) <= tolerance + 0.051 + 1e-10;
        return arrivalInside(r, x, y, tolerance);
    }

    public static boolean valid(Request r, Limits l, long now) { return valid(r, l, now, false); }

    public static boolean valid(Request r, Limits l, long now, boolean physical) {
        // A request that is exactly 1,500 ms old passes, and 1,501 ms fails. Physically, modes 0
        // and 3 skip the workspace test, and the arrival point must stay within about 0.5 of the
        // target on each axis.
        if (r == null || r.epoch() < 0 || r.sourceAt() < 0 || r.sourceAt() > now ||
            now - r.sourceAt() > 1_500 || (physical ? !(r.mode() == 0 || r.mode() == 3 || DeviceWorkspace.physical(r.x(), r.y())) :
            r.x() < 200 || r.x() > 700 || r.y() < 400 || r.y() > 600) ||
            !Double.isFinite(r.arrivalX()) || !Double.isFinite(r.arrivalY()) ||
            Math.abs(r.arrivalX() - r.x()) > 0.500001 || Math.abs(r.arrivalY() - r.y()) > 0.500001)
            return false;
        // Assist-center arrival is allowed only for physical, non-precise mode-6 requests.
        if (r.assistCenterArrival() && (!physical || r.mode() != 6 || r.preciseArrival())) return false;
        // Unload flags are allowed only on a zero-level, non-precise mode-0 request;
        // a trial unload also needs physical bounds and no arrival unload.
        if (((r.arrivalUnload() || r.trialUnload()) && !(r.mode() == 0 && r.level() == 0&&!r.preciseArrival())) ||
            (r.trialUnload() && (!physical || r.arrivalUnload()))) return false;
        // Level 0 in mode 0 is accepted even with control disabled; positive levels need enabled
        // limits and must not exceed friction.
        if (r.mode() == 0) return r.level() >= 0 && (r.level() == 0 || l.enabled() && r.level() <= l.friction());
        if (!l.enabled()) return false;
        // Modes 1, 5 and 6 must target the training area.
        if ((r.mode() == 1 || r.mode() == 5 || r.mode() == 6) && (physical ?
            (!DeviceWorkspace.training(r.x(), r.y()) || !DeviceWorkspace.training(r.arrivalX(), r.arrivalY())) : r.y() < 475)) return false;
        return switch (r.mode()) {
            case 1 -> r.level() >= 0 && r.level() <= l.passiveSpeed();
            // The default maximums of -1 reject mode 3, and a resistance of -1 rejects every
            // level.
            case 3 -> l.maximumForce() > 0 && l.maximumSpeed() > 0 &&
                r.level() >= 0 && r.level() <= l.resistance();
            case 5 -> false; // Mode 5 is never accepted.
            // Unlike the other modes, mode 6 rejects level 0.
            case 6 -> r.level() > 0 && r.level() <= l.assist();
            default -> false;
        };
    }

    /** Packs the mode's four 16-bit values into a 0x53 write. */
    public static byte[] encode(Request r, Limits l) {
        int force = 0, speed = 0, resistance = 0, scalar = 0;
        // Mode 3 takes force and speed from the limits, not the request; modes 1, 5 and 6 reuse x
        // and y as wire fields.
        switch (r.mode()) {
            case 0 -> resistance = r.level();
            case 1 -> { speed = r.level(); resistance = r.x(); scalar = r.y(); }
            case 3 -> { force = l.maximumForce(); speed = l.maximumSpeed(); resistance = r.level(); }
            case 5 -> { force = r.x(); speed = r.y(); }
            case 6 -> { force = r.level(); speed = r.x(); resistance = r.y(); }
            default -> throw new IllegalArgumentException();
        }
        // Each value is passed followed by its right shift by 8, low part first, then a trailing
        // 1.
        return DeviceSession.write(0x53, r.mode(), force, force >> 8, speed, speed >> 8,
            resistance, resistance >> 8, scalar, scalar >> 8, 1);
    }

    public record Request(long epoch, int mode, int level, int x, int y, long sourceAt,
                   double arrivalX, double arrivalY, boolean preciseArrival,
                   boolean assistCenterArrival, boolean arrivalUnload, boolean trialUnload) {
        public Request(long e, int m, int l, int x, int y, long at) { this(e, m, l, x, y, at, x, y, false); }
        public Request(long e, int m, int l, int x, int y, long at, double ax, double ay) {
            this(e, m, l, x, y, at, ax, ay, false);
        }
        public Request(long e, int m, int l, int x, int y, long at, double ax, double ay, boolean precise) {
            this(e, m, l, x, y, at, ax, ay, precise, false);
        }
        public Request(long e, int m, int l, int x, int y, long at, double ax, double ay,
                boolean precise, boolean assistCenter) {
            this(e, m, l, x, y, at, ax, ay, precise, assistCenter, false);
        }
        public Request(long e, int m, int l, int x, int y, long at, double ax, double ay,
                boolean precise, boolean assistCenter, boolean arrival) {
            this(e, m, l, x, y, at, ax, ay, precise, assistCenter, arrival, false);
        }

        /** Compares only the fields that describe the command itself. */
        public boolean sameCommand(Request o) {
            // Epoch, source time, arrival coordinates and unload flags are ignored; x and y matter
            // only outside modes 0 and 3.
            return o != null && mode == o.mode && level == o.level &&
                preciseArrival == o.preciseArrival && assistCenterArrival == o.assistCenterArrival &&
                (mode == 0 || mode == 3 || (x == o.x && y == o.y));
        }
    }
    public record Limits(boolean enabled, int assist, int friction, int resistance,
                  int maximumForce, int maximumSpeed, int passiveSpeed) {
        public Limits {
            // Resistance, maximum force and maximum speed accept -1, while assist must be at least
            // 1 and passive speed at most 4.
            if (assist < 1 || assist > 255 || friction < 0 || friction > 255 ||
                resistance < -1 || resistance > 65535 || maximumForce < -1 || maximumForce > 65535 ||
                maximumSpeed < -1 || maximumSpeed > 65535 || passiveSpeed < 0 || passiveSpeed > 4)
                throw new IllegalArgumentException();
        }
    }
}
