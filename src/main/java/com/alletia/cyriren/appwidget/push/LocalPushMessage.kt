/*
 * Turns a push payload's string map into an immutable message and provides on-demand parsers for
 * its compact encoded fields. parse checks the type and requires text, fills in defaults and turns
 * blank optional strings into null. Actions are split right away. Segments, points and colors stay
 * as raw strings until parseSegments, parsePoints or the *Argb methods are called, and all of
 * these share parseColor. notificationId adds the low 16 bits of msgId's hash to 0x2100, so
 * distinct msgIds can map to the same id.
 */
package com.alletia.cyriren.appwidget.push

import android.graphics.Color
import androidx.annotation.Keep
import com.alletia.common.log.TLog

/**
 * Widget 本地推送标准 Message。
 *
 * 由 [Companion.parse] 从推送 data 解析而来，按 [type] 区分消息类型。
 */
@Keep
data class LocalPushMessage(
    /** 业务方标识。来自 data `to`，缺省为 [BIZ_WIDGET]。 */
    val biz: String,
    /** 消息类型（见 [Type]）。 */
    val type: Type,
    /** 消息 ID，用于计算 [notificationId]。 */
    val msgId: String,
    /** 通知标题。 */
    val title: String,
    /** 通知正文。 */
    val body: String,
    /** 点击跳转 deeplink（可选）。 */
    val deeplink: String? = null,
    /** 大图 URL（可选）。 */
    val bigImage: String? = null,
    /** 通知左侧图标 URL（可选）。 */
    val largeIcon: String? = null,
    /** 副文本（可选）。 */
    val subText: String? = null,
    /** 进度；-1 表示不确定进度。 */
    val progress: Int = -1,
    /** 进度最大值（默认 100）。 */
    val progressMax: Int = 100,
    /** LiveUpdate 状态文本（可选）。 */
    val statusText: String? = null,
    /** 是否进行中（默认 true，data 中为 "0" 时为 false）。 */
    val ongoing: Boolean = true,
    /**
     * 分段进度元信息（原始 data 字符串，由 [parseSegments] 解析）。
     *
     * 格式：以 `,` 分段，每段格式 `width:color`，width 为正整数，
     * color 为 hex 颜色（有 # 或无 # 均可）。
     *
     * 示例：`800:#757575,50:#9E9E9E,650:#757575`
     *
     * 无效段（width <= 0 或颜色解析失败）解析时丢弃。
     */
    val segments: String? = null,
    /**
     * 分段进度点（原始 data 字符串，由 [parsePoints] 解析）：以 `,` 分段，
     * 每段格式 `value:color`，value 为非负整数，color 为 hex 颜色（有 # 或无 # 均可）。
     */
    val points: String? = null,
    /** 终态标记（data 中为 "1" 时为 true）。 */
    val finished: Boolean = false,
    /** 主色。hex，有没有 # 都行。 */
    val color: String? = null,
    /** 轨道背景色。hex，有没有 # 都行。 */
    val trackColor: String? = null,
    /** 轨道进度指示器底色。hex，有没有 # 都行。 */
    val trackerColor: String? = null,
    /** 轨道起点图标 URL。 */
    val startIcon: String? = null,
    /** 轨道进度指示器图标 URL。 */
    val trackerIcon: String? = null,
    /** 轨道终点图标 URL。 */
    val endIcon: String? = null,
    /** 可点击操作列表（空表示无操作）。 */
    val actions: List<PushAction> = emptyList(),
    /** 透传的原始 data。 */
    val raw: Map<String, String> = emptyMap()
) {

    /**
     * 消息类型：
     *  - [MESSAGE]：普通消息（wire 为 "message" 或 "lockscreen"）。
     *  - [LIVE_UPDATE]：进度通知（wire 为 "liveupdate"）。
     */
    @Keep
    enum class Type(val wire: String) {
        /** 普通消息。 */
        MESSAGE("message"),

        /** 进度/实况通知（liveupdate）。 */
        LIVE_UPDATE("liveupdate");

        companion object {
            /**
             * Matching is exact. "lockscreen" is accepted as another spelling of MESSAGE, and null
             * or any other string, including a different letter case, gives null, which makes
             * parse drop the payload.
             */
            fun fromWire(value: String?): Type? = when (value) {
                MESSAGE.wire, "lockscreen" -> MESSAGE
                LIVE_UPDATE.wire -> LIVE_UPDATE
                else -> null
            }
        }
    }

    /** 可点击操作条目：label + deeplink（可选）。 */
    @Keep
    data class PushAction(
        val label: String,
        val deeplink: String? = null
    )

    companion object {
        private const val TAG = "LocalPushMessage"

        // data 中的键名
        const val KEY_TYPE = "type"
        const val KEY_TO = "to"
        const val KEY_MSG_ID = "msg_id"
        const val KEY_TITLE = "title"
        const val KEY_BODY = "body"
        const val KEY_DEEPLINK = "deeplink"
        const val KEY_BIG_IMAGE = "big_image"
        const val KEY_LARGE_ICON = "large_icon"
        const val KEY_SUB_TEXT = "sub_text"
        const val KEY_PROGRESS = "progress"
        const val KEY_PROGRESS_MAX = "progress_max"
        const val KEY_STATUS_TEXT = "status_text"
        const val KEY_ONGOING = "ongoing"
        const val KEY_SEGMENTS = "segments"
        const val KEY_POINTS = "points"
        const val KEY_FINISHED = "finished"
        const val KEY_COLOR = "color"
        const val KEY_TRACK_COLOR = "track_color"
        const val KEY_TRACKER_COLOR = "tracker_color"
        const val KEY_START_ICON = "start_icon"
        const val KEY_TRACKER_ICON = "tracker_icon"
        const val KEY_END_ICON = "end_icon"
        const val KEY_ACTIONS = "actions"

        /** 无确定进度。 */
        const val INDETERMINATE = -1

        /** 默认的 biz 常量。 */
        const val BIZ_WIDGET = "widget"

        /** 通知 ID 基数。 */
        private const val BASE_NOTIFY_ID = 0x2100

        /** 从推送 data 解析为 [LocalPushMessage]。解析失败返回 null。 */
        fun parse(data: Map<String, String>?): LocalPushMessage? {
            // Checked before the try block, so a null map is logged as a warning and never reaches
            // the error path.
            if (data == null) {
                TLog.w(TAG, "parse: data is null")
                return null
            }
            return try {
                // The return inside run exits parse itself, not just the lambda, so an unknown
                // type skips building the message.
                val type = Type.fromWire(data[KEY_TYPE]) ?: run {
                    TLog.w(TAG, "parse: unknown type=${data[KEY_TYPE]}")
                    return null
                }
                val title = data[KEY_TITLE].orEmpty()
                val body = data[KEY_BODY].orEmpty()
                // When msg_id is missing or blank, the id becomes the hash of title plus body as a
                // decimal string. For example, title "A" and body "B" give "AB".hashCode() =
                // 65*31+66 = 2081, so msgId is "2081". An identical title and body therefore reuse
                // the same notificationId.
                val msgId = data[KEY_MSG_ID]?.takeIf { it.isNotBlank() }
                    ?: (title + body).hashCode().toString()

                // A message is kept if at least one of title or body has text. Only when both are
                // blank is it dropped, after msgId has already been computed.
                if (title.isBlank() && body.isBlank()) {
                    TLog.w(TAG, "parse: both title & body blank, drop")
                    return null
                }

                // biz takes `to` unchanged, so an empty string is kept rather than defaulted.
                // progress is not clamped, and any negative number counts as indeterminate.
                // progressMax falls back to 100 when it is missing, non-numeric, zero or negative.
                // ongoing is false only for exactly "0", and finished is true only for exactly
                // "1". raw keeps the whole map, including keys already read.
                LocalPushMessage(
                    biz = data[KEY_TO] ?: BIZ_WIDGET,
                    type = type,
                    msgId = msgId,
                    title = title,
                    body = body,
                    deeplink = data[KEY_DEEPLINK]?.takeIf { it.isNotBlank() },
                    bigImage = data[KEY_BIG_IMAGE]?.takeIf { it.isNotBlank() },
                    largeIcon = data[KEY_LARGE_ICON]?.takeIf { it.isNotBlank() },
                    subText = data[KEY_SUB_TEXT]?.takeIf { it.isNotBlank() },
                    progress = data[KEY_PROGRESS]?.toIntOrNull() ?: INDETERMINATE,
                    progressMax = data[KEY_PROGRESS_MAX]?.toIntOrNull()?.takeIf { it > 0 } ?: 100,
                    statusText = data[KEY_STATUS_TEXT]?.takeIf { it.isNotBlank() },
                    ongoing = (data[KEY_ONGOING] ?: "1") != "0",
                    segments = data[KEY_SEGMENTS]?.takeIf { it.isNotBlank() },
                    points = data[KEY_POINTS]?.takeIf { it.isNotBlank() },
                    finished = data[KEY_FINISHED] == "1",
                    color = data[KEY_COLOR]?.takeIf { it.isNotBlank() },
                    trackColor = data[KEY_TRACK_COLOR]?.takeIf { it.isNotBlank() },
                    trackerColor = data[KEY_TRACKER_COLOR]?.takeIf { it.isNotBlank() },
                    startIcon = data[KEY_START_ICON]?.takeIf { it.isNotBlank() },
                    trackerIcon = data[KEY_TRACKER_ICON]?.takeIf { it.isNotBlank() },
                    endIcon = data[KEY_END_ICON]?.takeIf { it.isNotBlank() },
                    actions = parseActions(data[KEY_ACTIONS]),
                    raw = data
                )
            } catch (t: Throwable) {
                // Any Throwable raised while building the message is logged and turned into a null
                // result, just like a rejected payload.
                TLog.e(TAG, "parse error", t)
                null
            }
        }

        /** 把以 `|` 分隔的 "text:deeplink" 或仅 "text" 的串解析为操作列表。 */
        fun parseActions(raw: String?): List<PushAction> {
            if (raw.isNullOrBlank()) return emptyList()
            val result = mutableListOf<PushAction>()
            raw.split("|").forEach { part ->
                val sub = part.split(":", limit = 2)
                // A part with a blank label is skipped and the loop moves on to the next part.
                // Label and deeplink are trimmed, and a blank deeplink becomes null.
                val label = sub.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: return@forEach
                val deeplink = sub.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
                result.add(PushAction(label, deeplink))
            }
            return result
        }

        /**
         * hex 颜色解析：兼容有/无 # 前缀，解析失败返回 null。
         */
        fun parseColor(raw: String?): Int? {
            // The input is trimmed and "#" is added if missing before calling Color.parseColor, so
            // "757575" becomes "#757575" and then 0xFF757575. Any exception the parser throws is
            // caught and returned as null.
            val text = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
            return runCatching { Color.parseColor(if (text.startsWith("#")) text else "#$text") }
                .getOrNull()
        }
    }

    /** 本通知对应的系统 notificationId（由 msgId 计算）。 */
    val notificationId: Int
        get() = BASE_NOTIFY_ID + (msgId.hashCode() and 0xFFFF)

    /** progress 为不确定进度。 */
    val isIndeterminate: Boolean
        get() = progress < 0

    /** 是否 LiveUpdate 类 type。 */
    val isLiveUpdate: Boolean
        get() = type == Type.LIVE_UPDATE

    /**
     * 解析 [segments] 字段（宽度 + 颜色）。
     *
     * 约定：`,` 分隔每段，段内 `:` 分隔宽度与颜色。
     * 解析失败的段被丢弃。
     */
    fun parseSegments(): List<Pair<Int, Int>> {
        // Segments are returned in input order. For example, "800:#757575,50:oops,0:#9E9E9E"
        // yields only (800, 0xFF757575): the second part fails on its color and the third on its
        // zero width.
        val raw = segments?.takeIf { it.isNotBlank() } ?: return emptyList()
        val result = mutableListOf<Pair<Int, Int>>()
        raw.split(",").forEach { part ->
            val pieces = part.split(":", limit = 2)
            // Width must be a positive integer. A part with no ":" has no color, so parseColor
            // returns null and the part is dropped.
            val width = pieces.getOrNull(0)?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: return@forEach
            val color = parseColor(pieces.getOrNull(1)?.trim()) ?: return@forEach
            result.add(width to color)
        }
        return result
    }

    /**
     * 解析 [points] 字段（非负整数 + 颜色）。
     *
     * 约定：`,` 分隔每段，段内 `:` 分隔数值与颜色。
     * 解析失败的段被丢弃。
     */
    fun parsePoints(): List<Pair<Int, Int>> {
        // Works the same way as parseSegments, except that a value of 0 is allowed. Values are not
        // checked against progress or progressMax.
        val raw = points?.takeIf { it.isNotBlank() } ?: return emptyList()
        val result = mutableListOf<Pair<Int, Int>>()
        raw.split(",").forEach { part ->
            val pieces = part.split(":", limit = 2)
            // Only values that parse as an integer and are zero or above are kept, so a negative
            // or non-numeric value drops that point.
            val value = pieces.getOrNull(0)?.trim()?.toIntOrNull()?.takeIf { it >= 0 } ?: return@forEach
            val color = parseColor(pieces.getOrNull(1)?.trim()) ?: return@forEach
            result.add(value to color)
        }
        return result
    }

    /** 解析 [color] 主色字段，解析失败返回 null。 */
    fun colorArgb(): Int? = parseColor(color)

    /** 解析 [trackColor] 轨道背景色，解析失败返回 null。 */
    fun trackColorArgb(): Int? = parseColor(trackColor)

    /** 解析 [trackerColor] 轨道进度指示器底色，解析失败返回 null。 */
    fun trackerColorArgb(): Int? = parseColor(trackerColor)
}
