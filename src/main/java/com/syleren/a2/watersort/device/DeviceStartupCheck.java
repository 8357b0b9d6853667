/*
 * Holds the state of a startup movement check that visits the POINTS list and then PARK. begin
 * resets the progress, leg fixes the start of the next segment and its check timer, deviation
 * measures how far a position sits off that segment, and Median smooths force samples. command
 * builds the device write for one target point.
 */
package com.syleren.a2.watersort.device;

import java.util.Arrays;

final class DeviceStartupCheck {
    static final double ARRIVAL_MM = 10D;
    static final int[][] POINTS = {
            {565, 453},
            {320, 453},
            {320, 596},
            {809, 596},
            {809, 453},
            {565, 453},
            {565, 596},
    };
    static final int[] PARK = {565, 655};

    boolean active;
    boolean complete;
    boolean parkArrived;
    int index;
    int positions;
    int deviations;
    double pathX;
    double pathY;
    long lastSample = -1L;
    long lastPosition = -1L;
    long startedMotion = -1L;
    long deadline;
    long nextCheck;
    final Median force = new Median();

    /**
     * Passes each coordinate as is and again shifted right by eight bits.
     */
    static byte[] command(int mode, int[] point) {
        return DeviceSession.write(
                0x53,
                mode, 0, 0, 1, 0, point[0], point[0] >> 8, point[1], point[1] >> 8, 1
        );
    }

    /**
     * pathX, pathY, deadline and nextCheck are not reset here; leg sets the path start and
     * nextCheck for each segment.
     */
    void begin() {
        active = true;
        complete = parkArrived = false;
        index = deviations = positions = 0;
        lastSample = lastPosition = startedMotion = -1L;
        force.reset();
    }

    void leg(double pathX, double pathY, long now) {
        this.pathX = pathX;
        this.pathY = pathY;
        deviations = 0;
        startedMotion = -1L;
        nextCheck = now;
    }

    /**
     * Distance from (x, y) to the segment from the leg start to point, clamping the projection to
     * 0..1 so positions past an end measure to that end. E.g. start (320,453), point {809,453},
     * position (500,460): ratio 180/489, distance 7.
     */
    double deviation(double x, double y, int[] point) {
        double dx = point[0] - pathX;
        double dy = point[1] - pathY;
        double length = dx * dx + dy * dy;
        // A zero-length segment gives ratio 0, so the distance is measured to the start.
        double ratio = length == 0D
                ? 0D
                : Math.max(0D, Math.min(1D, ((x - pathX) * dx + (y - pathY) * dy) / length));
        return Math.hypot((x - pathX) - ratio * dx, (y - pathY) - ratio * dy);
    }

    /**
     * Median over the last five samples, kept in a ring buffer.
     */
    static final class Median {
        private final int[] xs = new int[5];
        private final int[] ys = new int[5];
        private int next;
        private int count;
        int x;
        int y;

        void reset() {
            next = count = x = y = 0;
        }

        /**
         * Returns false until five samples have arrived; after that x and y are medians taken on
         * each axis on its own, so they may come from different samples. E.g. xs 3,9,1,7,5 sorts
         * to 1,3,5,7,9 and x becomes 5.
         */
        boolean add(int sampleX, int sampleY) {
            xs[next] = sampleX;
            ys[next] = sampleY;
            next = (next + 1) % 5;
            count = Math.min(count + 1, 5);
            if (count < 5) {
                return false;
            }
            int[] sortedX = xs.clone();
            int[] sortedY = ys.clone();
            Arrays.sort(sortedX);
            Arrays.sort(sortedY);
            x = sortedX[2];
            y = sortedY[2];
            return true;
        }
    }
}
