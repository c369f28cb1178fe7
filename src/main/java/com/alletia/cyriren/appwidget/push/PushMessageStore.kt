/*
 * Persists each message's raw JSON with two added fields: shown, and ts (the write time in
 * milliseconds). save and markShown differ only in shown, and a later write under the same msgId
 * replaces the earlier one.
 */
package com.alletia.cyriren.appwidget.push

import com.alletia.cyriren.utils.MMKVUtil
import org.json.JSONObject

/** The widget pushes received, one MMKV entry per msgId ("local_push_<msgId>"): the message's data and whether it was shown. */
internal object PushMessageStore {
    private const val PREFIX = "local_push_"

    fun save(msg: LocalPushMessage) = write(msg, false)

    fun markShown(msg: LocalPushMessage) = write(msg, true)

    fun deleteMessage(msg: LocalPushMessage) = MMKVUtil.remove(PREFIX + msg.msgId)

    private fun write(msg: LocalPushMessage, shown: Boolean) = MMKVUtil.encodeString(
        PREFIX + msg.msgId,
        JSONObject(msg.raw).put("shown", shown).put("ts", System.currentTimeMillis()).toString()
    )
}
