package ga

typealias CrashLogger = crash.CrashLogger
