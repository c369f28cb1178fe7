/*
 * Result of sending a feed, adding only the new feed's id, iid, which is empty until set.
 */
package com.alletia.cyriren.plugins.feed_publish

import androidx.annotation.Keep
import com.alletia.cyriren.utils.net.Result

/** Reply of `/feed/sendfeed`: the new feed's id. */
@Keep
class FeedPublishRsp : Result() {
    var iid: String = ""
}
