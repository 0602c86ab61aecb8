// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries; the real one talks
// to a watch over BLE. A scan reports the devices the phone's Bluetooth adapter has bonded (signal
// strength simulated), on the main thread, and completes at its timeout or on cancelScan().
package com.crrepa.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.crrepa.ble.conn.CRPBleDevice;
import com.crrepa.ble.scan.bean.CRPScanDevice;
import com.crrepa.ble.scan.callback.CRPScanCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CRPBleClient {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private final Map<String, CRPBleDevice> mDevices = new HashMap<>();
    private final Runnable mScanTimeout = this::finishScan;
    private CRPScanCallback mScanCallback;
    private List<CRPScanDevice> mFound;

    private CRPBleClient(Context context) {
        mContext = context;
    }

    public static CRPBleClient create(Context context) {
        return new CRPBleClient(context.getApplicationContext());
    }

    /** False when Bluetooth is off or a scan is running. */
    public boolean scanDevice(CRPScanCallback callback, long timeout) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled() || mScanCallback != null) {
            return false;
        }
        mScanCallback = callback;
        mFound = new ArrayList<>();
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice d : bonded) {
                CRPScanDevice found = new CRPScanDevice(d, -40 - mRandom.nextInt(50), scanRecord(d.getName()));
                mHandler.post(() -> {
                    if (mScanCallback == callback) {
                        mFound.add(found);
                        callback.onScanning(found);
                    }
                });
            }
        }
        mHandler.postDelayed(mScanTimeout, timeout);
        return true;
    }

    public void cancelScan() {
        mHandler.removeCallbacks(mScanTimeout);
        finishScan();
    }

    /** Null for a malformed address or with no Bluetooth; one device object per address. */
    public CRPBleDevice getBleDevice(String mac) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        synchronized (mDevices) {
            return mDevices.computeIfAbsent(mac, m -> new CRPBleDevice(adapter.getRemoteDevice(m)));
        }
    }

    private void finishScan() {
        CRPScanCallback callback = mScanCallback;
        if (callback != null) {
            mScanCallback = null;
            callback.onScanComplete(mFound);
        }
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** An advertising record: the flags, then the complete local name. */
    private static byte[] scanRecord(String name) {
        byte[] n = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(n.length, 26);
        byte[] record = new byte[5 + len];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (len + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, len);
        return record;
    }
}
