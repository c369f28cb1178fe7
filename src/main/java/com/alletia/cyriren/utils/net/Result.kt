/*
 * Replies extend this class, so each carries the optional error block beside its own fields.
 */
package com.alletia.cyriren.utils.net

/** Base of every reply: `{"error":{"result":0,"errmsg":""}, ...}`; a missing error means success. */
open class Result {
    var error: Err? = null

    class Err {
        var result: Int = 0
        var errmsg: String = ""
    }
}
