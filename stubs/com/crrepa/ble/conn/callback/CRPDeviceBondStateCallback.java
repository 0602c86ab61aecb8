// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: the plug-in side
// of the host's CRPDeviceBondStateCallback, with the same method.
package com.crrepa.ble.conn.callback;

public interface CRPDeviceBondStateCallback {
    void onBondResult(boolean bonded);
}
