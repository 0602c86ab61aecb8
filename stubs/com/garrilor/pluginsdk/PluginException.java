// Stand-in for the plug-in SDK com.garrilor.pluginsdk (its maker's library, served by no registry
// here): the error a plug-in load or call reports.
package com.garrilor.pluginsdk;

public class PluginException extends Exception {
    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
