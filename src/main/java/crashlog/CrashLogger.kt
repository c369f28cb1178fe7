/*
 * Lets code in this package name the crash logger without importing it.
 */
package crashlog

typealias CrashLogger = crash.CrashLogger
