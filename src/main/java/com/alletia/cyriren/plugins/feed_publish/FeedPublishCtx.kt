package com.alletia.cyriren.plugins.feed_publish

import com.google.gson.JsonObject

/** A topic the feed is posted under (FeedPublishReq.topicCtx): Dart's JSON object from request_body, handed on as it came. */
typealias TopicCtxReq = JsonObject

/** A user mentioned in the feed (FeedPublishReq.atUsers), as Dart sent it. */
typealias AtUser = JsonObject

/** The feed's vote (FeedPublishReq.voteCtx), as Dart sent it. */
typealias VoteCtx = JsonObject
