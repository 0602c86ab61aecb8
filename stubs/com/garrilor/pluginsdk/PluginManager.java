// Stand-in for the plug-in SDK com.garrilor.pluginsdk (its maker's library, served by no registry
// here; it fetches plug-ins from its maker's server). This one downloads nothing: a plug-in listed
// in the catalog is found on the app's class path.
package com.garrilor.pluginsdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginManager {
    private static PluginManager sInstance;

    private volatile Context mContext;
    private final Map<String, JSONObject> mCatalog = new ConcurrentHashMap<>();
    private final Map<String, PluginHandle> mHandles = new ConcurrentHashMap<>();

    private PluginManager() {
    }

    public static synchronized PluginManager get() {
        if (sInstance == null) {
            sInstance = new PluginManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Reads the catalog from the app's assets: {"plugins": [{"id", "version", "entry"}]}, entry being
     * the plug-in's entry class.
     */
    public void loadCatalogFromAssets(String name) throws PluginException {
        Map<String, JSONObject> read = new HashMap<>();
        try (InputStream in = mContext.getAssets().open(name)) {
            JSONArray plugins = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getJSONArray("plugins");
            for (int i = 0; i < plugins.length(); i++) {
                JSONObject p = plugins.getJSONObject(i);
                p.getString("version");
                p.getString("entry");
                read.put(p.getString("id"), p);
            }
        } catch (IOException | JSONException e) {
            throw new PluginException("插件清单读取失败: " + name, e);
        }
        mCatalog.putAll(read);
    }

    /** The handle of a plug-in once loaded, else null. */
    public PluginHandle get(String id) {
        return mHandles.get(id);
    }

    /** Loads the plug-in on a background thread: onProgress, then onReady or onError. */
    public void ensureReady(String id, PluginCallback callback) {
        new Thread(() -> {
            PluginHandle handle = mHandles.get(id);
            try {
                if (handle == null) {
                    handle = load(id, callback);
                }
            } catch (PluginException e) {
                callback.onError(e);
                return;
            }
            callback.onReady(handle);
        }, "plugin-" + id).start();
    }

    private PluginHandle load(String id, PluginCallback callback) throws PluginException {
        JSONObject entry = mCatalog.get(id);
        if (entry == null) {
            throw new PluginException("插件清单中没有插件 " + id);
        }
        callback.onProgress(0);
        ClassLoader loader = PluginManager.class.getClassLoader();
        try {
            Class.forName(entry.getString("entry"), true, loader);
            PluginHandle handle = new PluginHandle(entry.getString("version"), loader, mContext);
            mHandles.put(id, handle);
            callback.onProgress(100);
            return handle;
        } catch (ClassNotFoundException | JSONException | LinkageError e) {
            throw new PluginException("插件 " + id + " 的入口类无法装载", e);
        }
    }
}
