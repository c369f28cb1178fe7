/*
 * Logs a line before the call and one after it with status and elapsed time; failures are logged
 * and rethrown unchanged.
 */
package interceptor

import com.alletia.common.log.TLog
import okhttp3.Interceptor
import okhttp3.Response

/** Logs each request and its reply (code, time); requests whose path contains a skipped path are not logged. */
class LoggingInterceptor(private val tag: String, private val skipPaths: Set<String>) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // Substring match on the encoded path: a skip entry "/ping" also skips "/api/ping/v2".
        if (skipPaths.any { path.contains(it) }) {
            return chain.proceed(request)
        }
        val begin = System.currentTimeMillis()
        // A body of unknown length shows as -1 bytes; no body shows 0.
        TLog.d(tag, "--> ${request.method} ${request.url} (${request.body?.contentLength() ?: 0} bytes)")
        return try {
            chain.proceed(request).also {
                TLog.d(tag, "<-- ${it.code} ${request.url} ${it.protocol} (${System.currentTimeMillis() - begin} ms)")
            }
        } catch (e: Exception) {
            TLog.w(tag, "<-- failed ${request.url}: $e")
            throw e
        }
    }
}
