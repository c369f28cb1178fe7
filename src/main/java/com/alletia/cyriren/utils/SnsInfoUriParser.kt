/*
 * Null or blank text gives null; other text is trimmed before parsing, and parseUri simply
 * delegates to parse.
 */
package com.alletia.cyriren.utils

import android.net.Uri

/** Parses a user-info / jump string ("path?openId=..&ticket=..") into a Uri; null when there is none. */
object SnsInfoUriParser {
    @JvmStatic
    fun parse(info: String?): Uri? =
        if (info.isNullOrBlank()) null else runCatching { Uri.parse(info.trim()) }.getOrNull()

    @JvmStatic
    fun parseUri(info: String?): Uri? = parse(info)
}
