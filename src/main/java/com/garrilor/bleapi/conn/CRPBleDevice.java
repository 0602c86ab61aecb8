package com.garrilor.bleapi.conn;

import android.bluetooth.BluetoothDevice;

/**
 * BLE 设备接口。
 * <p>
 * 经 {@link #connect()} 取得连接句柄后操作设备。
 */
public interface CRPBleDevice {
    /**
     * 连接设备，返回连接句柄。
     *
     * @return 连接句柄
     */
    CRPBleConnection connect();

    /**
     * 断开设备连接。
     */
    void disconnect();

    /**
     * 返回底层蓝牙设备句柄。
     */
    BluetoothDevice getBluetoothDevice();

    /**
     * 获取设备名称。
     */
    String getName();

    /**
     * 获取设备 MAC 地址。
     */
    String getMacAddress();

    /**
     * 是否已连接。
     */
    boolean isConnected();
}
