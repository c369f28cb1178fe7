/*
 * Request and reply types for the remote-config call: the request sends the stored "pb_config_md5"
 * value, and the reply adds kv and md5 to Result's error.
 */
package com.alletia.cyriren.utils.config

import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.net.Result

/** Body and reply of the remote-config API /config/clientkv. */
class PBConfigProtocol {
    /** md5 is that of the config held on disk; the server may answer an unchanged config with no entries. */
    class ClientKVReq(var md5: String = MMKVUtil.decodeString("pb_config_md5", ""))

    class ClientKVReply : Result() {
        var kv: Map<String, String>? = null
        var md5: String = ""
    }
}
