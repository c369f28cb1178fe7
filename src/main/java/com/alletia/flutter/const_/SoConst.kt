/*
 * Holds fixed reference data for native libraries: expected MD5 hex strings, CRC32 values as
 * decimal strings and file lengths in bytes, each kept per library and ABI, plus the list of
 * libraries to be split out, each with a required flag. Keys in the three maps join the library
 * name and an ABI tag, and the CRC and length maps add a suffix. Lookups must build exactly the
 * same string. Nothing here reads or checks files.
 */
package com.alletia.flutter.const_

import androidx.annotation.Keep

@Keep
object SoConst {

    // 不同so包的md5值
    val MAP_MD5_SO: Map<String, String> =
        mapOf("libapp.so" + "_" + "arm64" to "b71e337b2c66ad0c297596327f7d609a",
            "libapp.so" + "_" + "armeabi" to "b5c84222bbe41bb4bfe9b08e8a65b73b",
            "libflutter.so" + "_" + "arm64" to "7ef102f833532ccd52ff02bbaee6136c",
            "libflutter.so" + "_" + "armeabi" to "caeb63c4420546d079bd363a58fb17ce",
            "libsentry.so" + "_" + "arm64" to "00000000000000000000000000000000",
            "libsentry.so" + "_" + "armeabi" to "00000000000000000000000000000000",
            "libsentry-android.so" + "_" + "arm64" to "00000000000000000000000000000000",
            "libsentry-android.so" + "_" + "armeabi" to "00000000000000000000000000000000",
        )

    // 不同so包的crc32值
    val MAP_CRC_SO: Map<String, String> =
        mapOf("libapp.so" + "_" + "arm64" + "_crc" to "2864347138",
            "libapp.so" + "_" + "armeabi" + "_crc" to "308598512",
            "libflutter.so" + "_" + "arm64" + "_crc" to "588050503",
            "libflutter.so" + "_" + "armeabi" + "_crc" to "2260746516",
            "libsentry.so" + "_" + "arm64" + "_crc" to "3402271536",
            "libsentry.so" + "_" + "armeabi" + "_crc" to "0",
            "libsentry-android.so" + "_" + "arm64" + "_crc" to "3534051808",
            "libsentry-android.so" + "_" + "armeabi" + "_crc" to "0",
        )

    // 不同so包的文件长度
    val MAP_LEN_SO: Map<String, Long> =
        mapOf("libapp.so" + "_" + "arm64" + "_len" to 51905456L,
            "libapp.so" + "_" + "armeabi" + "_len" to 54690396L,
            "libflutter.so" + "_" + "arm64" + "_len" to 10657352L,
            "libflutter.so" + "_" + "armeabi" + "_len" to 7488304L,
            "libsentry.so" + "_" + "arm64" + "_len" to 0L,
            "libsentry.so" + "_" + "armeabi" + "_len" to 0L,
            "libsentry-android.so" + "_" + "arm64" + "_len" to 0L,
            "libsentry-android.so" + "_" + "armeabi" + "_len" to 0L,
        )

  // 需要分包的so列表，所有需要分包的so都写在这里
  // 名字 true代表必需，false代表非必需
  val SLICE_SO_LIST =
    listOf(
      SliceSoEntry("libapp.so", true),
      SliceSoEntry("libflutter.so", true),
      SliceSoEntry("libsentry.so", false),
      SliceSoEntry("libsentry-android.so", false),
    )

  /**
   * Each entry is a library file name, which is the prefix used in the map keys above, and its
   * required flag. The list holds four entries, two of them required.
   */
  data class SliceSoEntry(
    val name: String,
    val required: Boolean
  )
}
