package com.garrilor.bleapi.conn.listener;

/**
 * HRV 监听：历史 HRV 的每条记录回调一次。
 */
public interface CRPHrvChangeListener {
    /**
     * @param hrv       心率变异性（ms）
     * @param time      测量时间（毫秒时间戳）
     */
    void onHrv(int hrv, long time);
}
