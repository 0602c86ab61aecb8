package com.garrilor.bleapi.conn.listener;

/**
 * 睡眠监听：同步到的每晚睡眠回调一次。
 */
public interface CRPSleepChangeListener {
    /**
     * @param deepMinutes  深睡（分钟）
     * @param lightMinutes 浅睡（分钟）
     * @param awakeMinutes 清醒（分钟）
     * @param time         醒来时间（毫秒时间戳）
     */
    void onSleep(int deepMinutes, int lightMinutes, int awakeMinutes, long time);
}
