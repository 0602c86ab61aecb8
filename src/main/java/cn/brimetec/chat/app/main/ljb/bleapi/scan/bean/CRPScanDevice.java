/*
 * Wraps a plugin-side scan result and exposes its signal strength, name, Bluetooth device, MAC
 * address and advertisement bytes. The inherited getInt, getString and call helpers look these up
 * by method name, and a value of the wrong type comes back as null.
 */
package cn.brimetec.chat.app.main.ljb.bleapi.scan.bean;

import android.bluetooth.BluetoothDevice;

import com.garrilor.bleapi.internal.PluginBackedBean;

public final class CRPScanDevice extends PluginBackedBean {
    private CRPScanDevice(Object plugin) {
        super(plugin);
    }

    public static CRPScanDevice from(Object plugin) {
        // A null plugin yields null instead of a wrapper around nothing.
        return plugin == null ? null : new CRPScanDevice(plugin);
    }

    /**
     * 获取蓝牙信号值
     */
    public int getRssi() {
        return getInt("getRssi");
    }

    /**
     * 获取蓝牙名称
     */
    public String getName() {
        return getString("getName");
    }

    /**
     * 获取 BluetoothDevice
     */
    public BluetoothDevice getDevice() {
        Object value = call("getDevice");
        // Any value that is not a BluetoothDevice, including null, becomes null rather than
        // causing a ClassCastException.
        return value instanceof BluetoothDevice ? (BluetoothDevice) value : null;
    }

    /**
     * 获取 mac
     */
    public String getMac() {
        BluetoothDevice device = getDevice();
        // A missing device gives a null MAC address.
        return device == null ? null : device.getAddress();
    }

    /**
     * 获取蓝牙广播数据
     */
    public byte[] getScanRecord() {
        Object value = call("getScanRecord");
        return value instanceof byte[] ? (byte[]) value : null;
    }
}
