/*
 * Holds the friend widget's settings: two refresh intervals, widget messages keyed by string, big
 * and small background strings, a default jump address and a list of image layers whose entries
 * may be null. @Keep stops shrinkers from removing or renaming the class.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

import com.alletia.cyriren.appwidget.base.WidgetMsg

@Keep
class Config {

    var iRefreshTime: Int = 0

    var aRefreshTime: Int = 0

    var widgetMsgs: Map<String, WidgetMsg>? = null

    /**
     * big background
     */
    var bigBackground: String = ""

    /**
     * small background
     */
    var smallBackground: String = ""

    /**
     * 默认跳转地址
     */
    var defaultJump: String = ""

    /**
     * 图片图层
     */
    var imageLayers: List<String?> = emptyList()
}
