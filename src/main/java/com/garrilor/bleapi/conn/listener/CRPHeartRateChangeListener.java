package com.garrilor.bleapi.conn.listener;

/**
 * 心率监听：单次测量的结果和历史心率的每条记录各回调一次。
 */
public interface CRPHeartRateChangeListener {
    /**
     * @param heartRate 心率（次/分）
     * @param time      测量时间（毫秒时间戳）
     */
    void onHeartRate(int heartRate, long time);
}
