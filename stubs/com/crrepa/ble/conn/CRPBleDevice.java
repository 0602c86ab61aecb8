// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: a watch known by
// its address; connect() opens its (simulated) connection.
package com.crrepa.ble.conn;

import android.bluetooth.BluetoothDevice;

public class CRPBleDevice {
    private final BluetoothDevice mDevice;
    private CRPBleConnection mConnection;

    public CRPBleDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public synchronized CRPBleConnection connect() {
        if (mConnection == null) {
            mConnection = new CRPBleConnection(mDevice);
        }
        mConnection.connect();
        return mConnection;
    }

    public synchronized void disconnect() {
        if (mConnection != null) {
            mConnection.close();
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getMacAddress() {
        return mDevice.getAddress();
    }

    public synchronized boolean isConnected() {
        return mConnection != null && mConnection.isConnected();
    }
}
