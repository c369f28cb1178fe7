package v4

import android.content.Context

/** The MMKV library loader under its other name; loader.LibraryLoader does the work. */
object LibraryLoader {
    @JvmStatic
    fun load(context: Context, libName: String) = loader.LibraryLoader.loadLibrary(context, libName)
}
