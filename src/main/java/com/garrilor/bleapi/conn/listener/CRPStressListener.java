package com.garrilor.bleapi.conn.listener;

/**
 * 压力监听：会话结果和历史压力的每条记录各回调一次。
 */
public interface CRPStressListener {
    /**
     * @param stress    压力值（0-100）
     * @param time      测量时间（毫秒时间戳）
     */
    void onStress(int stress, long time);
}
