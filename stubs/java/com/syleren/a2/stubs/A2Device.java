/*
 * Keeps one simulated peripheral in the static current field, which A2Gatt consults to route
 * writes. Each write is handled 8 ms later on the main looper, and a tick that reschedules itself
 * every 20 ms moves the handle, advertises while unconnected and sends telemetry once streaming is
 * set.
 */
package com.syleren.a2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.syleren.a2.planarpour.A2Protocol;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Stand-in for the A2 planar robot (a device): plays the BLE peripheral on Robolectric's Bluetooth
 * shadows. It advertises as SY_A2-7F01, offers service 0000180a with characteristic 00002ad9
 * (write and notify, descriptor 00002902), takes the app's frames and, once initialised (register
 * 0 = 02), streams telemetry every 20 ms: combined position 0xbc (valid bit set), motor position
 * 0x23, raw force 0x2b (a resting offset plus small noise), zero reference 0x2f (the
 * last zero written), safety 0x21 and the alarm registers 0x3a, 0x4e, 0x6b, 0x10. A control write
 * (0x53) is echoed back as one 9-byte block at 0x53 (mode 0x53 and parameters 0x54), as is a
 * read(0x53, 9). Modes 1, 6 and 19 drive the handle in a straight line to their target; mode 0
 * leaves it where it is, a pause stops it. Runs on the main looper, so on Robolectric's clock.
 */
public final class A2Device {
    public static final String NAME = "SY_A2-7F01", ADDRESS = "A2:00:00:00:7F:01";
    static final UUID SERVICE = UUID.fromString(A2Protocol.SERVICE), CHARACTERISTIC = UUID.fromString(A2Protocol.CHARACTERISTIC),
            CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Only the latest install is reachable here, so an earlier instance keeps rescheduling its
     * tick but A2Gatt no longer passes it writes.
     */
    static A2Device current;

    /** MTU the device agrees to at most. */
    public int mtu = 247;
    /** While false, writes get no answer (a stalled link). */
    public boolean answersWrites = true;
    public double x = 565, y = 520;
    public int mode = -1, fence;
    public final int[] parameters = new int[4];
    public int refX, refY;
    public boolean streaming;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final A2Protocol.Stream incoming = new A2Protocol.Stream();
    private double targetX = Double.NaN, targetY = Double.NaN, speed;
    private long step;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;

