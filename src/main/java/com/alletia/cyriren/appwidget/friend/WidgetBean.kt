/*
 * Gson-mapped data model for widget cards and their buttons, with card types carried as quoted
 * JSON strings and accompany types as numeric codes.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

class WidgetBean {

    @Keep
    enum class WidgetCardType {
        /**
         * Gson reads and writes these constants as the strings "0", "1" and "2", not as their
         * names or ordinals.
         */
        @SerializedName("0")
        WidgetCardTypeUnknown,

        @SerializedName("1")
        WidgetCardTypeCalendar,

        @SerializedName("2")
        WidgetCardTypeMessage
    }

    @Keep
    open class WidgetCard {
        // json字段映射
        var cardType: WidgetCardType = WidgetCardType.WidgetCardTypeUnknown
        var body: String = ""
        var msgId: String = ""
        /**
         * Gson skips transient fields by default, so parsing never fills messageCard; other code
         * must assign it.
         */
        @Transient
        var messageCard: MessageCard? = null

    }

    @Keep
    class WidgetCalendarCard : MessageCard() {
    }

    @Keep
    open class MessageCard {
        // 背景图不变(正常尺寸)
        var bgImage: String = ""

        // 背景图变动(选中时候等)
        var bgImageActive: String? = null

        // 跳转
        var jump: String = ""

        // 图片样式
        var imageStyle: Int = 0

        // 描述
        var content: String = ""

        // 前景图片
        var image: String = ""

        // 按钮设置
        var btn: WidgetCardButton? = null

    }

    @Keep
    class WidgetMessageCard : MessageCard() {}

    @Keep
    class WidgetCardButton {

        companion object {
            /**
             * These are the values the action field below is expected to hold.
             */
            const val ACTION_JUMP_GAME = 0 // 0: 跳游戏，rn
            const val ACTION_JUMP_WIDGET = 1 // 1: 点击跳回widget重新拉取
            const val ACTION_BTN_OP = 2 // 2: 按钮操作

        }

        // 实际上也是跳转事件和跳转字段
        var action: Int = 0

        // 根据对应的操作去显示内容
        var content: String = ""

        // rn跳转的 楼层内跳转事件
        var jump: String = ""

        // 按钮图标
        var icon: String? = null

        // 按钮图标(选中时)
        var iconActive: String? = null

    }


    @Keep
    @JsonAdapter(AccompanyWidgetTypeAdapter::class)
    enum class AccompanyWidgetType(val value: Int) {
        /**
         * The codes have gaps (1 and 4 are unused), so lookups must go by value, never by ordinal.
         */
        AccompanyWidgetTypeUnknown(0), // 未知
        AccompanyWidgetTypeFriend(2), // 患难好友
        AccompanyWidgetTypeBattle(3), // 高手对决
        AccompanyWidgetTypeHide(5), // 不显示
        AccompanyWidgetTypeWOW(6);  // WOW 地图卡 (= WidgetInternalType.TYPE_FRIEND_WOW)

        companion object {
            /**
             * Searches the entries in order; an unlisted code such as 4 returns
             * AccompanyWidgetTypeUnknown instead of throwing.
             */
            fun fromValue(value: Int): AccompanyWidgetType {
                return AccompanyWidgetType.entries.find { it.value == value }
                    ?: AccompanyWidgetTypeUnknown
            }
        }
    }
}
