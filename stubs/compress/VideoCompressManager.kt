// Stand-in for the app's MediaCodec video compressor (no video encoder here): a compression of an existing file
// fails with ERR_NO_ENCODER (the caller then uploads the original), a missing file with ERR_NO_FILE.
package compress

import android.content.Context
import java.io.File

class VideoCompressManager private constructor(context: Context) {

    interface CompressListener {
        fun onProgress(taskId: String, process: Float) {}
        fun onFail(taskId: String, code: Int, errorMsg: String, extraData: Map<String, String>?)
        fun onSuccess(taskId: String, path: String, extraData: Map<String, String>?)
    }

    fun compress(taskId: String, path: String, listener: CompressListener) {
        if (!File(path).isFile) {
            listener.onFail(taskId, ERR_NO_FILE, "file not found: $path", null)
        } else {
            listener.onFail(taskId, ERR_NO_ENCODER, "no video encoder", null)
        }
    }

    companion object {
        const val ERR_NO_FILE = -2
        const val ERR_NO_ENCODER = -1

        @Volatile
        private var instance: VideoCompressManager? = null

        @JvmStatic
        fun getInstance(context: Context): VideoCompressManager =
            instance ?: synchronized(this) { instance ?: VideoCompressManager(context.applicationContext).also { instance = it } }
    }
}
