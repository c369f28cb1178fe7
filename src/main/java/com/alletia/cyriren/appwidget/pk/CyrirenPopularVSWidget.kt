package com.alletia.cyriren.appwidget.pk

import com.alletia.cyriren.appwidget.BaseAppWidget

/** The PK widget provider; its rendering belongs to widgets-features (not declared until then). */
abstract class CyrirenPopularVSWidget : BaseAppWidget<PK.PKWidgetReply>()
