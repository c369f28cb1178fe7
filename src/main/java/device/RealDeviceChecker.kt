/*
 * Any single match among the listed build properties is enough; there is no scoring or combined
 * test.
 */
package device

import android.os.Build

/** Emulator check from the build's fingerprint, model and hardware. */
object RealDeviceChecker {
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk")
}
