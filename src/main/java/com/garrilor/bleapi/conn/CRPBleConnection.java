package com.garrilor.bleapi.conn;

import com.garrilor.bleapi.conn.callback.CRPDeviceBondStateCallback;
import com.garrilor.bleapi.conn.listener.CRPBleConnectionStateListener;
import com.garrilor.bleapi.conn.listener.CRPBloodOxygenChangeListener;
import com.garrilor.bleapi.conn.listener.CRPBloodPressureChangeListener;
import com.garrilor.bleapi.conn.listener.CRPDeviceBatteryListener;
import com.garrilor.bleapi.conn.listener.CRPHeartRateChangeListener;
import com.garrilor.bleapi.conn.listener.CRPHrvChangeListener;
import com.garrilor.bleapi.conn.listener.CRPSleepChangeListener;
import com.garrilor.bleapi.conn.listener.CRPStepChangeListener;
import com.garrilor.bleapi.conn.listener.CRPStressListener;
import com.garrilor.bleapi.conn.listener.CRPTempChangeListener;

/**
 * BLE 连接接口。
 */
public interface CRPBleConnection {
    /**
     * 建立蓝牙连接。
     */
    boolean connect();

    /**
     * 关闭蓝牙连接。
     */
    void close();

    /**
     * 查询设备电量。
     */
    void queryDeviceBattery();

    /**
     * 订阅设备电量变化。
     */
    void subscribeDeviceBattery();

    /**
     * 单次心率测量。
     */
    void startMeasureOnceHeartRate();

    /**
     * 停止单次心率测量。
     */
    void stopMeasureOnceHeartRate();

    /**
     * 查询历史心率。
     */
    void queryHistoryHeartRate();

    /**
     * 开始测量血压。
     */
    void startMeasureBloodPressure();

    /**
     * 停止测量血压。
     */
    void stopMeasureBloodPressure();

    /**
     * 查询历史血压。
     */
    void queryHistoryBloodPressure();

    /**
     * 开始测量血氧。
     */
    void startMeasureBloodOxygen();

    /**
     * 停止测量血氧。
     */
    void stopMeasureBloodOxygen();

    /**
     * 查询历史血氧。
     */
    void queryHistoryBloodOxygen();

    /**
     * 开始测量体温。
     */
    void startMeasureTemp();

    /**
     * 停止测量体温。
     */
    void stopMeasureTemp();

    /**
     * 同步近 24H 体温。
     */
    void queryLast24HourTemp();

    /**
     * 开始压力会话。
     */
    void startMeasureStress();

    /**
     * 结束压力会话。
     */
    void stopMeasureStress();

    /**
     * 查询历史压力。
     */
    void queryHistoryStress();

    /**
     * 查询历史新版 HRV。
     */
    void queryHistoryNewHrv();

    /**
     * 同步睡眠。
     */
    void syncSleep();

    /**
     * 同步步数。
     */
    void syncStep();

    /**
     * 同步手机时间到设备。
     */
    void syncTime();

    /**
     * 创建蓝牙配对（createBond）。
     *
     * @param password 配对密码
     * @param callback 配对结果回调
     */
    void createBond(byte[] password, CRPDeviceBondStateCallback callback);

    /**
     * 订阅连接状态变化。
     */
    void setConnectionStateListener(CRPBleConnectionStateListener l);

    /**
     * 设置电量变化监听。
     */
    void setDeviceBatteryListener(CRPDeviceBatteryListener l);

    /**
     * 设置心率变化监听。
     */
    void setHeartRateChangeListener(CRPHeartRateChangeListener l);

    /**
     * 设置血压变化监听。
     */
    void setBloodPressureChangeListener(CRPBloodPressureChangeListener l);

    /**
     * 设置温度变化监听。
     */
    void setTempChangeListener(CRPTempChangeListener l);

    /**
     * 设置血氧变化监听。
     */
    void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener l);

    /**
     * 设置压力变化监听。
     */
    void setStressListener(CRPStressListener l);

    /**
     * 设置 HRV 变化监听。
     */
    void setHrvChangeListener(CRPHrvChangeListener l);

    /**
     * 设置睡眠变化监听。
     */
    void setSleepChangeListener(CRPSleepChangeListener l);

    /**
     * 设置步数变化监听。
     */
    void setStepChangeListener(CRPStepChangeListener l);
}
