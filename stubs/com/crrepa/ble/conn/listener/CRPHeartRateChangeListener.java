// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: the plug-in side
// of the host's CRPHeartRateChangeListener, with the same method.
package com.crrepa.ble.conn.listener;

public interface CRPHeartRateChangeListener {
    void onHeartRate(int heartRate, long time);
}
