/*
 * Gson data model for the battle-record widget reply. A BattleWidgetReply holds a BRWidgetInfo,
 * which pairs one BRWidgetGoal with a BRWidgetRecords panel of per-match BRWidgetRecord entries.
 * Every class is marked @Keep so code shrinking keeps the names and fields that Gson binds by
 * reflection. Defaults such as "" and 0 come from the no-argument constructors, so they remain
 * when the JSON omits a key.
 */
package com.alletia.cyriren.appwidget.battle

import androidx.annotation.Keep
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.google.gson.annotations.SerializedName

@Keep
class Battle {
    @Keep
    enum class BRWidgetAchieveStat {
        @SerializedName("0")
        BRWIDGET_ACHI_NONE,

        @SerializedName("1")
        BRWIDGET_ACHI_SET
    }

    @Keep
    open class BattleWidgetReply : BaseWidgetReply() {
        var info: BRWidgetInfo? = null
    }

    @Keep
    class BRWidgetInfo {
        var goal: BRWidgetGoal? = null
        var records: BRWidgetRecords? = null
    }

    @Keep
    class BRWidgetRecords {
        var button: Button? = null
        var highlightBgUrl: String? = null
        var highlightColor: String? = null
        var highlightText: String? = null
        /**
         * Same name as the enclosing class but a separate field: the list of individual match
         * entries.
         */
        var records: MutableList<BRWidgetRecord>? = null
        var historySegment: HistorySegment? = null

        @Keep
        class Button {
            var color: String? = null
            var text: String = ""
            var jumpUrl: String = ""
        }

        @Keep
        class HistorySegment {
            var text: String = ""
            var segmentIcon: String = ""
            var rating: String = ""
        }
    }

    @Keep
    class BRWidgetRecord {
        var refreshFlag: Int = 0
        var map: String = ""
        var teamRank: String = ""
        var highlightIcon: String = ""
        var ratingChange: RatingChange? = null
        var matchPerform: MatchPerform? = null

        @Keep
        class MatchPerform {
            var text: String = ""
            var color: String = ""
            var icon: String = ""
        }

        @Keep
        class RatingChange {
            var showType: Int = 0
            var changeRating: Int = 0
            var date: String = ""
            var curRating: String = ""
            var segmentIcon: String = ""
        }
    }

    @Keep
    class BRWidgetGoal {
        var curRating: String = ""
        var curSegmentIcon: String = ""
        var goalLabel: String = ""
        var goalText: GoalText? = null
        var goalRating: String = ""
        /**
         * Nullable because Gson leaves it null when the key is absent or the value is neither "0"
         * nor "1".
         */
        var achieveStat: BRWidgetAchieveStat? = null
        var remainDays: String = ""
        var remainDaysStat: Int = 0
        var jumpUrl: String = ""
        var statIcon: String = ""
        var goalImage: String = ""

        @Keep
        class GoalText {
            var color: String = ""
            var text: String = ""
        }
    }


}
