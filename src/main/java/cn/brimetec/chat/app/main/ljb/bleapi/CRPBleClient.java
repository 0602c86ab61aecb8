/*
 * Thin facade that forwards BLE scanning and device lookup to a plugin client loaded at runtime,
 * invoking it through BleBridge by method name. create must come first because it initializes
 * BleRuntime. Each call looks up the plugin client again, so before the plugin is ready a scan
 * returns false, cancelScan does nothing, and getBleDevice yields a placeholder. The status
 * methods report BleRuntime's load state and map its last error to short messages for the UI.
 */
package cn.brimetec.chat.app.main.ljb.bleapi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garrilor.bleapi.conn.CRPBleConnection;
import com.garrilor.bleapi.conn.CRPBleDevice;
import com.garrilor.bleapi.internal.BleBridge;
import com.garrilor.bleapi.internal.BleRuntime;
import com.garrilor.bleapi.scan.callback.CRPScanCallback;

/**
 * BLE 客户端（桥接门面）。
 * <p>
 * 调用透传给运行时加载的插件客户端实例，参数与返回值经桥接层 {@code BleBridge} 转换。
 */
public final class CRPBleClient {
    /**
     * Application context, so the facade keeps no caller context; it is passed on each delegate
     * lookup.
     */
    private final Context mContext;

    private CRPBleClient(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 创建 BLE 客户端并初始化插件运行时。
     */
    public static CRPBleClient create(Context context) {
        CRPBleClient client = new CRPBleClient(context);
        // Runtime initialization happens here, which is why the constructor is private and create
        // is the only way to get an instance.
        BleRuntime.init(client.mContext);
        return client;
    }

    /**
     * 扫描设备 (callback 为宿主 CRPScanCallback，自动桥接给插件)。
     */
    public boolean scanDevice(CRPScanCallback callback, long timeout) {
        Object delegate = delegate();
        if (delegate == null) {
            return false;
        }
        Object result = BleBridge.invokePlugin(delegate, CRPBleClient.class, "scanDevice", callback, timeout);
        // Any result that is not a Boolean, including null, becomes false.
        return result instanceof Boolean && (Boolean) result;
    }

    /**
     * 取消扫描。
     */
    public void cancelScan() {
        Object delegate = delegate();
        if (delegate == null) {
            return;
        }
        BleBridge.invokePlugin(delegate, CRPBleClient.class, "cancelScan");
    }

    /**
     * 获取 BLE 设备对象（插件实例取不到时返回不可用占位实例）。
     */
    public CRPBleDevice getBleDevice(String mac) {
        Object delegate = delegate();
        if (delegate != null) {
            Object result = BleBridge.invokePlugin(delegate, CRPBleClient.class, "getBleDevice", mac);
            if (result != null) {
                // The plugin object is converted to the host CRPBleDevice type before the cast.
                return (CRPBleDevice) BleBridge.toHost(result, CRPBleDevice.class, CRPBleDevice.class);
            }
        }
        // Callers always receive a non-null device; the placeholder returns null from connect, so
        // callers must check the connection it returns.
        return new UnavailableDevice();
    }

    /**
     * 蓝牙插件是否已加载就绪。
     *
     * @return 是否可用
     */
    public boolean isReady() {
        return BleRuntime.isReady();
    }

    /**
     * 插件是否正在加载中。
     *
     * @return 是否加载中
     */
    public boolean isPluginLoading() {
        // Ready takes precedence over loading: a runtime that reports both gives false.
        return !BleRuntime.isReady() && BleRuntime.isLoading();
    }

    /**
     * 插件加载进度。
     *
     * @return 进度
     */
    public int getPluginProgress() {
        return BleRuntime.getProgress();
    }

    /**
     * 插件加载失败原因（null=未失败）。
     *
     * @return 错误信息
     */
    public String getPluginError() {
        return BleRuntime.getLastError();
    }

    /**
     * 插件加载失败的简短提示（供 UI 直接显示；未失败返回 null）。仅做关键字映射，
     * 不改原始错误；更精细的定位看 {@link #getPluginError()}。
     *
     * @return 简短提示
     */
    public String getPluginErrorBrief() {
        String err = BleRuntime.getLastError();
        if (err == null || err.isEmpty()) {
            return null;
        }
        // The checks run in order and the first match wins; for example, an error containing both
        // "404" and "Timeout" yields the 403 message only if it also contains "403", otherwise the
        // 404 message.
        if (err.contains("403") || err.contains("DownloadForbidden")) {
            return "插件服务器拒绝下载（HTTP 403）";
        }
        if (err.contains("404")) {
            return "插件下载地址不存在（HTTP 404）";
        }
        if (err.contains("SHA-256") || err.contains("校验")) {
            return "插件包校验失败";
        }
        // "imeout" matches both "Timeout" and "timeout".
        if (err.contains("SocketTimeout") || err.contains("imeout")) {
            return "插件下载超时";
        }
        if (err.contains("UnknownHost") || err.contains("Connect") || err.contains("Network")) {
            return "插件下载失败";
        }
        if (err.contains("清单")) {
            return "未找到插件清单";
        }
        // Any non-empty error that matches no keyword gets this generic message.
        return "插件加载失败";
    }

    /**
     * 取当前插件客户端实例，插件未就绪返回 null。
     */
    private Object delegate() {
        // The client is not cached, so a change in plugin readiness takes effect on the next call.
        return BleRuntime.pluginClient(mContext);
    }

    /**
     * Placeholder with no device behind it: every getter returns null, isConnected is false and
     * disconnect does nothing.
     */
    private static final class UnavailableDevice implements CRPBleDevice {
        @Override
        public BluetoothDevice getBluetoothDevice() {
            return null;
        }

        @Override
        public String getName() {
            return null;
        }

        @Override
        public String getMacAddress() {
            return null;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public CRPBleConnection connect() {
            return null;
        }
    }
}
