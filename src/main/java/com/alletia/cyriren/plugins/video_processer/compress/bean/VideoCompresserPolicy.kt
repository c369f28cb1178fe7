package com.alletia.cyriren.plugins.video_processer.compress.bean

import androidx.annotation.Keep

/** The compression policy Dart sends as JSON (handed on to the compressor as it came). */
@Keep
class VideoCompresserPolicy
