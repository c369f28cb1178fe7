/*
 * Exposes a reflection bridge to Lua scripts: LuaScriptManager registers one instance as the Lua
 * global "bridge". Through it, scripts reach the Context, import classes, log, read assets,
 * publish the current Intent, and call methods or constructors by name. invoke and newInstance
 * share one pipeline: split a semicolon-separated type signature, resolve each name to a Class,
 * and look up the Method or Constructor in a process-wide cache keyed by class, member name and
 * raw signature. Each Lua-supplied argument is then coerced to the declared parameter type.
 * Failures in these entry points are logged and returned as NIL or null, never thrown back into
 * Lua.
 */
package com.alletia.cyriren.appwidget.dynamic

import android.content.Context
import android.content.Intent
import android.graphics.Color
import com.alletia.common.log.TLog
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua

class CommonBridget(private val context: Context) {
    
    /**
     * Each call wraps the same Context again through LuaJ coercion, so scripts get the Java
     * object's public methods.
     */
    fun getContext(): LuaValue {
        return CoerceJavaToLua.coerce(context)
    }

    /**
     * Tries the singleton field, then the companion field, then the class itself. A Kotlin object
     * or a class with a companion therefore yields an instance whose members Lua calls directly,
     * and a plain Java class yields the class value for static access. Any failure, including an
     * error in the static initializer, returns NIL.
     */
    fun importClass(className: String): LuaValue {
        return try {
            val clazz = Class.forName(className)
            
            // Case 1: Kotlin Object (INSTANCE)
            try {
                // getField only sees public fields. A null INSTANCE falls through to the Companion
                // check rather than returning.
                val instanceField = clazz.getField("INSTANCE")
                val instance = instanceField.get(null)
                if (instance != null) return CoerceJavaToLua.coerce(instance)
            } catch (e: NoSuchFieldException) {
                // Ignore
            }

            // Case 2: Kotlin Companion Object
            try {
                // When a class has both fields, the INSTANCE check above wins.
                val companionField = clazz.getField("Companion")
                val companion = companionField.get(null)
                if (companion != null) return CoerceJavaToLua.coerce(companion)
            } catch (e: NoSuchFieldException) {
                // Ignore
            }

            // Case 3: Java Class
            CoerceJavaToLua.coerce(clazz)
        } catch (e: ClassNotFoundException) {
            TLog.e("CommonBridget", "Class not found: $className", e)
            LuaValue.NIL
        } catch (e: Throwable) {
            TLog.e("CommonBridget", "Error importing class: $className", e)
            LuaValue.NIL
        }
    }

    /**
     * Lua-style print: arguments are joined by tabs and nulls are written as "null", so ("a",
     * null, 3) logs "a\tnull\t3" at warning level under tag "Lua".
     */
    fun log(vararg messages: Any?) {
        val msg = messages.joinToString("\t") { it?.toString() ?: "null" }
        TLog.w("Lua", msg)
    }

    /**
     * Reads the whole asset as text. A missing or unreadable asset returns an empty string, the
     * same result as an empty asset.
     */
    fun readAsset(fileName: String) :String{
        TLog.d("CommonBridget","readAsset with $fileName")
        return try {
            context.assets.open(fileName).bufferedReader().use { it.readText() }
        } catch (e: IOException) {
            TLog.e("CommonBridget","Error reading asset: $fileName", e)
            ""
        }
    }

    fun setCurrentIntent(intent: Intent): LuaValue {
        TLog.d("CommonBridget","setCurrentIntent with action: ${intent.action}")
        // Writes into LuaScriptManager's shared globals, so every script compiled there sees the
        // latest intent as currentIntent. A later call overwrites it.
        LuaScriptManager.globals.set("currentIntent", CoerceJavaToLua.coerce(intent))
        return LuaValue.NIL
    }

    // 方法签名缓存
    companion object {
        /**
         * These caches live in the companion, so they are shared by all bridge instances. Values
         * are stored as Any and cast back on lookup, so methods and constructors must stay in
         * separate maps.
         */
        private val methodCache = ConcurrentHashMap<String, Any>()
        private val constructorCache = ConcurrentHashMap<String, Any>()

        // 缓存键生成
        private fun buildKey(className: String, methodName: String, paramTypesStr: String): String {
            // Example: ("java.lang.Math", "max", "int;int") gives "java.lang.Math#max(int;int)".
            // The raw signature is used, so "int;int" and "int; int" are separate keys for the
            // same member.
            return "$className#$methodName($paramTypesStr)"
        }
    }

