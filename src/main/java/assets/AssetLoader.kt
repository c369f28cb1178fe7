/*
 * Reads a whole asset as text through a reader that is closed afterwards; any failure, such as a
 * missing file, yields "". readAsset, loadAsset and load all forward to readText.
 */
package assets

import android.content.Context

/** Reads a text asset (the widgets' mock replies); "" when it is missing. */
object AssetLoader {
    fun readText(context: Context, name: String): String =
        runCatching { context.assets.open(name).bufferedReader().use { it.readText() } }.getOrDefault("")

    fun readAsset(context: Context, name: String): String = readText(context, name)

    fun loadAsset(context: Context, name: String): String = readText(context, name)

    fun load(context: Context, name: String): String = readText(context, name)
}
