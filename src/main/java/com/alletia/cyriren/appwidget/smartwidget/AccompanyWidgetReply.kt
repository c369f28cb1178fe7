/*
 * Reply models of the smart widget. One reply has a slot for each page, with widget for the friend
 * data, brwidget for battle and wowwidget for the WOW mod. widgetType names the page.
 */
package com.alletia.cyriren.appwidget.smartwidget

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.battle.Battle
import com.alletia.cyriren.appwidget.friend.WidgetActivity
import com.alletia.cyriren.appwidget.friend.WidgetBean
import com.alletia.cyriren.appwidget.friend.WidgetFriend
import com.alletia.cyriren.appwidget.friend.WidgetReply

/** Reply of widget/accompany: which page the smart widget shows and the data of each page. */
@Keep
class AccompanyWidgetReply : BaseWidgetReply() {
    var widgetType: WidgetBean.AccompanyWidgetType? = null
    /**
     * Nullable, so an absent key stays null rather than reading as 0.
     */
    var isWelcome: Int? = null
    var widget: WidgetReply? = null
    var brwidget: Battle.BattleWidgetReply? = null
    var wowwidget: WOWWidgetReply? = null
}

/** The WOW (map mod) page of the smart widget. */
@Keep
class WOWWidgetReply : BaseWidgetReply() {
    var modInfo: WOWWidgetModInfo? = null
    var card: List<WidgetBean.WidgetCard>? = null
    var activity: WidgetActivity? = null
}

@Keep
class WOWWidgetModInfo {
    var name: String = ""
    var desc: String = ""
    var tag: String = ""
    var tagColor: String = ""
    var playTimes: String = ""
    var rankingScore: String = ""
    var collectTimes: String = ""
    var coverImage: String? = null
    var landingPage: String? = null
    var promotionText: String? = null
    /**
     * These friends reuse the friend widget's row model, WidgetFriend.
     */
    var recentPlayedFriends: List<WidgetFriend>? = null
}
