package com.alletia.cyriren.appwidget.battle

import android.widget.RemoteViewsService

/** The battle record list's rows; written by widgets-features, not declared until then. */
abstract class BattleListWidgetService : RemoteViewsService()
