package flags

import android.content.Context

/** Boolean flags kept in shared preferences, so any process can read them before MMKV is set up. */
object BoolConfigReader {
    private const val FILE = "bool_config"

    fun readBoolean(context: Context, key: String): Boolean =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getBoolean(key, false)

    fun setFlag(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply()
    }
}
