/*
 * Builds and parses byte frames for a register-based protocol exchanged over the characteristic
 * named by SERVICE and CHARACTERISTIC. Outgoing frames share one layout: a5 5a, total length,
 * function code, 16-bit little-endian register, payload length, payload, ff. The SIZES table of
 * register widths is used twice: read checks that a requested span covers whole registers, and
 * Frame.values splits a read response into per-register values by walking the same table. Stream
 * reassembles incoming chunks into Frames, carrying an unfinished tail between feed calls.
 */
package com.syleren.a2.planarpour;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class A2Protocol {
    public static final String SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC = "00002ad9-0000-1000-8000-00805f9b34fb";
    private A2Protocol() {}
    /**
     * Maps register address to its width in bytes; lookups are by exact address only.
     */
    private static final Map<Integer, Integer> SIZES = new TreeMap<>();

    static {
        int[][] values = {
            {0x0001, 1}, {0x000f, 1}, {0x0010, 1}, {0x0021, 2}, {0x0023, 8},
            {0x002b, 4}, {0x002f, 4}, {0x003a, 6}, {0x0049, 2}, {0x004b, 1},
            {0x004e, 2}, {0x0053, 1}, {0x0054, 8}, {0x0063, 2}, {0x006b, 1},
            {0x00bc, 0x0c}, {0x0118, 0x18}, {0x0182, 4}
        };
        for (int[] value : values) SIZES.put(value[0], value[1]);
    }

    public static int u16(byte[] data, int off) {
        // Little-endian unsigned 16-bit value, e.g. bytes 34 12 give 0x1234; off + 1 must be in
        // range.
        return ((data[off] & 0xff) | ((data[off + 1] & 0xff) << 8));
    }

    public static long u32(byte[] data, int off) {
        // The high half shifted by 16 can make the int negative, so toUnsignedLong restores 0 to
        // 2^32-1, e.g. 00 00 00 80 gives 0x80000000.
        return Integer.toUnsignedLong(u16(data, off) | (u16(data, off + 2) << 16));
    }

    public static byte[] read(int address, int length) {
        // The 0xf7 cap keeps a response's total length, 0xf7 + 8 = 255, within one byte.
        if (!SIZES.containsKey(address) || length < 1 || length > 0xf7) {
            throw new IllegalArgumentException("未知读取地址/长度");
        }
        // Steps through register widths until end; e.g. address 0x0021 with length 10 goes 0x0021
        // (2), 0x0023 (8), reaching 0x002b = end, while length 4 fails because the 8-byte 0x0023
        // runs past 0x0025.
        int pos = address;
        int end = address + length;
        while (pos < end) {
            Integer size = SIZES.get(pos);
            if (size == null || pos + size > end) {
                throw new IllegalArgumentException("不完整寄存器跨度");
            }
            pos += size;
        }
        // A read request is always 8 bytes with function 0x42, and the wanted length sits where a
        // write puts its payload length.
        return new byte[]{(byte) 0xa5, 0x5a, 8, 0x42, (byte) address, (byte) (address >> 8), (byte) length, (byte) 0xff};
    }

    // a5 5a, total length, 0x41, 16-bit little-endian register, payload length, payload, ff
    private static byte[] write(int address, byte[] payload) {
        byte[] frame = new byte[payload.length + 8];
        frame[0] = (byte) 0xa5;
        frame[1] = 0x5a;
        // Total length is one byte; the payloads built in this class are at most 10 bytes.
        frame[2] = (byte) frame.length;
        frame[3] = 0x41;
        frame[4] = (byte) address;
        frame[5] = (byte) (address >> 8);
        frame[6] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 7, payload.length);
        frame[frame.length - 1] = (byte) 0xff;
        return frame;
    }

    public static byte[] pause() {
        return write(0x005c, new byte[]{0});
    }

    public static byte[] heartbeat() {
        return write(0x01c0, new byte[]{1, 0});
    }

    /**
     * Accepts a raw level from 1 to 255, sent as one byte.
     */
    public static byte[] forceLimit(int value) {
        if (value < 1 || value > 0xff) {
            throw new IllegalArgumentException("力保护值应为 1–255 原始等级");
        }
        return write(0x0040, new byte[]{(byte) value});
    }

    /**
     * Payload is the mode byte, four 16-bit little-endian fields, then a fixed 1, e.g. basic
     * 0x0102 fills bytes 1 and 2 with 02 01.
     */
    public static byte[] control(int mode, int basic, int spray, int force, int duration) {
        if (mode != 0 && mode != 3 && mode != 5 && mode != 6) {
            throw new IllegalArgumentException("游戏不使用被动单次/自检模式");
        }
        int[] values = {basic, spray, force, duration};
        byte[] payload = new byte[10];
        payload[0] = (byte) mode;
        payload[9] = 1;
        for (int i = 0; i < 4; i++) {
            if (values[i] < 0 || values[i] > 0xffff) {
                throw new IllegalArgumentException("控制字段超限");
            }
            payload[1 + i * 2] = (byte) values[i];
            payload[2 + i * 2] = (byte) (values[i] >> 8);
        }
        // Fields a mode does not use must be zero: mode 0 allows only force, 3 and 6 forbid
        // duration, 5 allows only basic and spray.
        if ((mode == 0 && (basic != 0 || spray != 0 || duration != 0)) ||
            (mode == 3 && duration != 0) ||
            (mode == 5 && (force != 0 || duration != 0)) ||
            (mode == 6 && duration != 0)) {
            throw new IllegalArgumentException("保留字段必须为零");
        }
        return write(0x0053, payload);
    }

    /**
     * Uppercase two-digit bytes separated by spaces, e.g. A5 5A; an empty array gives an empty
     * string.
     */
    public static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) {
            if (out.length() > 0) out.append(' ');
            out.append(String.format("%02X", b & 0xff));
        }
        return out.toString();
    }

    public record Value(int address, byte[] data) {}
    public record Frame(int function, int address, byte[] data, byte[] raw) {
        public List<Value> values() {
            List<Value> result = new ArrayList<>();
            // Only read responses (function 0x42) carry register values; other functions yield an
            // empty list.
            if (function != 0x0042) return result;
            int pos = address;
            for (int i = 0; i < data.length;) {
                Integer size = SIZES.get(pos);
                // An unknown register or truncated value discards everything parsed, rather than
                // returning a prefix.
                if (size == null || i + size > data.length) return new ArrayList<>();
                result.add(new Value(pos, Arrays.copyOfRange(data, i, i + size)));
                pos += size;
                i += size;
            }
            return result;
        }
    }

    public static final class Stream {
        private byte[] pending = new byte[0];
        private final boolean rejectInterruptedNotification;
        /**
         * Counts partial frames dropped by the interrupted-notification rule.
         */
        public int discardedPartials;

        public Stream(boolean rejectInterruptedNotification) {
            this.rejectInterruptedNotification = rejectInterruptedNotification;
        }

        public Stream() {
            this(false);
        }

        public List<Frame> feed(byte[] data) {
            // A fresh complete read response while a partial frame is pending drops the partial
            if (rejectInterruptedNotification && pending.length > 0 && data.length >= 7 &&
                (data[0] & 0xff) == 0xa5 && data[1] == 0x5a &&
                (data[2] & 0xff) >= 8 && (data[3] & 0xff) == 0x42 &&
                (data[6] & 0xff) == (data[2] & 0xff) - 8) {
                pending = new byte[0];
                discardedPartials++;
            }
            byte[] buffer = Arrays.copyOf(pending, pending.length + data.length);
            System.arraycopy(data, 0, buffer, pending.length, data.length);
            List<Frame> result = new ArrayList<>();
            int pos = 0;
            // Three bytes are needed to read the length byte; a lone header stays pending.
            while (pos + 2 < buffer.length) {
                if ((buffer[pos] & 0xff) != 0xa5 || buffer[pos + 1] != 0x5a) {
                    pos++;
                    continue;
                }
                int length = buffer[pos + 2] & 0xff;
                // A length under 8 cannot hold header and trailer, so the pair is skipped and
                // scanning resumes.
                if (length < 8) {
                    pos += 2;
                    continue;
                }
                // An incomplete frame stops parsing; its bytes from pos are kept for the next
                // call.
                if (pos + length > buffer.length) break;
                byte[] raw = Arrays.copyOfRange(buffer, pos, pos + length);
                // A frame whose payload-length byte disagrees with its total length is skipped
                // whole; data excludes the 7-byte header and trailer, e.g. length 10 leaves 2 data
                // bytes.
                if ((raw[6] & 0xff) == length - 8) {
                    result.add(new Frame(raw[3] & 0xff, u16(raw, 4), Arrays.copyOfRange(raw, 7, length - 1), raw));
                }
                pos += length;
            }
            pending = Arrays.copyOfRange(buffer, pos, buffer.length);
            if (pending.length > 255) pending = new byte[0];
            return result;
        }
    }
}
