package com.alletia.cyriren.plugins.feed_publish

import androidx.annotation.Keep

/** The feed's `data` JSON: its video, whose URLs the upload fills in. */
@Keep
class VideoDataObj {
    var video = Video()

    @Keep
    class Video {
        var video_url = ""
        var img_url = ""
    }
}
