// Stand-in for the watch SDK (com.crrepa.ble) that the crpblelib plug-in carries: the plug-in side
// of the host's CRPStepChangeListener, with the same method.
package com.crrepa.ble.conn.listener;

public interface CRPStepChangeListener {
    void onStep(int steps, int distance, int calories, long time);
}
