/*
 * Loads the BLE plugin once per process and hands out a single client object that is created
 * inside the plugin. init sets up the plugin manager and loads the asset catalog. It then either
 * adopts a cached handle at once or starts a background load, whose callbacks update the volatile
 * status fields. pluginClient calls init, polls in waitReady until sHandle appears, and creates
 * the client through a static call into the plugin. It caches that client until release. Any
 * handle stored in sHandle has already had its class loader passed to BleBridge by adopt.
 */
package com.garrilor.bleapi.internal;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.garrilor.pluginsdk.PluginCallback;
import com.garrilor.pluginsdk.PluginException;
import com.garrilor.pluginsdk.PluginHandle;
import com.garrilor.pluginsdk.PluginManager;

/**
 * BleApi 插件运行时（内部）：负责插件初始化、从本地缓存加载，以及创建 CRPBleClient 单例。
 *
 * <p>装载策略：
 * <ul>
 *   <li>{@link #init(Context)} 调用后立刻尝试 {@code get(PLUGIN_ID)}：命中则同步填充 {@link #sHandle}，
 *       不触发下载。</li>
 *   <li>未命中时调用 {@code ensureReady} 在后台装载；{@link #pluginClient(Context)} 通过
 *       {@link #waitReady(long)} 最多等待 {@code CLIENT_WAIT_MS}，未就绪则返回 {@code null}。</li>
 * </ul>
 *
 * <p>线程安全：{@link #init(Context)} 可在任意线程多次调用，只有第一次生效。插件就绪时会把插件的
 * ClassLoader 同步给 {@link BleBridge}。
 */
public final class BleRuntime {

    public static final String TAG = "BleApi";
    public static final String PLUGIN_ID = "crpblelib";

    private static final String PLUGIN_CLIENT_CLASS = "com.crrepa.ble.CRPBleClient";

    /**
     * sInit is set under the class lock before the setup work, so a setup that throws is not
     * repeated by later init calls. A non-null sHandle is the readiness signal that isReady and
     * waitReady read.
     */
    private static volatile boolean sInit;
    private static volatile PluginHandle sHandle;
    private static volatile Object sPluginClient;
    private static volatile boolean sLoading;
    private static volatile String sLastError;
    /**
     * Starts at -1 and stays there when the cache hit path is taken. init sets it to 0 before
     * ensureReady, and onReady sets it to 100. onError leaves whatever percent was last reported.
     */
    private static volatile int sProgress = -1;

    private BleRuntime() {
    }

    public static boolean isReady() {
        return sHandle != null;
    }

    /** 插件是否正在后台装载（本地无缓存时为 true）。 */
    public static boolean isLoading() {
        return sLoading;
    }

    /** 下载进度：-1 = 未进入后台装载；0-100 = 后台下载百分比。 */
    public static int getProgress() {
        return sProgress;
    }

    public static String getLastError() {
        return sLastError;
    }

    /** 仅供需要访问 plugin 侧 API 的高级场景使用。 */
    public static PluginHandle getHandle() {
        return sHandle;
    }

    public static void init(Context context) {
        // This is a fast path outside the lock, and the repeat check under the lock makes two
        // racing first calls run setup once. A null context returns without setting sInit, so a
        // later call with a real context can still initialise.
        if (sInit || context == null) {
            return;
        }
        synchronized (BleRuntime.class) {
            if (sInit) {
                return;
            }
            sInit = true;
            Context app = context.getApplicationContext();
            try {
                // 初始化插件管理器并加载插件清单。
                PluginManager.get().init(app);
                // loadCatalog catches its own failures and only records sLastError, so the cache
                // lookup below still runs after a catalog error.
                loadCatalog(app);
                // 先查本地缓存：命中则直接就绪，不触发下载。
                PluginHandle cached = PluginManager.get().get(PLUGIN_ID);
                if (cached != null) {
                    adopt(cached);
                    Log.i(TAG, "插件已从本地缓存装载: " + cached.getVersion());
                    return;
                }
                // 本地无缓存：后台装载，由 pluginClient 中的 waitReady 等待就绪。
                Log.i(TAG, "内存中暂无插件句柄，转入后台装载（磁盘缓存命中则跳过下载）");
                // Both fields are set before ensureReady, so a callback delivered during that
                // call, which resets them, is not overwritten afterwards.
                sLoading = true;
                sProgress = 0;
                PluginManager.get().ensureReady(PLUGIN_ID, new PluginCallback() {
                    @Override public void onReady(PluginHandle handle) {
                        adopt(handle);
                        sLoading = false;
                        sProgress = 100;
                        Log.i(TAG, "插件后台装载完成: " + handle.getVersion());
                    }
                    @Override public void onError(PluginException e) {
                        sLoading = false;
                        // sHandle stays null here, so every later pluginClient call waits the full
                        // timeout and returns null. The recorded error also suppresses its "still
                        // downloading" warning.
                        sLastError = String.valueOf(e);
                        Log.e(TAG, "插件装载失败，BLE 功能不可用: " + e);
                    }
                    @Override public void onProgress(int percent) {
                        sProgress = percent;
                        Log.i(TAG, "插件下载进度 " + percent + "%");
                    }
                });
            } catch (Throwable t) {
                // Setup errors are recorded for getLastError and logged instead of being thrown to
                // the caller.
                sLastError = String.valueOf(t);
                Log.e(TAG, "初始化失败", t);
            }
        }
    }

