/*
 * Proceeds down the chain, then takes the first dur= value of the response's Server-Timing header
 * and stores it on the request's NetEventModel tag. The response itself goes back unchanged.
 */
package interceptor

import com.alletia.cyriren.utils.net.NetEventModel
import okhttp3.Interceptor
import okhttp3.Response

/** Takes the server's own time for the request from its Server-Timing header ("total;dur=12"). */
class ResponseInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // From "total;dur=12.7, db;dur=3" the first match gives "12.7". No header, or no dur= in
        // it, leaves null.
        val dur = response.header("Server-Timing")?.let { Regex("dur=([0-9.]+)").find(it)?.groupValues?.get(1) }
        if (dur != null) {
            // The value is cut to whole units, not rounded, so 12.7 becomes 12. A request with no
            // NetEventModel tag records nothing.
            chain.request().tag(NetEventModel::class.java)?.serveDuration = dur.toDouble().toLong()
        }
        return response
    }
}
