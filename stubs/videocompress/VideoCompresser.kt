// Stand-in for the video processer's MediaCodec compressor (no video encoder here): it hands each task to
// compress.VideoCompressManager and tells Dart the outcome on the plugin's channel (onProgress / onFail /
// onSuccess with {task_id, ...}). A task before initialize (no channel yet) fails.
package videocompress

import android.content.Context
import com.alletia.cyriren.plugins.video_processer.compress.DeviceBaseInfo
import com.alletia.cyriren.plugins.video_processer.compress.bean.VideoCompresserPolicy
import compress.VideoCompressManager
import io.flutter.plugin.common.MethodChannel

class VideoCompresser private constructor(private val context: Context) {
    private var channel: MethodChannel? = null

    fun initialize(policy: VideoCompresserPolicy, deviceInfo: DeviceBaseInfo, channel: MethodChannel) {
        this.channel = channel
    }

    fun setCompressParam(taskId: String, path: String, outPath: String?) {
        val out = channel ?: throw IllegalStateException("not initialised")
        VideoCompressManager.getInstance(context).compress(taskId, path, object : VideoCompressManager.CompressListener {
            override fun onProgress(taskId: String, process: Float) {
                out.invokeMethod("onProgress", mapOf("task_id" to taskId, "progress" to process.toDouble()))
            }

            override fun onFail(taskId: String, code: Int, errorMsg: String, extraData: Map<String, String>?) {
                out.invokeMethod("onFail", mapOf("task_id" to taskId, "code" to code, "msg" to errorMsg))
            }

            override fun onSuccess(taskId: String, path: String, extraData: Map<String, String>?) {
                out.invokeMethod("onSuccess", mapOf("task_id" to taskId, "path" to path))
            }
        })
    }

    companion object {
        @Volatile
        private var instance: VideoCompresser? = null

        @JvmStatic
        fun getInstance(context: Context): VideoCompresser =
            instance ?: synchronized(this) { instance ?: VideoCompresser(context.applicationContext).also { instance = it } }
    }
}
