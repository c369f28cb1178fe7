/*
 * Wraps a single MMKV key-value store in a process-wide object. init must run first: it roots MMKV
 * in an "mmkv" folder under the app's storage path, loads native libraries through the shared
 * loader, and opens either the default store or a named one in multi-process mode. Until init
 * succeeds, writes do nothing and reads return their defaults. Every method catches failures and
 * logs them instead of throwing.
 */
package com.alletia.cyriren.utils

import android.content.Context
import android.util.Log

import com.alletia.mmkv.MMKV
import com.alletia.mmkv.MMKVLogLevel

import storage.StorageUtil
import loader.LibraryLoader

object MMKVUtil {
    /**
     * Stays null while init has not been called or has thrown; every accessor reaches it through
     * ?.
     */
    private var mmkv: com.alletia.mmkv.MMKV? = null
    const val TAG = "MMKVUtil"
    fun init(context: Context, mmapID: String = "") {
        // Once a store is open, later calls return here, so a different mmapID passed later is
        // ignored.
        if (mmkv != null) {
            return
        }

        try {
            MMKV.initialize(
                context,
                "${StorageUtil.getRootPath(context)}/mmkv",
                MMKV.LibLoader { libName -> loadMmkvLibrary(context, libName) },
                MMKVLogLevel.LevelInfo,
            )

            // An empty ID selects the default store; any other value opens the store with that ID.
            mmkv = if (mmapID.isEmpty()) {
                MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, "")
            } else {
                MMKV.mmkvWithID(mmapID, MMKV.MULTI_PROCESS_MODE)
            }
        } catch (e: Throwable) {
            // Throwable is caught so that a native load error is logged rather than thrown; the
            // store stays null and a later init can try again.
            Log.e(TAG, "", e)
        }
    }


    /**
     * MMKV calls this for each native library it needs.
     */
    private fun loadMmkvLibrary(context: Context, libName: String) {
        LibraryLoader.loadLibrary(context, libName)
    }

    fun encodeBool(key: String, v: Boolean) {
        try {
            mmkv?.encode(key, v)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }



    fun encodeLong(key: String, v: Long) {
        try {
            mmkv?.encode(key, v)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    fun encodeInt(key: String, v: Int) {
        try {
            mmkv?.encode(key, v)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    fun encodeSet(key: String, v: Set<String>) {
        try {
            mmkv?.encode(key, v)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    fun encodeString(key: String, v: String) {
        try {
            mmkv?.encode(key, v)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    fun decodeBool(key: String, defValue: Boolean = false): Boolean {
        return try {
            // A missing store and a read error both yield defValue, so a stored value equal to the
            // default cannot be told from an absent key; hasKey tells them apart.
            mmkv?.decodeBool(key, defValue) ?: defValue
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            defValue
        }
    }

    fun decodeLong(key: String, def: Long = 0L): Long {
        return try {
            mmkv?.decodeLong(key, def) ?: def
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            def
        }
    }

    fun decodeInt(key: String, def: Int = 0): Int {
        return try {
            mmkv?.decodeInt(key, def) ?: def
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            def
        }
    }

    fun decodeSet(key: String): Set<String> {
        return try {
            // Always returns a set, never null: it is empty when the key is absent, the store is
            // missing, or the read fails.
            mmkv?.decodeStringSet(key, mutableSetOf()) ?: mutableSetOf()
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            mutableSetOf()
        }
    }

    fun decodeString(key: String, def: String = ""): String {
        return try {
            // This only logs; the read below still falls back to def.
            if (mmkv == null) {
                Log.d(TAG, "mmkv not init")
            }
            mmkv?.decodeString(key, def) ?: def
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            def
        }
    }

    fun remove(key: String) {
        try {
            mmkv?.removeValueForKey(key)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }

    }

    /**
     * Removes each key the predicate accepts and returns the count, or 0 when the store is missing
     * or listing keys fails. Keys come from a snapshot array, so the removals do not disturb the
     * loop.
     */
    fun removeKeyContains(isMatch: (k: String) -> Boolean): Int {
        var count = 0
        val all = getAll() ?: return 0
        for (key in all) {
            if (isMatch(key)) {
                Log.i(TAG, "remove val for key $key")
                remove(key)
                ++count
            }
        }
        return count
    }

    fun getAll(): Array<String>? {
        return try {
            mmkv?.allKeys()
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
            null
        }
    }

    /**
     * Returns false when the store is missing or the lookup throws an Exception.
     */
    fun hasKey(key: String): Boolean {
        return try {
            mmkv?.containsKey(key) ?: false
        } catch (e: Exception) {
            false
        }
    }

    fun encodeBool(key: String, map: Map<String, String>) {
        try {
            // The value is looked up in map under the same key; only exactly "1" or "true" store
            // true, so a missing entry or "TRUE" stores false.
            mmkv?.encode(key, map[key] == "1" || map[key] == "true")
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }

    }
}
