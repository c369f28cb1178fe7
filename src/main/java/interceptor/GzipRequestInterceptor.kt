/*
 * Compresses the whole body into memory first, so the new body knows its exact length.
 */
package interceptor

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/** Sends request bodies of 1 KB or more gzip-compressed (Content-Encoding: gzip); smaller ones gain nothing. */
class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body
        // Unknown length is -1, below the limit, so streamed bodies go plain; a request already
        // carrying Content-Encoding is left alone to avoid encoding twice. E.g. a 900-byte body
        // stays plain.
        if (body == null || request.header("Content-Encoding") != null || body.contentLength() < MIN_SIZE) {
            return chain.proceed(request)
        }
        val gzipped = Buffer()
        GzipSink(gzipped).buffer().use { body.writeTo(it) }
        val compressed = object : RequestBody() {
            override fun contentType(): MediaType? = body.contentType()
            override fun contentLength(): Long = gzipped.size
            override fun writeTo(sink: BufferedSink) {
                // Writing a copy leaves the buffer full, so the body can be written again if the
                // call is retried.
                sink.write(gzipped.copy(), gzipped.size)
            }
        }
        return chain.proceed(
            request.newBuilder().header("Content-Encoding", "gzip").method(request.method, compressed).build()
        )
    }

    companion object {
        private const val MIN_SIZE = 1024L
    }
}
