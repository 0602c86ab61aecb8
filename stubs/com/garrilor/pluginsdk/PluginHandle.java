// Stand-in for the plug-in SDK com.garrilor.pluginsdk (its maker's library, served by no registry
// here): a loaded plug-in, its version, class loader and context.
package com.garrilor.pluginsdk;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PluginHandle {
    private final String mVersion;
    private final ClassLoader mClassLoader;
    private final Context mPluginContext;

    PluginHandle(String version, ClassLoader classLoader, Context pluginContext) {
        mVersion = version;
        mClassLoader = classLoader;
        mPluginContext = pluginContext;
    }

    public String getVersion() {
        return mVersion;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    public Context getPluginContext() {
        return mPluginContext;
    }

    /** Calls the public static method of that name and argument count on a class of the plug-in. */
    public Object callStatic(String className, String method, Object... args) throws PluginException {
        try {
            Class<?> cls = Class.forName(className, true, mClassLoader);
            for (Method m : cls.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getName().equals(method)
                        && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
        } catch (InvocationTargetException e) {
            throw new PluginException(className + "." + method + " 调用失败", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new PluginException(className + "." + method + " 调用失败", e);
        }
        throw new PluginException(className + "." + method + " 不存在");
    }
}
