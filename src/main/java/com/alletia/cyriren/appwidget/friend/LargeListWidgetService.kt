package com.alletia.cyriren.appwidget.friend

import android.widget.RemoteViewsService

/** The friend list's rows (BaseListRemoteViewsFactory); completed by widgets-features, not declared until then. */
abstract class LargeListWidgetService : RemoteViewsService()
