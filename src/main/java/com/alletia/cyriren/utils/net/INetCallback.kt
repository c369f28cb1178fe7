/*
 * The defaults chain onResult to onResp to onReply, whose default does nothing, so overriding any
 * one of them receives the result.
 */
package com.alletia.cyriren.utils.net

/**
 * The reply of a CoreNet request, on the main thread: code 0 and the parsed reply, or an error code
 * and message. onResp and onReply are older names of onResult; an implementation overrides one.
 */
interface INetCallback<T> {
    fun onResult(code: Int, msg: String, data: T?) = onResp(code, msg, data)

    fun onResp(code: Int, msg: String, data: T?) = onReply(code, msg, data)

    fun onReply(code: Int, msg: String, data: T?) {}
}
