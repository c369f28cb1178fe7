/*
 * Adds the signed-in user's ids, language, region, account type and app version to every outgoing
 * request. It reads UserMgr's instance afresh on each call, so a change of user shows in the next
 * request.
 */
package interceptor

import android.net.Uri
import com.alletia.cyriren.utils.UserMgr
import okhttp3.Interceptor
import okhttp3.Response

/** Sends the signed-in user's identity and the SDK version with every request, as URL-encoded headers. */
class RequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val user = UserMgr.instance
        val fields = mapOf(
            "openid" to user.openid, "uid" to user.uid, "ticket" to user.ticket, "lang" to user.lang,
            "region" to user.region, "partition" to user.partition, "acct_type" to user.accountType,
            "sdk_version" to user.appVersion,
        )
        // The request is rebuilt as a copy. header() replaces any header of the same name already
        // set, and Uri.encode turns "en US" into "en%20US".
        val request = chain.request().newBuilder()
        // Header values must be ASCII, so each is sent URL-encoded.
        fields.forEach { (name, value) -> request.header(name, Uri.encode(value)) }
        return chain.proceed(request.build())
    }
}
