// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: the plug-in side
// of the host's CRPStressListener, with the same method.
package com.crrepa.ble.conn.listener;

public interface CRPStressListener {
    void onStress(int stress, long time);
}
