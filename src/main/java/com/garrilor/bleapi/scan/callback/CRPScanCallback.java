package com.garrilor.bleapi.scan.callback;

import com.garrilor.bleapi.scan.bean.CRPScanDevice;

import java.util.List;

/**
 * 扫描结果的回调接口，回调参数为宿主侧包装类 {@link CRPScanDevice}。
 */
public interface CRPScanCallback {

    /** 每搜到一个设备时回调。 */
    void onScanning(CRPScanDevice bleDevice);

    /** 搜索结束，列表为搜到的设备。 */
    void onScanComplete(List<CRPScanDevice> bleDeviceList);
}
