package com.alletia.cyriren.plugins.feed_publish

import androidx.annotation.Keep

/** A topic the feed is posted under (FeedPublishReq.topicCtx); its fields come from Dart's request_body. */
@Keep
class TopicCtxReq

/** A user mentioned in the feed (FeedPublishReq.atUsers). */
@Keep
class AtUser

/** The feed's vote (FeedPublishReq.voteCtx). */
@Keep
class VoteCtx