    private fun resolveClass(target: Any?): Class<*> {
        // A Class means a static call on that class, and a String is loaded as a class name. Any
        // other value means an instance call on its runtime class. A null target fails the
        // require, and invoke catches the exception.
        return when (target) {
            is Class<*> -> target
            is String -> Class.forName(target)
            else -> {
                require(target != null) { "invoke target is null" }
                target.javaClass
            }
        }
    }

    // 通过反射执行方法
    fun invoke(target: Any?, methodName: String, typeSignature: String, vararg args: Any?): Any? {
        // Steps: resolve the class, pick the receiver, check arity, find the cached Method, coerce
        // the arguments, call. Any exception, including one thrown by the target method itself, is
        // logged and yields null. A void method and a failed call therefore both return null to
        // Lua.
        return try {
            val clazz = resolveClass(target)
            // Class and String targets mean static calls, so the receiver is null.
            val actualTarget: Any? = if (target is Class<*> || target is String) {
                null
            } else {
                target
            }
            
            val paramTypes = parseTypeList(typeSignature)
            // Checked before the lookup so that coerceArgument can index parameterTypes by
            // argument position without running past the end.
            if (paramTypes.size != args.size) {
                throw IllegalArgumentException(
                    "invoke arg size mismatch, types=${paramTypes.size}, args=${args.size}, method=$methodName"
                )
            }
            // 使用缓存查找Method
            val method = findMethod(clazz, methodName, typeSignature, paramTypes)

            // Coerces against the found method's declared types, so resolveType's name mapping
            // decides what each argument becomes.
            val coercedParams = args.mapIndexed { index, arg ->
                coerceArgument(arg, method.parameterTypes[index])
            }.toTypedArray()

            // 调用方法
            method.invoke(actualTarget, *coercedParams)
        } catch (e: Throwable) {
            TLog.e("CommonBridget", "invoke failed, method=$methodName, types=$typeSignature", e)
            null
        }
    }

    /**
     * Same pipeline as invoke, but for public constructors of a class loaded by name. Any failure,
     * including an exception thrown by the constructor, returns null.
     */
    fun newInstance(className: String, typeSignature: String, vararg args: Any?): Any? {
        return try {
            val paramTypes = parseTypeList(typeSignature)
            if (paramTypes.size != args.size) {
                throw IllegalArgumentException(
                    "newInstance arg size mismatch, types=${paramTypes.size}, args=${args.size}, class=$className"
                )
            }

            val constructor = findConstructor(className, typeSignature, paramTypes)
            val coercedParams = args.mapIndexed { index, arg ->
                coerceArgument(arg, constructor.parameterTypes[index])
            }.toTypedArray()

            constructor.newInstance(*coercedParams)
        } catch (e: Throwable) {
            TLog.e("CommonBridget", "newInstance failed, class=$className, types=$typeSignature", e)
            null
        }
    }

    private fun resolveType(type: String): Class<*> {
        // Lowercase primitive names and java.lang wrapper names both resolve to the primitive
        // type, so "java.lang.Integer" and "int" both give int.class. Short forms are accepted
        // only for String and CharSequence; any other name must be fully qualified for
        // Class.forName.
        return when (type) {
            "char" -> Char::class.javaPrimitiveType!!
            "byte" -> Byte::class.javaPrimitiveType!!
            "short" -> Short::class.javaPrimitiveType!!
            "int" -> Int::class.javaPrimitiveType!!
            "long" -> Long::class.javaPrimitiveType!!
            "float" -> Float::class.javaPrimitiveType!!
            "double" -> Double::class.javaPrimitiveType!!
            "boolean" -> Boolean::class.javaPrimitiveType!!
            "String", "java.lang.String" -> String::class.java
            "CharSequence", "java.lang.CharSequence" -> CharSequence::class.java
            "java.lang.Character" -> Char::class.javaPrimitiveType!!
            "java.lang.Byte" -> Byte::class.javaPrimitiveType!!
            "java.lang.Short" -> Short::class.javaPrimitiveType!!
            "java.lang.Integer" -> Int::class.javaPrimitiveType!!
            "java.lang.Long" -> Long::class.javaPrimitiveType!!
            "java.lang.Float" -> Float::class.javaPrimitiveType!!
            "java.lang.Double" -> Double::class.javaPrimitiveType!!
            "java.lang.Boolean" -> Boolean::class.javaPrimitiveType!!
            else -> Class.forName(type)
        }
    }

