package com.alletia.cyriren.utils.config

/** Answer of PBConfigMgr.fetchConfig: code 0 with the served key/values, or -1 with the stored ones. */
typealias ConfigCallback = (code: Int, kv: Map<String, String>) -> Unit
