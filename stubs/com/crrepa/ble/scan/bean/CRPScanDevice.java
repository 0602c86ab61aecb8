// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: a device found by
// a scan, with its signal strength and advertising record.
package com.crrepa.ble.scan.bean;

import android.bluetooth.BluetoothDevice;

public class CRPScanDevice {
    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final byte[] mScanRecord;

    public CRPScanDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
    }

    public int getRssi() {
        return mRssi;
    }

    public String getName() {
        return mDevice.getName();
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }
}
