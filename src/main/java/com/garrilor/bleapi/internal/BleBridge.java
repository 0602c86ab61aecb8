/*
 * Reflection bridge between host and plug-in types. invokePlugin finds a public method on a
 * plug-in object by name and argument count, converts each argument with toPlugin and calls it;
 * toHost converts results back into host types. Both directions meet in Forward, a proxy handler
 * that either puts a host interface in front of a plug-in object (calls go back through
 * invokePlugin and toHost) or puts a plug-in interface in front of a host callback (arguments go
 * through toHost). fit adapts boxed numbers and null to primitive types at every crossing, and the
 * loader given to setPluginClassLoader decides where plug-in-facing proxies are defined.
 */
package com.garrilor.bleapi.internal;

import android.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 宿主与插件之间的桥接层（内部）：按方法名反射调用插件对象，并在两侧类型之间转换参数与返回值。
 * <ul>
 *   <li>宿主回调/监听 → 插件侧接口的动态代理，调用转回宿主对象的同名方法；</li>
 *   <li>插件对象 → 宿主接口的动态代理，或经 {@code from(Object)} 包装成 {@link PluginBackedBean}；</li>
 *   <li>List 逐个元素转换，装箱数字适配基本类型。</li>
 * </ul>
 */
public final class BleBridge {

    /**
     * Volatile so that a loader set on one thread is seen by proxies built on another; while it is
     * null, toPlugin falls back to the plug-in interface's own loader.
     */
    private static volatile ClassLoader sPluginClassLoader;

    private BleBridge() {
    }

    /** 插件类型所在的 ClassLoader，插件侧接口的代理在其中生成。 */
    public static void setPluginClassLoader(ClassLoader loader) {
        sPluginClassLoader = loader;
    }

