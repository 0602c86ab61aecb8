package com.garrilor.bleapi.conn.callback;

/**
 * 配对（createBond）结果回调。
 */
public interface CRPDeviceBondStateCallback {
    /**
     * @param bonded 是否已配对
     */
    void onBondResult(boolean bonded);
}
