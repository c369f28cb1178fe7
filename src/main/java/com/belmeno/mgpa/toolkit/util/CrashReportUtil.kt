/*
 * Forwards caught throwables to an optional crash-reporting SDK that is found by reflection at run
 * time. checkCrashInSightIsValid looks the SDK class up and caches the Class and a success flag.
 * postInnerException checks first and then invokes the SDK's static post method with details taken
 * from the throwable. Failures at either step are logged and swallowed, so callers never see an
 * exception from here.
 */
package com.belmeno.mgpa.toolkit.util

import java.io.PrintWriter
import java.io.StringWriter

object CrashReportUtil {
    private val _logger = Logger("CrashUtil")

    private const val CLASS_FULL_NAME_CRASH_REPORT = "com.uqm.crashsight.crashreport.CrashReport"
    private const val METHOD_NAME_INIT = "initCrashReport"
    private const val METHOD_NAME_SET_SERVER_URL = "setServerUrl"
    private const val METHOD_NAME_SET_SET_USER_ID = "setUserId"
    private const val METHOD_NAME_POST_EXCEPTION = "postException"

    /**
     * Only ever set to true, so a failed lookup is retried on every later call.
     */
    private var isCrashInsightSDKValid = false
    private var sCrashReportClass: Class<*>? = null

    private const val METHOD_NAME_PUT_USER_DATA = "putUserData"
    private var sExtraInfo: MutableMap<String, String> = mutableMapOf()

    /**
     * Returns true at once after the first success; otherwise it looks the class up and stores it
     * in sCrashReportClass for postInnerException.
     */
    private fun checkCrashInSightIsValid(): Boolean {
        if (isCrashInsightSDKValid) {
            return true
        }
        try {
            sCrashReportClass = Reflect
                .onClass(CLASS_FULL_NAME_CRASH_REPORT)
                .get<Class<*>>()

            if (sCrashReportClass != null) {
                isCrashInsightSDKValid = true
                return true
            }

            _logger.error(
                 "check CrashInsight error, please check the crashinsight version!."
            )

        } catch (t: Throwable) {
            // Any failure of the reflective lookup is logged and reported as false.
            _logger.error("check CrashInsight exception, maybe the app haven't intergrated it!.")
        }
        return false;
    }

    /**
     * print stacktrace from Exception object.
     *
     * @return stacktrace
     */
    private fun getStackTrace(e: Throwable): String {
        // Writes the trace into an in-memory writer. The labeled return leaves from inside both
        // use blocks, so both writers are closed. An empty string is returned if formatting fails.
        return try {
            StringWriter().use { sw ->
                PrintWriter(sw).use { pw ->
                    e.printStackTrace(pw)
                    return@getStackTrace sw.toString()
                }
            }

        } catch (ex: Exception) {
            ""
        }
    }

    /**
     * Passes, in order, the constant 4, the throwable's class name, its toString text, the
     * formatted trace and sExtraInfo to the SDK's post method. Does nothing when the SDK class is
     * absent.
     */
    fun postInnerException(throwable: Throwable){
        if (!checkCrashInSightIsValid()) {
            return
        }

        try {
            Reflect.onClass(sCrashReportClass)
                .call(
                    METHOD_NAME_POST_EXCEPTION,
                    4,
                    throwable.javaClass.name,
                    throwable.toString(),
                    getStackTrace(throwable),
                    sExtraInfo
                )

        } catch (t: Throwable) {
            _logger.error("use CrashInsight postException error.")
        }
    }
}
