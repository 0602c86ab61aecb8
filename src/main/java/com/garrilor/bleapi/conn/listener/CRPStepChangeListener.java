package com.garrilor.bleapi.conn.listener;

/**
 * 步数监听：同步到的每天步数回调一次。
 */
public interface CRPStepChangeListener {
    /**
     * @param steps     步数
     * @param distance  距离（米）
     * @param calories  热量（千卡）
     * @param time      统计时间（毫秒时间戳）
     */
    void onStep(int steps, int distance, int calories, long time);
}
