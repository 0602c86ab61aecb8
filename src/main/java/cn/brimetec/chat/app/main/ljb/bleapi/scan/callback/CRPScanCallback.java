/*
 * Receives scan events: each device as it is found, then the full result list once scanning ends.
 */
package cn.brimetec.chat.app.main.ljb.bleapi.scan.callback;

import com.garrilor.bleapi.scan.bean.CRPScanDevice;

import java.util.List;

public interface CRPScanCallback {
    /**
     * 正在搜索
     */
    void onScanning(CRPScanDevice scanResult);

    /**
     * 搜索结束
     */
    void onScanComplete(List<CRPScanDevice> results);
}
