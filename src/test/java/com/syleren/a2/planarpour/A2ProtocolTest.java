/*
 * Checks that A2Protocol.Stream joins a frame arriving in pieces, skips noise and a corrupted
 * copy, and, with its constructor flag set, counts a partial frame it drops when a new frame
 * begins.
 */
package com.syleren.a2.planarpour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class A2ProtocolTest {
    /**
     * One complete frame; the tests split, corrupt and repeat it.
     */
    private static final byte[] FORCE = { (byte) 0xa5, 0x5a, 12, 0x42, 0x2b, 0, 4, (byte) 0xd0, 7, 0x34, 8, (byte) 0xff };

    @Test public void streamJoinsSplitFramesAndSkipsGarbage() {
        A2Protocol.Stream stream = new A2Protocol.Stream();
        // Five bytes alone give no frame; the rest completes it.
        assertTrue(stream.feed(Arrays.copyOf(FORCE, 5)).isEmpty());
        List<A2Protocol.Frame> frames = stream.feed(Arrays.copyOfRange(FORCE, 5, FORCE.length));
        assertEquals(2000, A2Protocol.u16(frames.get(0).values().get(0).data(), 0));
        byte[] garbled = FORCE.clone();
        // One changed byte spoils this copy, so of noise, garbled copy and intact copy only the
        // last yields a frame.
        garbled[6] = 3;
        byte[] noise = { 1, (byte) 0xa5, 0x5a, 3 };
        byte[] joined = new byte[noise.length + garbled.length + FORCE.length];
        System.arraycopy(noise, 0, joined, 0, noise.length);
        System.arraycopy(garbled, 0, joined, noise.length, garbled.length);
        System.arraycopy(FORCE, 0, joined, noise.length + garbled.length, FORCE.length);
        assertEquals(1, stream.feed(joined).size());
    }

    @Test public void aNewResponseDropsAnInterruptedPartial() {
        A2Protocol.Stream stream = new A2Protocol.Stream(true);
        // Six bytes start a frame that a whole new frame interrupts.
        stream.feed(Arrays.copyOf(FORCE, 6));
        assertEquals(1, stream.feed(FORCE).size());
        assertEquals(1, stream.discardedPartials);
    }
}
