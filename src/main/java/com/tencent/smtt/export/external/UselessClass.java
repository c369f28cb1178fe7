/*
 * Every constructor and method here either has an empty body or returns null, so creating one,
 * initializing settings or calling any lookup or field accessor keeps no state and yields null
 * whatever the arguments. Some constructors form a chain: the single-name form wraps the name in
 * an array, which adds a null class name, which adds a null map.
 */
package com.tencent.smtt.export.external;

import android.content.Context;

import java.util.Map;

public class UselessClass {
    private static final String TAG = "UselessClass";

    public UselessClass(String clsName, Context context, String[] methodNames, String appearedVersion) 
    {
        // Passes a null map to the five-argument constructor, whose body is empty.
        this(clsName, context, methodNames, appearedVersion, null);
    }
    
    public UselessClass(String clsName, Context context, String[] methodNames, String appearedVersion, Map<String, Object> initCtrlArgs) 
    {
    }
    
    public UselessClass(Context context, String[] methodNames, String appearedVersion) 
    {
        this(null, context, methodNames, appearedVersion);
    }
    
    public UselessClass(Context context, String methodName, String appearedVersion) 
    {
        // Wraps the one name in a single-element array, so "x" becomes {"x"}, before delegating.
        this(context, new String[]{methodName}, appearedVersion);
    }
    
    /**
     * This and the next constructor differ only in the type of their fourth parameter, so a bare
     * null fourth argument is ambiguous between them and will not compile.
     */
    public UselessClass(Context context, String[] methodNames, String appearedVersion, UselessClass dummy)
    {
    }
    
    public UselessClass(Context context, String[] methodNames, String appearedVersion, String removedVersion) 
    {
    }
    
    public static void initTbsSettings(Map<String, Object> paramMap)
    {
    }
    
    public Object returnNull(Object useless, String methodName,  String genericSuffixName, Class<?>[] paramsType, Object... paramsValue)
    {
        return null;
    }
    
    public Object returnNull(String methodName, String genericSuffixName, Class<?>[] paramsType, Object... paramsValue)
    {
        return null;
    }

    public Object doNothing(String methodName, Class<?>[] paramsType, Object... paramsValue)
    {
        return null;
    }

    public Object doNothing(String methodName)
    {
        return null;
    }

    /**
     * Returns null for any names; setStaticField below likewise stores nothing.
     */
    public Object getStaticField(String methodName, String genericSuffixName)
    {
        return null;
    }

    public void setStaticField(String methodName, String genericSuffixName, Object value)
    {
    }
    
}
