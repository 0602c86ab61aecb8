// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: the plug-in side
// of the host's CRPBloodOxygenChangeListener, with the same method.
package com.crrepa.ble.conn.listener;

public interface CRPBloodOxygenChangeListener {
    void onBloodOxygen(int bloodOxygen, long time);
}
