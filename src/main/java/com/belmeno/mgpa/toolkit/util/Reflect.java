/*
 * Each call wraps jOOR's result in a fresh Reflect, so calls chain as
 * onClass(name).create(args).call(method).get().
 */
package com.belmeno.mgpa.toolkit.util;

/**
 * The SDK's reflection helper, handing on to jOOR; a failure throws jOOR's ReflectException
 * (a RuntimeException).
 */
public class Reflect {
    private final org.joor.Reflect mReflect;

    private Reflect(org.joor.Reflect reflect) {
        mReflect = reflect;
    }

    public static Reflect onClass(String name) {
        return new Reflect(org.joor.Reflect.onClass(name));
    }

    public static Reflect onClass(Class<?> clazz) {
        return new Reflect(org.joor.Reflect.onClass(clazz));
    }

    public Reflect create(Object... args) {
        return new Reflect(mReflect.create(args));
    }

    public Reflect call(String name, Object... args) {
        return new Reflect(mReflect.call(name, args));
    }

    /**
     * The cast to T is unchecked, so a wrong type fails with a ClassCastException where the caller
     * assigns the result.
     */
    public <T> T get() {
        return mReflect.get();
    }
}
