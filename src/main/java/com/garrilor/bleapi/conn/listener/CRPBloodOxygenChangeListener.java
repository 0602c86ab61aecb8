package com.garrilor.bleapi.conn.listener;

/**
 * 血氧监听：测量结果和历史血氧的每条记录各回调一次。
 */
public interface CRPBloodOxygenChangeListener {
    /**
     * @param bloodOxygen 血氧饱和度（%）
     * @param time        测量时间（毫秒时间戳）
     */
    void onBloodOxygen(int bloodOxygen, long time);
}
