// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: the plug-in side
// of the host's CRPBloodPressureChangeListener, with the same method.
package com.crrepa.ble.conn.listener;

public interface CRPBloodPressureChangeListener {
    void onBloodPressure(int sbp, int dbp, long time);
}
