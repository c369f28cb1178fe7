/*
 * Wire models of the PK widget: PKWidgetRequest goes out, and PKWidgetReply fills the title and
 * two PKSide entries. PKSupportListReply lists the PKPlayer choices for each PK kind. Scores
 * travel as strings and are shown exactly as sent.
 */
package com.alletia.cyriren.appwidget.pk

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.utils.net.Result

/** The PK widget's request and reply (widget/pkinfo), and the players its set-up screen lists (widget/pk_support_list). */
class PK {
    enum class PKWidgetType { FOR_POPULARITY_PK, FOR_HOMESTEAD_PK }

    @Keep
    class PKWidgetRequest {
        var pkWidgetType: PKWidgetType = PKWidgetType.FOR_POPULARITY_PK
        var targetId: Long = 0L
        var md5: String? = null
        var standby: Int = 0
        var installVersionName: String? = null
        var widgetInstallVersion: String? = null
    }

    @Keep
    class PKWidgetReply : BaseWidgetReply() {
        var title: String? = null
        var left: PKSide? = null
        var right: PKSide? = null
    }

    @Keep
    class PKSide {
        var uid: String = ""
        var nickname: String = ""
        var avatar: String = ""
        var score: String = ""
    }

    /** A player the PK widget can follow (widget/pk_support_list). */
    @Keep
    class PKPlayer {
        var uid: String = ""
        var nickname: String = ""
        var avatar: String = ""
        /**
         * Gson skips transient fields, so the selection is never read from or written to JSON. It
         * is local UI state only.
         */
        @Transient
        private var selected = false

        fun setSelected(selected: Boolean) {
            this.selected = selected
        }

        fun getSelected(): Boolean = selected
    }

    /** Reply of widget/pk_support_list: the players of each PK kind. */
    @Keep
    class PKSupportListReply : Result() {
        var pkPlayer: List<PKPlayer>? = null
        var homesteadPkPlayer: List<PKPlayer>? = null
    }
}
