package com.alletia.cyriren.plugins.video_processer.compress.bean

import com.google.gson.JsonObject

/** The compression policy Dart sends as JSON (handed on to the compressor as it came). */
typealias VideoCompresserPolicy = JsonObject