    /**
     * Upper bound on how long pluginClient blocks its calling thread; with the 50 ms poll in
     * waitReady this is about 40 checks.
     */
    private static final long CLIENT_WAIT_MS = 2000;

    /**
     * 插件就绪时返回 plugin 侧的 {@code CRPBleClient} 实例（单例），未就绪则先调用
     * {@link #init(Context)} 并等待最多 {@code CLIENT_WAIT_MS}；仍未就绪或创建失败返回 {@code null}。
     */
    public static Object pluginClient(Context context) {
        // Lock-free read: once a client exists, calls return here without touching init or the
        // lock.
        Object c = sPluginClient;
        if (c != null) {
            return c;
        }
        init(context);
        // Waiting under the class lock makes concurrent callers queue, and the next one finds
        // sPluginClient set instead of creating a second client. adopt takes no lock, so the
        // background callback can still publish the handle meanwhile.
        synchronized (BleRuntime.class) {
            if (sPluginClient != null) {
                return sPluginClient;
            }
            PluginHandle h = waitReady(CLIENT_WAIT_MS);
            if (h == null) {
                if (sLastError == null) {
                    Log.w(TAG, "插件尚未就绪，BLE 操作将降级（可能仍在下载中）");
                }
                return null;
            }
            try {
                // 通过插件侧静态方法 create(Context) 创建，传入插件 Context。
                Object client = h.callStatic(PLUGIN_CLIENT_CLASS, "create", h.getPluginContext());
                if (client == null) {
                    sLastError = "CRPBleClient.create() 返回 null";
                    Log.e(TAG, sLastError);
                    return null;
                }
                sPluginClient = client;
                Log.i(TAG, "CRPBleClient 创建成功: " + client.getClass().getName());
                return client;
            } catch (Throwable t) {
                sLastError = String.valueOf(t);
                Log.e(TAG, "创建 CRPBleClient 失败", t);
                return null;
            }
        }
    }

    /**
     * sHandle and sInit are left in place, so the next pluginClient call creates a new client from
     * the same handle without reloading the plugin.
     */
    public static void release() {
        // 只清掉单例引用。
        synchronized (BleRuntime.class) {
            sPluginClient = null;
        }
    }

    /**
     * Clearing sLastError means an earlier catalog or load error no longer shows once a handle is
     * adopted.
     */
    private static void adopt(PluginHandle handle) {
        sHandle = handle;
        sLastError = null;
        BleBridge.setPluginClassLoader(handle.getClassLoader());
    }

    /**
     * 等待插件就绪，返回最终状态（有句柄 → 就绪；null → 超时或被中断）。
     */
    private static PluginHandle waitReady(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            PluginHandle h = sHandle;
            if (h != null) {
                BleBridge.setPluginClassLoader(h.getClassLoader());
                return h;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            // The deadline is checked after sleeping, so even a zero timeout sleeps once and
            // re-reads sHandle.
            if (System.currentTimeMillis() >= deadline) {
                // Re-reading sHandle returns a handle adopted during the final sleep; adopt has
                // already passed its loader to BleBridge.
                return sHandle;
            }
        }
    }

    private static void loadCatalog(Context app) {
        // Debuggable builds try plugins.debug.json first and fall back to plugins.json, while
        // other builds try only plugins.json. The first name that loads without throwing ends the
        // loop.
        boolean debug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        String[] order = debug
                ? new String[]{ "plugins.debug.json", "plugins.json" }
                : new String[]{ "plugins.json" };
        for (String name : order) {
            try {
                PluginManager.get().loadCatalogFromAssets(name);
                Log.i(TAG, "插件清单已加载: " + name);
                return;
            } catch (Throwable t) {
                // 试下一个受支持的文件名。
                Log.w(TAG, "加载插件清单失败: " + name + " -> " + t);
            }
        }
        // Reached only when every candidate name threw.
        sLastError = "未找到可用的插件清单（plugins.json / plugins.debug.json）";
    }
}
