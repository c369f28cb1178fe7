/*
 * Times one call around proceed; e.g. begin 1000, sent at 1040 and received at 1200 give
 * requestDuration 40 and responseDuration 160 ms. Requests without a NetEventModel tag pass
 * unchanged, and plain HTTP leaves the TLS fields as they were.
 */
package http

import com.alletia.cyriren.utils.net.NetEventModel
import okhttp3.Interceptor
import okhttp3.Response

/** Fills the request's NetEventModel: time to send, time to the reply, and the TLS version and cipher. */
class NetInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val begin = System.currentTimeMillis()
        val response = chain.proceed(chain.request())
        chain.request().tag(NetEventModel::class.java)?.apply {
            requestDuration = response.sentRequestAtMillis - begin
            responseDuration = response.receivedResponseAtMillis - response.sentRequestAtMillis
            response.handshake?.let {
                tlsVer = it.tlsVersion.javaName
                cipherSuite = it.cipherSuite.javaName
            }
        }
        return response
    }
}
