/*
 * Reply models of the friend widgets, whose field names are the keys of the server's JSON and so
 * are kept by @Keep. WidgetReply nests the friend block (WidgetFriends with its rows), the
 * activity entry and the cards; each WidgetFriend is one row.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.base.BaseWidgetReply

/** Reply of widget/info: the friends shown by the friend widgets, the activity entry and cards. */
@Keep
class WidgetReply : BaseWidgetReply() {
    var friends: WidgetFriends? = null
    var activity: WidgetActivity? = null
    var card: List<WidgetBean.WidgetCard>? = null
}

@Keep
class WidgetFriends {
    var list: List<WidgetFriend>? = null
    var userStatIcon: String? = null
    var onlineFriends: Int = 0
    var jump: String? = null
}

/** One friend row of the list widgets. */
@Keep
class WidgetFriend {
    var uid: String = ""
    var nickname: String = ""
    var avatar: String = ""
    var badgeUrl: String = ""
    var highlightIcon: String = ""
    var hasGold: Int = 0
    var lastLoginTime: Long = 0
    /**
     * Nullable, unlike the text fields around it, which start as empty strings.
     */
    var onlineValue: OnlineType? = null
    var onlineColor: String? = null
    var onlineStatusTxt: String = ""
    /**
     * Starts as WIDGET_FRIEND_RELATION_UNKNOWN until a reply sets a relation.
     */
    var relationValue: FriendRelation = FriendRelation.WIDGET_FRIEND_RELATION_UNKNOWN
    var refreshFlag: Int = 0
}

@Keep
class WidgetActivity {
    var name: String = ""
    var nameColor: String? = null
    var img: String? = null
    var redDot: Int = 0
    var jump: String? = null
}