    /**
     * 调用插件对象上同名、同参数个数的公开方法，返回原始结果；找不到或调用失败返回 null。
     *
     * @param hostApi 发起调用的宿主门面类（用于日志）
     */
    public static Object invokePlugin(Object target, Class<?> hostApi, String method, Object... args) {
        // Matching uses only name and arity, so parameter types come from the method that is
        // found, not from the runtime types of args.
        Method m = find(target.getClass(), method, args.length);
        if (m == null) {
            Log.w(BleRuntime.TAG, hostApi.getSimpleName() + "." + method + ": 插件侧无此方法");
            return null;
        }
        // types[i] drives each conversion: a host listener passed where the plug-in expects an
        // interface becomes a proxy, and a boxed number aimed at an int is narrowed.
        Class<?>[] types = m.getParameterTypes();
        Object[] pluginArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            pluginArgs[i] = toPlugin(args[i], types[i]);
        }
        try {
            return call(m, target, pluginArgs);
        } catch (Throwable t) {
            Log.e(BleRuntime.TAG, hostApi.getSimpleName() + "." + method + " 调用失败", t);
            return null;
        }
    }

    /**
     * 把插件侧的值转成宿主类型：宿主接口 → 按方法名转发的代理；PluginBackedBean 子类 → 其
     * {@code from(Object)}；List → 按 genericType 的元素类型逐个转换；其余原样返回。非 null 的值不会变成 null。
     */
    public static Object toHost(Object pluginValue, Class<?> hostType, Type genericType) {
        // Primitive targets are handled first so that a null plug-in result turns into the type's
        // default; a missing int getter, for example, yields 0 and not null.
        if (hostType.isPrimitive()) {
            return fit(pluginValue, hostType);
        }
        // isAssignableFrom(List.class) accepts List, Collection, Iterable or Object as the host
        // type, and the result is always a new ArrayList, even when no element needs converting.
        if (pluginValue instanceof List && hostType.isAssignableFrom(List.class)) {
            // For a raw List the element type falls back to Object, so elements pass through
            // unchanged; for List<List<X>> the raw List is the element class while the nested
            // ParameterizedType carries X into the recursive call.
            Type elem = genericType instanceof ParameterizedType
                    ? ((ParameterizedType) genericType).getActualTypeArguments()[0] : Object.class;
            Class<?> elemClass = elem instanceof Class ? (Class<?>) elem
                    : elem instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) elem).getRawType()
                    : Object.class;
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) pluginValue) {
                out.add(toHost(o, elemClass, elem));
            }
            return out;
        }
        // Checked after the List branch so that a plug-in list is copied element by element even
        // when it already is a host List.
        if (pluginValue == null || hostType.isInstance(pluginValue)) {
            return pluginValue;
        }
        // Host beans are built by their static from(Object); a missing or failing from becomes an
        // IllegalStateException instead of a null result.
        if (PluginBackedBean.class.isAssignableFrom(hostType)) {
            try {
                return hostType.getMethod("from", Object.class).invoke(null, pluginValue);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(hostType.getName() + ".from(Object) 调用失败", e);
            }
        }
        // Other host interfaces get a Forward with hostApi set, so every call on the proxy returns
        // through invokePlugin on the wrapped plug-in object.
        if (hostType.isInterface()) {
            return Proxy.newProxyInstance(hostType.getClassLoader(), new Class<?>[]{hostType},
                    new Forward(pluginValue, hostType));
        }
        return pluginValue;
    }

    /**
     * 调用插件 bean 的无参 getter，返回原始结果；调用失败返回 null。
     */
    public static Object beanCall(Class<?> hostBean, Object plugin, String getter) {
        // No arguments are passed, so only zero-arity methods match; the bean class serves only as
        // the name in log messages.
        return invokePlugin(plugin, hostBean, getter);
    }

    /** 宿主的值转成插件方法参数：宿主回调/监听 → 插件侧接口的代理。 */
    private static Object toPlugin(Object hostValue, Class<?> pluginType) {
        if (pluginType.isPrimitive()) {
            return fit(hostValue, pluginType);
        }
        // Only interfaces can be proxied, so classes, strings and arrays of a mismatched type pass
        // through unchanged.
        if (hostValue == null || pluginType.isInstance(hostValue) || !pluginType.isInterface()) {
            return hostValue;
        }
        ClassLoader loader = sPluginClassLoader != null ? sPluginClassLoader : pluginType.getClassLoader();
        // hostApi is null here, which marks this Forward as plug-in-facing: its calls are
        // dispatched by name to the host object.
        return Proxy.newProxyInstance(loader, new Class<?>[]{pluginType}, new Forward(hostValue, null));
    }

    /** 装箱数字适配基本类型；null 给基本类型的默认值。 */
    private static Object fit(Object value, Class<?> type) {
        if (type == void.class) {
            return null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            // Narrowing follows Number's rules; a Long of 300 fitted to byte, for example,
            // truncates to 44.
            if (type == int.class) return n.intValue();
            if (type == long.class) return n.longValue();
            if (type == float.class) return n.floatValue();
            if (type == double.class) return n.doubleValue();
            if (type == short.class) return n.shortValue();
            if (type == byte.class) return n.byteValue();
        }
        // Non-numeric values, and numbers aimed at boolean or char, pass through; only null
        // meeting a primitive is replaced, by reading element 0 of a fresh one-element array,
        // which gives that type's default (0, 0.0, false or the zero char).
        return value != null || !type.isPrimitive() ? value : Array.get(Array.newInstance(type, 1), 0);
    }

    /** 先在直接实现的接口上找（匿名类、lambda 也按公开的接口方法调用），再找类的公开方法。 */
    private static Method find(Class<?> cls, String name, int arity) {
        // Interfaces are searched first and recursively through their super-interfaces, so a
        // method reached through a public interface wins over the same method on a non-public
        // implementing class; getMethods below still covers inherited public methods.
        for (Class<?> i : cls.getInterfaces()) {
            Method m = find(i, name, arity);
            if (m != null) {
                return m;
            }
        }
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == arity) {
                return m;
            }
        }
        return null;
    }

    private static Object call(Method m, Object target, Object[] args) throws Throwable {
        // A public method declared on a non-public class, such as an anonymous class or a lambda,
        // still fails reflective access, so access is forced in that case.
        if (!Modifier.isPublic(m.getDeclaringClass().getModifiers())) {
            m.setAccessible(true);
        }
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Unwrapping lets the target's own exception reach invokePlugin's catch, or the caller
            // of a proxy's method.
            throw e.getCause();
        }
    }

    /**
     * 代理上的调用按方法名转给另一侧的对象：hostApi 非 null 时是宿主接口包着插件对象，否则是插件接口包着宿主对象。
     */
    private static final class Forward implements InvocationHandler {
        private final Object mTarget;
        private final Class<?> mHostApi;

        Forward(Object target, Class<?> hostApi) {
            mTarget = target;
            mHostApi = hostApi;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object[] callArgs = args == null ? new Object[0] : args;
            // Proxies send only equals, hashCode and toString here; answering them from the
            // proxy's identity keeps them from being forwarded to the other side.
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == callArgs[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "BleBridge(" + mTarget + ")";
                }
            }
            // Host-facing proxy: the plug-in result is converted to the declared host return type,
            // generic list element types included.
            if (mHostApi != null) {
                Object result = invokePlugin(mTarget, mHostApi, method.getName(), callArgs);
                return toHost(result, method.getReturnType(), method.getGenericReturnType());
            }
            // Plug-in-facing proxy: a host method that is missing is logged, and the call returns
            // the default of a primitive return type, or null, instead of throwing.
            Method m = find(mTarget.getClass(), method.getName(), callArgs.length);
            if (m == null) {
                Log.w(BleRuntime.TAG, mTarget.getClass().getName() + " 无方法 " + method.getName());
                return fit(null, method.getReturnType());
            }
            Class<?>[] types = m.getParameterTypes();
            Type[] generic = m.getGenericParameterTypes();
            Object[] hostArgs = new Object[callArgs.length];
            for (int i = 0; i < callArgs.length; i++) {
                // Each plug-in argument is converted to the host method's parameter type, so
                // plug-in beans arrive as host beans and lists are copied with converted elements.
                hostArgs[i] = toHost(callArgs[i], types[i], generic[i]);
            }
            // Unlike invokePlugin, an exception thrown by the host method propagates to the
            // plug-in caller rather than being logged and swallowed.
            return fit(call(m, mTarget, hostArgs), method.getReturnType());
        }
    }
}
