// Stand-in for MMKV's log level enum (com.alletia.mmkv is a renamed MMKV; see MMKV.java).
package com.alletia.mmkv;

public enum MMKVLogLevel {
    LevelDebug, LevelInfo, LevelWarning, LevelError, LevelNone
}
