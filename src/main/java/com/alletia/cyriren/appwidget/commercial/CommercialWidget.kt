package com.alletia.cyriren.appwidget.commercial

import com.alletia.cyriren.appwidget.BaseAppWidget

/** The commercial widget provider; its rendering belongs to widgets-features (not declared until then). */
abstract class CommercialWidget : BaseAppWidget<CommercialReply>()