    private fun parseTypeList(typesStr: String): List<String> {
        // Splits on ';', trims, and drops empty pieces. "int; String;" gives ["int", "String"],
        // and a blank string gives an empty list, which selects a no-argument member.
        if (typesStr.isBlank()) return emptyList()
        return typesStr
            .split(';')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }

    private fun findConstructor(className: String, typesStr: String, typeNames: List<String>): Constructor<*> {
        val cacheKey = buildKey(className, "<init>", typesStr)
        // Kotlin's getOrPut on a ConcurrentMap may run the block twice under contention, and the
        // first stored value wins. Lookup failures throw out of the block, so nothing is cached
        // for them and the next call retries.
        return constructorCache.getOrPut(cacheKey) {
            val clazz = Class.forName(className)
            val paramTypes = typeNames.map { resolveType(it) }.toTypedArray()
            val constructor = clazz.getConstructor(*paramTypes)
            constructor.isAccessible = true
            constructor
        } as Constructor<*>
    }

    private fun findMethod(clazz: Class<*>, methodName: String, typesStr: String, typeNames: List<String>): Method {
        val cacheKey = buildKey(clazz.name, methodName, typesStr)
        // The key uses the resolved class name, so an instance call and a static-style call on the
        // same class share one entry. getMethod finds only public methods, including inherited
        // ones.
        return methodCache.getOrPut(cacheKey) {
            val paramTypes = typeNames.map { resolveType(it) }.toTypedArray()
            val method = clazz.getMethod(methodName, *paramTypes)
            method.isAccessible = true
            method
        } as Method
    }

    /**
     * Converts values by way of their string form, so any argument type works. A null argument
     * passes through unchanged, even for a primitive parameter.
     */
    private fun coerceArgument(arg: Any?, targetType: Class<*>): Any? {
        if (arg == null) return null

        if (targetType == String::class.java || targetType == CharSequence::class.java) {
            // Any value becomes its text; for example, a Double 3.0 becomes "3.0".
            return arg.toString()
        }

        // "#FF0000" goes through Color.parseColor, and a malformed color throws into the caller's
        // catch. "12.7" gives 12, and "abc" gives 0.
        fun String.toIntSmart(): Int {
            return if (startsWith("#")) {
                android.graphics.Color.parseColor(this)
            } else {
                // 如果包含小数点或其他，toIntOrNull 会返回 null，所以需要先解析为数字再转 Int
                this.toDoubleOrNull()?.toInt() ?: 0
            }
        }

        return when {
            // Wrapper and primitive types share each branch. Unparseable text becomes zero instead
            // of failing: for a Long, "3.9" gives 3, and a Short takes "70000" through
            // Int.toShort.
            targetType == Int::class.javaPrimitiveType || targetType == Int::class.java -> arg.toString().toIntSmart()
            targetType == Long::class.javaPrimitiveType || targetType == Long::class.java -> arg.toString().toDoubleOrNull()?.toLong() ?: 0L
            targetType == Double::class.javaPrimitiveType || targetType == Double::class.java -> arg.toString().toDoubleOrNull() ?: 0.0
            targetType == Float::class.javaPrimitiveType || targetType == Float::class.java -> arg.toString().toFloatOrNull() ?: 0f
            targetType == Short::class.javaPrimitiveType || targetType == Short::class.java -> arg.toString().toDoubleOrNull()?.toInt()?.toShort() ?: 0.toShort()
            targetType == Byte::class.javaPrimitiveType || targetType == Byte::class.java -> arg.toString().toDoubleOrNull()?.toInt()?.toByte() ?: 0.toByte()
            // toBoolean is true only for "true" in any letter case, so "1" and "yes" both give
            // false.
            targetType == Boolean::class.javaPrimitiveType || targetType == Boolean::class.java -> arg.toString().toBoolean()
            // Exactly one character is required: "a" gives 'a', while "" or "ab" give the zero
            // char. Any other target type receives the argument unchanged.
            targetType == Char::class.javaPrimitiveType || targetType == Char::class.java -> arg.toString().singleOrNull() ?: 0.toChar()
            else -> arg
        }
    }
}
