/*
 * Decodes the licence afresh from the current cloud config on every read.
 */
package com.belmeno.mgpa.superframe.cloud

import com.belmeno.mgpa.gradish.ConfigProvider
import android.util.Base64

/**
 * The MFRC licence blob, as the cloud config's "superFrame.mfrcLicense" (base64) gives it; empty
 * when the config has none.
 */
object SuperFrameHelper {
    @JvmStatic
    val mFRCLicense: ByteArray
        get() {
            val license = ConfigProvider.getConfigObj().optJSONObject("superFrame")?.optString("mfrcLicense")
            // A missing section or key gives empty bytes; invalid base64 makes decode throw
            // IllegalArgumentException.
            return if (license.isNullOrEmpty()) ByteArray(0) else Base64.decode(license, Base64.DEFAULT)
        }
}
