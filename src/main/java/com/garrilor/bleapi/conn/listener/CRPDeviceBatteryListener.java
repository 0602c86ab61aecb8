package com.garrilor.bleapi.conn.listener;

/**
 * 电量监听：查询结果和订阅后的每次变化。
 */
public interface CRPDeviceBatteryListener {
    /**
     * @param battery 电量（0-100）
     */
    void onDeviceBattery(int battery);
}
