package com.garrilor.bleapi.conn.listener;

/**
 * 体温监听：测量结果和近 24H 体温的每条记录各回调一次。
 */
public interface CRPTempChangeListener {
    /**
     * @param temp      体温（℃）
     * @param time      测量时间（毫秒时间戳）
     */
    void onTemp(float temp, long time);
}
