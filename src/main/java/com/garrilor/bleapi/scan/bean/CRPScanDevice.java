package com.garrilor.bleapi.scan.bean;

import android.bluetooth.BluetoothDevice;

import com.garrilor.bleapi.internal.PluginBackedBean;

/**
 * plugin 侧扫描设备对象的宿主侧包装类。
 *
 * <ul>
 *   <li>{@link #getDevice()} → {@link android.bluetooth.BluetoothDevice}，类型不符时返回 null；</li>
 *   <li>{@link #getScanRecord()} → {@code byte[]}，类型不符时返回 null。</li>
 * </ul>
 */
public final class CRPScanDevice extends PluginBackedBean {

    private CRPScanDevice(Object plugin) {
        super(plugin);
    }

    /** 把 plugin 侧对象包装为宿主侧 bean。null safe。 */
    public static CRPScanDevice from(Object plugin) {
        // Null in, null out.
        return plugin == null ? null : new CRPScanDevice(plugin);
    }

    public int getRssi() {
        return getInt("getRssi");
    }

    public String getName() {
        return getString("getName");
    }

    /** 返回 plugin 侧的 BluetoothDevice。若 plugin 给的不是框架类型则返回 null。 */
    public BluetoothDevice getDevice() {
        Object v = call("getDevice");
        // Framework types are returned as-is with no conversion. Any other type gives null.
        return v instanceof BluetoothDevice ? (BluetoothDevice) v : null;
    }

    public String getMac() {
        BluetoothDevice d = getDevice();
        // Null when the plugin supplies no BluetoothDevice.
        return d == null ? null : d.getAddress();
    }

    /** 返回 plugin 透传的原始广播负载。 */
    public byte[] getScanRecord() {
        Object v = call("getScanRecord");
        // Returns the same array reference it received from the plugin.
        return v instanceof byte[] ? (byte[]) v : null;
    }

}