    private A2Device(Context context) {
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connecting);
        main.post(this::tick);
    }

    /** Switches the device on: it advertises and answers a connection. */
    public static A2Device install(Context context) { return current = new A2Device(context); }

    private void connecting(BluetoothGatt next) {
        gatt = next;
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(next).addDiscoverableService(service);
        shadowOf(next).allowCharacteristicNotification(characteristic);
        main.postDelayed(next::connect, 10);
    }

    /** Raises the fence alarm: the handle has been pushed out of the training area. */
    public void raiseFence() { fence = 1; moveHandle(565, 660); }

    /** The operator moves the handle; the fence alarm clears once it is back in the training area. */
    public void moveHandle(double toX, double toY) { x = toX; y = toY; targetX = targetY = Double.NaN; }

    void written(BluetoothGatt source, byte[] frame) {
        main.postDelayed(() -> {
            // A write from a GATT object that a newer connection has replaced is dropped without
            // an answer.
            if (source != gatt) return;
            // A read request (0x42) carries the wanted length in its length byte, so the frame
            // parser would drop it as malformed; it is answered here.
            if (frame.length == 8 && frame[3] == 0x42) read(A2Protocol.u16(frame, 4), frame[6] & 0xff);
            else for (A2Protocol.Frame received : incoming.feed(frame)) apply(received);
            if (answersWrites) shadowOf(source).getGattCallback().onCharacteristicWrite(source, characteristic, BluetoothGatt.GATT_SUCCESS);
        }, 8);
    }

    private void apply(A2Protocol.Frame frame) {
        byte[] data = frame.data();
        switch (frame.address()) {
            case 0x0000 -> streaming |= data.length == 1 && data[0] == 2;
            case 0x005c -> { mode = -1; targetX = targetY = Double.NaN; }
            case 0x002f -> { refX = A2Protocol.u16(data, 0); refY = A2Protocol.u16(data, 2); }
            case 0x0053 -> {
                mode = data[0] & 0xff;
                for (int i = 0; i < 4; i++) parameters[i] = A2Protocol.u16(data, 1 + 2 * i);
                targetX = targetY = Double.NaN;
                // Mode 6 carries its target in the speed and resistance fields, modes 1 and 19
                // (self-check move) in resistance and scalar.
                if (mode == 6) { targetX = parameters[1]; targetY = parameters[2]; speed = 40.0 * parameters[0]; }
                else if (mode == 1 || mode == 19) { targetX = parameters[2]; targetY = parameters[3]; speed = mode == 19 ? 250 : 60 + 60.0 * parameters[1]; }
                send(controlBlock());
            }
            default -> { }
        }
    }

    private void read(int address, int length) {
        if (address == 0x53 && length == 9) send(controlBlock());
        else if (address == 0x118) send(reply(0x118, java.util.Arrays.copyOf("A2-STAND-IN 1.0".getBytes(StandardCharsets.US_ASCII), length)));
        else if (address == 0x182) send(reply(0x182, u16(120, 135)));
    }

    private byte[] controlBlock() {
        byte[] block = new byte[9];
        block[0] = (byte) Math.max(mode, 0);
        System.arraycopy(u16(parameters[0], parameters[1], parameters[2], parameters[3]), 0, block, 1, 8);
        return reply(0x53, block);
    }

    private static byte[] u16(int... values) {
        byte[] out = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) { out[2 * i] = (byte) values[i]; out[2 * i + 1] = (byte) (values[i] >> 8); }
        return out;
    }

    private static byte[] u32(long... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) for (int b = 0; b < 4; b++) out[4 * i + b] = (byte) (values[i] >> (8 * b));
        return out;
    }

    /** A read-response frame (0x42) carrying registers from address on. */
    static byte[] reply(int address, byte[] data) {
        byte[] frame = new byte[data.length + 8];
        frame[0] = (byte) 0xa5; frame[1] = 0x5a; frame[2] = (byte) frame.length; frame[3] = 0x42;
        frame[4] = (byte) address; frame[5] = (byte) (address >> 8); frame[6] = (byte) data.length;
        System.arraycopy(data, 0, frame, 7, data.length);
        frame[frame.length - 1] = (byte) 0xff;
        return frame;
    }

    private void send(byte[] packet) {
        BluetoothGatt target = gatt;
        if (target == null || !shadowOf(target).isConnected()) return;
        shadowOf(target).getGattCallback().onCharacteristicChanged(target, characteristic, packet);
    }

    private void tick() {
        step++;
        if (!Double.isNaN(targetX)) {
            // Each 20 ms tick covers speed × 0.02 units, so mode 19 (speed 250) moves 5 units per
            // tick and mode 6 with a speed field of 1 moves 0.8.
            double dx = targetX - x, dy = targetY - y, distance = Math.hypot(dx, dy), travel = speed * 0.02;
            if (distance <= travel) { x = targetX; y = targetY; targetX = targetY = Double.NaN; }
            else { x += dx / distance * travel; y += dy / distance * travel; }
        }
        if (fence > 0 && com.syleren.a2.watersort.device.DeviceWorkspace.training(x, y)) fence = 0;
        if (gatt == null || !shadowOf(gatt).isConnected()) advertise();
        else if (streaming) send(telemetry());
        main.postDelayed(this::tick, 20);
    }

    private byte[] telemetry() {
        // Positions go out in tenths, so the resting x of 565 is sent as 5650.
        long tenthX = Math.round(x * 10), tenthY = Math.round(y * 10);
        // Resting force offset with noise of a few units.
        int noiseX = (int) (step * 7 % 11) - 5, noiseY = (int) (step * 5 % 9) - 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] registers = new byte[18];
        registers[0] = (byte) fence;
        System.arraycopy(u16((int) tenthX, (int) tenthY), 0, registers, 2, 4);
        System.arraycopy(u16(2000 + noiseX, 2100 + noiseY), 0, registers, 10, 4);
        System.arraycopy(u16(refX, refY), 0, registers, 14, 4);
        out.writeBytes(reply(0x21, registers));
        out.writeBytes(reply(0x3a, new byte[6]));
        out.writeBytes(reply(0x4e, new byte[2]));
        out.writeBytes(reply(0x6b, new byte[1]));
        out.writeBytes(reply(0x10, new byte[1]));
        byte[] combined = new byte[12];
        System.arraycopy(u32(tenthX, tenthY), 0, combined, 0, 8);
        combined[10] = 8;
        out.writeBytes(reply(0xbc, combined));
        return out.toByteArray();
    }

    private void advertise() {
        if (adapter.getBluetoothLeScanner() == null) return;
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[name.length + 2];
        record[0] = (byte) (name.length + 1); record[1] = 0x09;
        System.arraycopy(name, 0, record, 2, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -48, SystemClock.elapsedRealtimeNanos());
        for (ScanCallback callback : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()))
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

}
