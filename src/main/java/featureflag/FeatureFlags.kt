/*
 * Delegates to the remote config's optBool, passing the caller's default through.
 */
package featureflag

import com.alletia.cyriren.utils.config.PBConfigMgr

/** Feature switches, served by the remote config ("1"/"true" is on). */
object FeatureFlags {
    @JvmStatic
    fun isEnabled(key: String, def: Boolean): Boolean = PBConfigMgr.instance.optBool(key, def)
}
