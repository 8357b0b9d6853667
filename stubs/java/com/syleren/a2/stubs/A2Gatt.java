/*
 * Writes reach A2Device.current only if it holds this link; descriptor writes ignore their value
 * and always succeed; requestMtu always returns true, agreeing to 23 without a device.
 */
package com.syleren.a2.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Part of the A2 device stand-in: the GATT link to it. Robolectric's own GATT shadow does not
 * answer characteristic writes or API 33 descriptor writes; here they reach A2Device, which
 * answers them, and the MTU is what the device agrees to.
 */
@Implements(BluetoothGatt.class)
public class A2Gatt extends ShadowBluetoothGatt {
    @RealObject private BluetoothGatt real;

    @Implementation
    @Override
    protected int writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int writeType) {
        A2Device device = A2Device.current;
        if (device == null || device.gatt != real) return BluetoothGatt.GATT_FAILURE;
        device.written(real, value.clone());
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Implementation
    @Override
    protected int writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value) {
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> getGattCallback().onDescriptorWrite(real, descriptor, BluetoothGatt.GATT_SUCCESS), 5);
        return BluetoothGatt.GATT_SUCCESS;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int requested) {
        int agreed = A2Device.current == null ? 23 : Math.min(requested, A2Device.current.mtu);
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> getGattCallback().onMtuChanged(real, agreed, BluetoothGatt.GATT_SUCCESS), 5);
        return true;
    }
}
