/*
 * Base class for host-side wrappers that read values from a plugin-side object by getter name.
 * Each getter goes through BleBridge.beanCall and passes the concrete subclass along. Typed
 * helpers check the runtime type of the raw result before converting it, so a mismatch yields a
 * default instead of a ClassCastException.
 */
package com.garrilor.bleapi.internal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 包装 plugin 侧 bean 对象的基类。
 * 每个 getter 都通过 {@link BleBridge} 委托给存放的 plugin 对象，并把返回值转换成本侧类型；
 * 类型不符时返回默认值（0 / false / null）。
 */
public abstract class PluginBackedBean {

    /**
     * Held for the wrapper's lifetime and passed on every call; the base class never checks it for
     * null.
     */
    protected final Object mPlugin;

    protected PluginBackedBean(Object plugin) {
        this.mPlugin = plugin;
    }

    /** 逃生口：直接返回 plugin 侧对象，想读没封装的字段时可以自己反射。 */
    public Object unwrap() {
        return mPlugin;
    }

    /**
     * 通过 {@link BleBridge} 调用 plugin 侧对象对应的 getter，返回原始结果。
     */
    protected Object call(String getterName) {
        // getClass() gives the runtime subclass, so the bridge sees the concrete wrapper type
        // rather than PluginBackedBean.
        return BleBridge.beanCall(getClass(), mPlugin, getterName);
    }

    protected int getInt(String getterName) {
        Object v = call(getterName);
        // Any boxed numeric type is accepted and narrowed. For example, a Long of 5000000000
        // becomes 705032704 through intValue.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    protected long getLong(String getterName) {
        Object v = call(getterName);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    protected boolean getBoolean(String getterName) {
        Object v = call(getterName);
        // A null or non-Boolean result yields false.
        return v instanceof Boolean && (Boolean) v;
    }

    protected float getFloat(String getterName) {
        Object v = call(getterName);
        return v instanceof Number ? ((Number) v).floatValue() : 0f;
    }

    protected String getString(String getterName) {
        Object v = call(getterName);
        return v instanceof String ? (String) v : null;
    }

    protected Date getDate(String getterName) {
        Object v = call(getterName);
        return v instanceof Date ? (Date) v : null;
    }

    protected List<Integer> getIntList(String getterName) {
        Object v = call(getterName);
        if (!(v instanceof List)) return null;
        List<Integer> out = new ArrayList<>();
        // Non-numeric elements become null entries instead of being dropped, so size and order
        // match the source. For example, [1, "x", 3.7] yields [1, null, 3].
        for (Object o : (List<?>) v) out.add(o instanceof Number ? ((Number) o).intValue() : null);
        return out;
    }

    protected List<Float> getFloatList(String getterName) {
        Object v = call(getterName);
        // A non-List result gives null, while an empty plugin list gives a new empty list.
        if (!(v instanceof List)) return null;
        List<Float> out = new ArrayList<>();
        for (Object o : (List<?>) v) out.add(o instanceof Number ? ((Number) o).floatValue() : null);
        return out;
    }

    /** 按枚举名解析宿主枚举值，并忽略 plugin 侧 ordinal 的偏移。 */
    protected <E extends Enum<E>> E getEnum(String getterName, Class<E> hostCls) {
        Object v = call(getterName);
        if (!(v instanceof Enum)) return null;
        try {
            // A plugin constant with no same-named host constant makes valueOf throw
            // IllegalArgumentException, which is returned as null.
            return Enum.valueOf(hostCls, ((Enum<?>) v).name());
        } catch (Throwable t) {
            return null;
        }
    }
}
