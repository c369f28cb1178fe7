/*
 * Title image, center image and scene type, all stored as strings.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

@Keep
class WidgetContent {
    var titleImage: String = ""
    var centerImage: String = ""
    var sceneType: String = ""
}
