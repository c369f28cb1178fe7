/*
 * Holds one feed publish request as mutable properties with defaults, kept through code shrinking
 * by @Keep so Gson can map them by name. The videoDataObj property travels under the JSON key
 * "data". toString prints every field, in declaration order, for logging.
 */
package com.alletia.cyriren.plugins.feed_publish

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
class FeedPublishReq {
    /**
     * Numbers default to 0 and strings to empty, so they are always serialized, while the null
     * topicCtx, atUsers and voteCtx are left out under Gson's default settings.
     */
    var clubId = 0
    @SerializedName("data")
    var videoDataObj = ""

    var itemId = 0
    var modId = 0
    var homesteadUid: Long = 0

    /**
    标签id列表
     */
    var labelId: List<String> = ArrayList()
    var onlyFriend = false //添加好友可见的属性

    var openId = ""
    var showItemOwned = false

    var isModAuthorSelfReco = false
    var source = 0
    var subType = 0

    var topicCtx: List<TopicCtxReq>? = null
    var atUsers: List<AtUser>? = null
    var voteCtx: VoteCtx? = null

    var type = 0
    var zoneId = 0

    var zoneToPublic = false; // 同步到大家

    override fun toString(): String {
        // The parentheses only group string concatenation and do not change the output.
        return "FeedRequestBody(clubId=" + clubId + ", videoDataObj='" + videoDataObj + (
                "', itemId="+itemId+
                ",modId="+modId+
                ",homesteadUid="+ homesteadUid+
                ",labelId="+labelId+

                ", onlyFriend=") + onlyFriend +
                ", openId='" + openId + "', showItemOwned=" + showItemOwned +
                ", isModAuthorSelfReco=" + isModAuthorSelfReco +
                ", source=" + source + ", subType=" + subType +
                ", topicCtx=" + topicCtx + ", atUsers = " + atUsers +
                ", voteCtx=" + voteCtx + ", type=" + type +
                ", zoneId=" + zoneId + ", zoneToPublic=" + zoneToPublic + ")"
    }
}
