// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: the plug-in side
// of the host's CRPHrvChangeListener, with the same method.
package com.crrepa.ble.conn.listener;

public interface CRPHrvChangeListener {
    void onHrv(int hrv, long time);
}
