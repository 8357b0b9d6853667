package com.syleren.a2.watersort.device;

/**
 * Two nested rectangles in the same coordinates: the physical work area and a training area inset
 * from it.
 */
public final class DeviceWorkspace {
    public static final double LEFT = 189.4;
    public static final double RIGHT = 963.7;
    public static final double TOP = 343.8;
    public static final double BOTTOM = 698.3;

    /** Inset of the training area from the physical rectangle. */
    public static final double MARGIN = 100.0;
    /**
     * Literal values equal to the physical edges inset by MARGIN (189.4 + 100 = 289.4), so
     * changing either must be copied by hand.
     */
    public static final double MIN_X = 289.4;
    public static final double MAX_X = 863.7;
    public static final double MIN_Y = 443.8;
    public static final double MAX_Y = 598.3;

    /**
     * Edges are inclusive, so a point exactly on LEFT or BOTTOM counts as inside.
     */
    public static boolean physical(final double x, final double y) {
        return x >= LEFT && x <= RIGHT && y >= TOP && y <= BOTTOM;
    }

    public static boolean training(final double x, final double y) {
        return x >= MIN_X && x <= MAX_X && y >= MIN_Y && y <= MAX_Y;
    }
}
