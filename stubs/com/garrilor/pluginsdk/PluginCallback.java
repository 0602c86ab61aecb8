// Stand-in for the plug-in SDK com.garrilor.pluginsdk (its maker's library, served by no registry
// here): what PluginManager.ensureReady reports, on its background thread.
package com.garrilor.pluginsdk;

public interface PluginCallback {
    void onReady(PluginHandle handle);

    void onError(PluginException e);

    void onProgress(int percent);
}
