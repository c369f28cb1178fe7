/*
 * The report request and its reply; the reply has only the inherited error fields.
 */
package com.alletia.cyriren.utils.report

import com.alletia.cyriren.utils.net.Result

/** Body of /qapm/report/send: the scene (21 custom, 22 ei, 23 pi), the event's fields and the common fields. */
class APMReq {
    var scene: Int = 0
    var param: Map<String, Any?> = emptyMap()
    var common: HashMap<String, Any?> = hashMapOf()
}

class APMReply : Result()
