/*
 * Lists the feature switches. Declaration order gives each switch its bit position in
 * BitSetSwitch, and the constructor flag is its default before any config arrives.
 */
package com.alletia.cyriren.utils.iswitch

/**
 * Inserting or reordering constants changes their ordinals, which remaps existing config numbers
 * onto different switches.
 */
enum class SwitchBit(private var status: Boolean) {
    PRE_HANDLE_FLUTTER_DESTROY(true),
    INSTALLED_WIDGET(false),
    GET_ASSETS_INFO(false),
    NET_METRICS(false),
    LAUNCH_SDK_START(true),
    LAUNCH_SDK(true),
    SNS_ON_CREATE(true),
    SNS_ACTIVITY(false),
    ENABLE_NATIVE_QAPM(true),
    ENABLE_CACHE_FLUTTER_ENGINE(false),
    PRE_HANDLE_FLUTTER_REPORT_QAPM(true),
    LIFECYCLE_BIND_CYRIREN_SERVICE(false),
    ENABLE_CS(false),
    ENABLE_WIDGET_AVIF(false);

    fun getStatus(): Boolean {
        return status
    }

    override fun toString(): String {
        return String.format("$name(status=%s)", status)
    }
}
