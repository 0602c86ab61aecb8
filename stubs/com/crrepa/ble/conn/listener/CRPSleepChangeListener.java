// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: the plug-in side
// of the host's CRPSleepChangeListener, with the same method.
package com.crrepa.ble.conn.listener;

public interface CRPSleepChangeListener {
    void onSleep(int deepMinutes, int lightMinutes, int awakeMinutes, long time);
}
