// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries; the real one
// exchanges commands with the watch. Here the watch is simulated: only a watch the phone's Bluetooth
// adapter has bonded is in reach; each measurement answers its listener after MEASURE_MS with a random
// reading in a physiological range, each history query with a few such records, all on the main
// thread and only while connected.
package com.crrepa.ble.conn;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.crrepa.ble.conn.callback.CRPDeviceBondStateCallback;
import com.crrepa.ble.conn.listener.CRPBleConnectionStateListener;
import com.crrepa.ble.conn.listener.CRPBloodOxygenChangeListener;
import com.crrepa.ble.conn.listener.CRPBloodPressureChangeListener;
import com.crrepa.ble.conn.listener.CRPDeviceBatteryListener;
import com.crrepa.ble.conn.listener.CRPHeartRateChangeListener;
import com.crrepa.ble.conn.listener.CRPHrvChangeListener;
import com.crrepa.ble.conn.listener.CRPSleepChangeListener;
import com.crrepa.ble.conn.listener.CRPStepChangeListener;
import com.crrepa.ble.conn.listener.CRPStressListener;
import com.crrepa.ble.conn.listener.CRPTempChangeListener;

import java.util.Random;
import java.util.function.LongConsumer;

public class CRPBleConnection {
    private static final long MEASURE_MS = 3000;
    private static final long BATTERY_PERIOD_MS = 60_000;
    private static final long HOUR_MS = 3_600_000L;
    private static final long DAY_MS = 24 * HOUR_MS;

    private final BluetoothDevice mDevice;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private volatile int mState = BluetoothProfile.STATE_DISCONNECTED;
    private final int mBattery;

    private CRPBleConnectionStateListener mStateListener;
    private CRPDeviceBatteryListener mBatteryListener;
    private CRPHeartRateChangeListener mHeartRateListener;
    private CRPBloodPressureChangeListener mBloodPressureListener;
    private CRPTempChangeListener mTempListener;
    private CRPBloodOxygenChangeListener mBloodOxygenListener;
    private CRPStressListener mStressListener;
    private CRPHrvChangeListener mHrvListener;
    private CRPSleepChangeListener mSleepListener;
    private CRPStepChangeListener mStepListener;

    private final Runnable mHeartRate = () -> heartRate(now());
    private final Runnable mBloodPressure = () -> bloodPressure(now());
    private final Runnable mBloodOxygen = () -> bloodOxygen(now());
    private final Runnable mTemp = () -> temp(now());
    private final Runnable mStress = () -> stress(now());
    private final Runnable mBatteryTick = new Runnable() {
        @Override
        public void run() {
            battery();
            mHandler.postDelayed(this, BATTERY_PERIOD_MS);
        }
    };

    CRPBleConnection(BluetoothDevice device) {
        mDevice = device;
        mBattery = 30 + mRandom.nextInt(71);
    }

    /** False when Bluetooth is off or the watch is not bonded (out of reach). */
    public boolean connect() {
        if (isConnected()) {
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return false;
        }
        boolean inReach = adapter.getBondedDevices().contains(mDevice);
        setState(BluetoothProfile.STATE_CONNECTING);
        setState(inReach ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED);
        return inReach;
    }

