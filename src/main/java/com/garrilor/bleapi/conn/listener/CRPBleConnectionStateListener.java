package com.garrilor.bleapi.conn.listener;

/**
 * 连接状态监听。
 */
public interface CRPBleConnectionStateListener {
    /**
     * @param newState 新的连接状态（BluetoothProfile.STATE_*）
     */
    void onConnectionStateChange(int newState);
}
