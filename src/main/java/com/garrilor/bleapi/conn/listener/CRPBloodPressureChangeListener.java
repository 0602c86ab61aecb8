package com.garrilor.bleapi.conn.listener;

/**
 * 血压监听：测量结果和历史血压的每条记录各回调一次。
 */
public interface CRPBloodPressureChangeListener {
    /**
     * @param sbp       收缩压（mmHg）
     * @param dbp       舒张压（mmHg）
     * @param time      测量时间（毫秒时间戳）
     */
    void onBloodPressure(int sbp, int dbp, long time);
}