    public void close() {
        mHandler.removeCallbacksAndMessages(null);
        if (mState != BluetoothProfile.STATE_DISCONNECTED) {
            setState(BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    boolean isConnected() {
        return mState == BluetoothProfile.STATE_CONNECTED;
    }

    public void queryDeviceBattery() {
        send(this::battery, 0);
    }

    public void subscribeDeviceBattery() {
        mHandler.removeCallbacks(mBatteryTick);
        send(mBatteryTick, BATTERY_PERIOD_MS);
    }

    public void startMeasureOnceHeartRate() {
        measure(mHeartRate);
    }

    public void stopMeasureOnceHeartRate() {
        mHandler.removeCallbacks(mHeartRate);
    }

    public void queryHistoryHeartRate() {
        history(6, HOUR_MS, this::heartRate);
    }

    public void startMeasureBloodPressure() {
        measure(mBloodPressure);
    }

    public void stopMeasureBloodPressure() {
        mHandler.removeCallbacks(mBloodPressure);
    }

    public void queryHistoryBloodPressure() {
        history(6, HOUR_MS, this::bloodPressure);
    }

    public void startMeasureBloodOxygen() {
        measure(mBloodOxygen);
    }

    public void stopMeasureBloodOxygen() {
        mHandler.removeCallbacks(mBloodOxygen);
    }

    public void queryHistoryBloodOxygen() {
        history(6, HOUR_MS, this::bloodOxygen);
    }

    public void startMeasureTemp() {
        measure(mTemp);
    }

    public void stopMeasureTemp() {
        mHandler.removeCallbacks(mTemp);
    }

    public void queryLast24HourTemp() {
        history(6, 4 * HOUR_MS, this::temp);
    }

    public void startMeasureStress() {
        measure(mStress);
    }

    public void stopMeasureStress() {
        mHandler.removeCallbacks(mStress);
    }

    public void queryHistoryStress() {
        history(6, HOUR_MS, this::stress);
    }

    public void queryHistoryNewHrv() {
        history(6, HOUR_MS, t -> {
            if (mHrvListener != null) {
                mHrvListener.onHrv(between(20, 80), t);
            }
        });
    }

    public void syncSleep() {
        history(3, DAY_MS, t -> {
            if (mSleepListener != null) {
                mSleepListener.onSleep(between(60, 120), between(180, 270), between(5, 30), t);
            }
        });
    }

    public void syncStep() {
        history(3, DAY_MS, t -> {
            int steps = between(2000, 12000);
            if (mStepListener != null) {
                mStepListener.onStep(steps, steps * 7 / 10, steps / 25, t);
            }
        });
    }

    /** Sets the watch's clock to the phone's; the simulated watch already reads the phone's clock. */
    public void syncTime() {
    }

    /** Reports whether the phone and the watch are bonded once createBond() has run. */
    public void createBond(byte[] password, CRPDeviceBondStateCallback callback) {
        if (!isConnected()) {
            return;
        }
        if (mDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
            mDevice.setPin(password);
            mDevice.createBond();
        }
        boolean bonded = mDevice.getBondState() == BluetoothDevice.BOND_BONDED;
        mHandler.post(() -> callback.onBondResult(bonded));
    }

    public void setConnectionStateListener(CRPBleConnectionStateListener l) {
        mStateListener = l;
    }

    public void setDeviceBatteryListener(CRPDeviceBatteryListener l) {
        mBatteryListener = l;
    }

    public void setHeartRateChangeListener(CRPHeartRateChangeListener l) {
        mHeartRateListener = l;
    }

    public void setBloodPressureChangeListener(CRPBloodPressureChangeListener l) {
        mBloodPressureListener = l;
    }

    public void setTempChangeListener(CRPTempChangeListener l) {
        mTempListener = l;
    }

    public void setBloodOxygenChangeListener(CRPBloodOxygenChangeListener l) {
        mBloodOxygenListener = l;
    }

    public void setStressListener(CRPStressListener l) {
        mStressListener = l;
    }

    public void setHrvChangeListener(CRPHrvChangeListener l) {
        mHrvListener = l;
    }

    public void setSleepChangeListener(CRPSleepChangeListener l) {
        mSleepListener = l;
    }

    public void setStepChangeListener(CRPStepChangeListener l) {
        mStepListener = l;
    }

    /** The listener set when the change is delivered is told. */
    private void setState(int state) {
        mState = state;
        mHandler.post(() -> {
            if (mStateListener != null) {
                mStateListener.onConnectionStateChange(state);
            }
        });
    }

    private void send(Runnable r, long delay) {
        if (isConnected()) {
            mHandler.postDelayed(r, delay);
        }
    }

    private void measure(Runnable r) {
        mHandler.removeCallbacks(r);
        send(r, MEASURE_MS);
    }

    /** count records, step apart, the newest one step before now, oldest first. */
    private void history(int count, long step, LongConsumer record) {
        long end = now();
        send(() -> {
            for (int i = count; i >= 1; i--) {
                record.accept(end - i * step);
            }
        }, 0);
    }

    private void battery() {
        if (mBatteryListener != null) {
            mBatteryListener.onDeviceBattery(mBattery);
        }
    }

    private void heartRate(long time) {
        if (mHeartRateListener != null) {
            mHeartRateListener.onHeartRate(between(55, 100), time);
        }
    }

    private void bloodPressure(long time) {
        if (mBloodPressureListener != null) {
            mBloodPressureListener.onBloodPressure(between(100, 135), between(60, 85), time);
        }
    }

    private void bloodOxygen(long time) {
        if (mBloodOxygenListener != null) {
            mBloodOxygenListener.onBloodOxygen(between(95, 99), time);
        }
    }

    private void temp(long time) {
        if (mTempListener != null) {
            mTempListener.onTemp(36.0f + between(0, 12) / 10f, time);
        }
    }

    private void stress(long time) {
        if (mStressListener != null) {
            mStressListener.onStress(between(10, 70), time);
        }
    }

    private int between(int low, int high) {
        return low + mRandom.nextInt(high - low + 1);
    }

    private long now() {
        return System.currentTimeMillis();
    }
}
