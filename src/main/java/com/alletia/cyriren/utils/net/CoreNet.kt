/*
 * Sends JSON POST requests through a shared OkHttp client and delivers parsed results to callbacks
 * on the main thread. A single instance, created lazily through SingletonHolder, needs init with a
 * Context and then setEnv. setEnv picks the host, loads retry settings and builds the client,
 * which is later replaced by a Cronet-backed one once Cronet is ready. Each postApi call goes to
 * doPost, which tags the request with a NetEventModel and retries failed or 5xx calls with growing
 * delays when retry is enabled. The response then goes to parseResponse and notifyCallback, and
 * sendMetrics reports timing data from the tagged model after every attempt.
 */
package com.alletia.cyriren.utils.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import com.google.net.cronet.okhttptransport.CronetInterceptor
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.AbiUtil
import com.alletia.cyriren.utils.CommonParams
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.utils.HostMapping
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.report.ReportUtil
import featureflag.FeatureFlags
import http.AppCookieJar
import http.NetInterceptor
import interceptor.GzipRequestInterceptor
import interceptor.LoggingInterceptor
import interceptor.RequestInterceptor
import interceptor.ResponseInterceptor
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.net.HttpURLConnection
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.math.pow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.ConnectionSpec
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.chromium.net.CronetEngine

class CoreNet private constructor() {
    /**
     * Starts from the host for env 2, so hostUrl has a value before setEnv runs; setEnv overwrites
     * it.
     */
    private var hostUrl: String = buildHostUrl(2)
    var envName = "ENV.RELEASE"
        private set

    private var env = 2
    /**
     * Stays null until setEnv first runs; doPost dereferences it with !!, so a post made before
     * setEnv throws inside doPost's try and is only logged.
     */
    private var httpClient: OkHttpClient? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These defaults apply only until setEnv, which reloads all three retry settings from
     * PBConfigMgr on every call.
     */
    private var retryEnabled = false
    private var retryTimes = 3
    private var retryDelay = 8000L
    private var cronetEngine: CronetEngine? = null

    private var initialized = false

    /**
     * Builds a client builder whose interceptors run in the order added: request, net, response,
     * gzip when its flag is on (on by default), logging, and last the Cronet interceptor. Passing
     * null gives a plain OkHttp client, which setEnv uses until Cronet is ready.
     */
    fun createHttpClient(cronetEngine: CronetEngine?): OkHttpClient.Builder {
        val logging = LoggingInterceptor("HttpLogging", setOf("qapm/report/send"))

        // Turns off java.util.logging output for the platform URL connection classes.
        Logger.getLogger(HttpURLConnection::class.java.name).setLevel(Level.OFF)
        Logger.getLogger(HttpsURLConnection::class.java.name).setLevel(Level.OFF)

        var mHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(RequestInterceptor())
            .addInterceptor(NetInterceptor())
            .addInterceptor(ResponseInterceptor())

        if (FeatureFlags.isEnabled("compress_body", true)) {
            TLog.d("CoreNet", "enable GzipRequestInterceptor")
            mHttpClient = mHttpClient.addInterceptor(GzipRequestInterceptor())
        } else {
            TLog.d("CoreNet", "disable GzipRequestInterceptor")
        }
        mHttpClient =
            mHttpClient.addInterceptor(logging)

        // Needs both the proto_quic flag and a non-null engine; otherwise the protocol list stays
        // at OkHttp's default.
        if (isQuicEnabled()) {
            if (cronetEngine != null) {
                mHttpClient =
                    mHttpClient.protocols(listOf(Protocol.QUIC, Protocol.HTTP_2, Protocol.HTTP_1_1))
                mHttpClient = mHttpClient.addInterceptor(
                    CronetInterceptor.newBuilder(cronetEngine)
                        .build()
                )
            }
        }
        mHttpClient =
            mHttpClient.cookieJar(AppCookieJar())
                .connectionSpecs(
                    listOf(
                        ConnectionSpec.MODERN_TLS,
                        ConnectionSpec.COMPATIBLE_TLS
                    )
                )
        // configureSsl mutates this same builder, so its return value does not need to be kept.
        configureSsl(mHttpClient)

        Log.e("CoreNet", "createHttpClient")
        return mHttpClient
    }

    /**
     * Records which Cronet setup was used; the value is stored in the companion's cronetType and
     * sent as "from" in reports.
     */
    enum class CronetType {
        NONE,
        PS,
        FALLBACK
    }

    /**
     * Reports one customPerf event per request attempt when the net_metrics flag is on. The
     * NetEventModel comes from the request tag set in doPost. protocol and fetchDuration are
     * filled only while protocol is still empty, so a later report for the same call keeps the
     * first values. Any Throwable is caught and logged.
     */
    private fun sendMetrics(
        responseCode: Int,
        call: Call,
        protocol: Protocol?,
        scene: String,
        extra: Int
    ) {
        try {
            if (!FeatureFlags.isEnabled("net_metrics", false)) return;
            val url = call.request().url.encodedPath
            val eventModel = call.request().tag(NetEventModel::class.java)
            // ignore report/send
            if (url.contains("report/send")) {
                return
            }
            eventModel?.let {
                if (it.protocol.isNullOrEmpty()) {
                    it.protocol = protocol?.name ?: ""
                    it.fetchDuration = System.currentTimeMillis() - it.start
                }
            }
            // The WebView version is added only when the wv_ver config switch is on.
            if (PBConfigMgr.instance.optBool("wv_ver", false)) {
                if (eventModel != null) {
                    eventModel.wv_ver = AbiUtil.getWebViewVersion(appContext)
                }
            }
            // A response code of 0 drops the device context from the report.
            if (responseCode == 0 && eventModel != null) {
                eventModel.deviceContext = mutableMapOf()
            }
            val desc = Gson().toJson(eventModel)
            ReportUtil.reportEvent(
                "customPerf", mapOf(
                    "name" to "net_metrics", "id" to url,
                    "code" to "$responseCode",
                    "scence" to scene,
                    "duration" to "${totalDuration(eventModel)}",
                    "desc" to desc,
                    "from" to cronetType.toString(),
                    "extra" to extra.toString()
                )
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e("CoreNet", "", e)
        }
    }

    /**
     * Only HTTP 200 bodies are parsed; other codes pass the raw body text as the message. The
     * target type is the first type argument of the callback's first generic interface, or of its
     * generic superclass if it has no generic interface. For example, an object implementing a
     * callback typed with Foo parses into Foo. Without a callback, the body parses as Result.
     */
    private fun parseResponse(
        call: Call,
        response: Response,
        callback: INetCallback<*>?
    ) {
        val code = response.code
        if (code == 200) {
            try {
                val resp = response.body?.string() ?: ""
                if (resp.isNotEmpty()) {
                    val type =
                        callback?.run {
                            ((if (this.javaClass.genericInterfaces.isEmpty())
                                (this.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
                            else (this.javaClass.genericInterfaces[0] as ParameterizedType).actualTypeArguments)[0])
                        } ?: Result::class.java

                    val result = Gson().fromJson<Result>(resp, type)
                    // A missing error block counts as code 0 with an empty message.
                    val respCode = result.error?.result ?: 0
                    val msg = result.error?.errmsg ?: ""
                    notifyCallback(respCode, msg, result, callback)
                } else {
                    notifyCallback(-1, "empty response", null, callback)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                // A parse failure reports the HTTP code, which is always 200 in this branch,
                // together with the exception message.
                notifyCallback(code, e.message ?: "", null, callback)
            }
        } else {
            notifyCallback(code, response.body?.string() ?: "", null, callback)
        }
    }

    /**
     * Sums six phase durations and leaves out serveDuration. For example, dns 5 + con 10 + ssl 20
     * + request 3 + response 40 + fetch 100 gives 178. A null model gives 0.
     */
    private fun totalDuration(eventModel: NetEventModel?): Long {
        return eventModel?.run {
            conDuration + sslDuration + dnsDuration + requestDuration + responseDuration + fetchDuration
        } ?: 0L
    }

    /**
     * Installs the platform's default X509 trust manager with a socket factory from a newly
     * initialized context, and adds strict hostname checking. Any exception is logged, and the
     * builder is returned as it stands.
     */
    private fun configureSsl(b: OkHttpClient.Builder): OkHttpClient.Builder {
        try {
            // Use the platform's default trust manager
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers

            val sslContext = SSLContext.getInstance("SSL")
            sslContext.init(null, null, SecureRandom())
            val sslSocketFactory = sslContext.socketFactory
            b.sslSocketFactory(
                sslSocketFactory,
                trustManagers[0] as X509TrustManager
            )
            b.hostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)
        } catch (e: Exception) {
            TLog.e("CoreNet", e.message)
        }
        return b
    }

    /**
     * Casts away the wildcard so onResult can take a Result, then posts the call to the main
     * looper. A null callback means nothing is posted.
     */
    private fun notifyCallback(
        resultCode: Int,
        msg: String,
        result: Result?,
        callback: INetCallback<*>?
    ) {
        @Suppress("UNCHECKED_CAST")
        (callback as INetCallback<Any?>?)?.run {
            mainHandler.post {
                onResult(resultCode, msg, result)
            }
        }
    }

    companion object {
        /**
         * Must be set through init before setEnv, and before any doPost that appends device
         * context, or the lateinit access throws.
         */
        private lateinit var appContext: Context
        /**
         * Exposed to Java as instanceRef; getInstance below returns the same object.
         */
        @get:JvmName("instanceRef")
        val instance: CoreNet
            get() = CoreNet.SingletonHolder.instance

        @JvmStatic
        fun getInstance(): CoreNet = instance

        /**
         * Shared by the class and changed only from the Cronet init callback in setEnv.
         */
        private var cronetType: CronetType = CronetType.NONE
        fun isQuicEnabled(): Boolean {
            return FeatureFlags.isEnabled("proto_quic", false)
        }

        fun init(context: Context) {
            appContext = context
        }
    }

    fun getEnv(): Int {
        return env
    }

    /**
     * Looks up a domain prefix in the host map, keyed by the env number as a string; a missing
     * entry leaves the prefix empty.
     */
    fun buildHostUrl(env: Int) : String {
        val hostMap = HostMapping.getHostMap()
        val domain = hostMap[env.toString()] ?: ""
        val hostUrl = "https://${domain}api.service.example"
        TLog.i("CoreNet", "hostUrl: $hostUrl")
        return hostUrl
    }

    /**
     * hostUrl and the retry settings are refreshed on every call, and initialized becomes true.
     * The client is rebuilt only when env changes or no client exists yet. A plain client is built
     * at once so requests work right away. Cronet init then runs with a callback that swaps in a
     * Cronet-backed client if an engine arrives, and keeps the plain client otherwise.
     */
    fun setEnv(envValue: Int) {
        val isEnvChanged = env != envValue
        hostUrl = buildHostUrl(envValue)
        retryEnabled = PBConfigMgr.instance.optBool("retry_net_req", false)
        retryTimes = PBConfigMgr.instance.optInt("retry_net_req_times", 3)
        retryDelay = PBConfigMgr.instance.optLong("retry_net_req_delay", 8000L)
        initialized = true

        if (isEnvChanged || httpClient == null) {
            Log.i(
                "CoreNet", "env changed:" + "changed " +
                        "this.env=$env" +
                        " evn:" + envValue +
                        " " + httpClient + " sample"
            )
            env = envValue
            httpClient = createHttpClient(null).build()

            // 在 setEnv 的时候才去初始化 cronet
            CronetHelper.initCronet(appContext) { engine, type, mException ->
                cronetEngine = engine
                Log.d(
                    "CoreNet",
                    "Cronet is ready, suc:${cronetEngine != null} , exception:${mException}"
                )
                if (cronetEngine != null) {
                    cronetType = type!!
                    // Replaces the plain client; calls already enqueued stay on the old client.
                    httpClient = instance.createHttpClient(cronetEngine).build()
                }
                // The init report is sent whether or not an engine was created; its extra is the
                // exception message, or the text "null".
                if (FeatureFlags.isEnabled("cronet_init_report", false)) {
                    ReportUtil.reportEvent(
                        "ei",
                        mapOf(
                            "name" to "cronet_init",
                            "from" to cronetType.toString(),
                            "extra" to mException?.message.toString()
                        )
                    )
                }
            }
        }
    }

    /**
     * These overloads all lead to the six-argument postApi, with both format flags false unless
     * given.
     */
    fun postApi(
        api: String, body: Any?, callback: INetCallback<*>? = null, noRetry: Boolean? = null
    ) {
        postApi(api, body, callback, false, false, noRetry)
    }

    fun postApiDefault(api: String, body: Any?, callback: INetCallback<*>?) {
        postApi(api, body, callback, false, false, null)
    }

    fun postApiWithFlags(
        api: String, body: Any?, callback: INetCallback<*>?,
        subpackageApiFormat: Boolean?, separateAarSoApi: Boolean?, noRetry: Boolean?
    ) {
        postApi(api, body, callback, subpackageApiFormat, separateAarSoApi, noRetry)
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    /**
     * Always starts at retry count 0 against the current hostUrl.
     */
    fun postApi(
        api: String, body: Any?, callback: INetCallback<*>? = null,
        subpackageApiFormat: Boolean? = false,
        separateAarSoApi: Boolean? = false,
        noRetry: Boolean? = null
    ) {
        doPost(hostUrl, api, body, callback, subpackageApiFormat, separateAarSoApi, 0, noRetry)
    }

    /**
     * Serializes body with Gson, or sends an empty string if body is null. The URL joins host and
     * api with one slash after stripping api's leading slashes, so "/v1/x" and "v1/x" both give
     * host/v1/x. Errors while building or enqueueing the request are only logged.
     */
    private fun doPost(
        host: String, api: String, body: Any?, callback: INetCallback<*>?,
        subpackageApiFormat: Boolean? = false,
        separateAarSoApi: Boolean? = false,
        retryCount: Int,
        noRetry: Boolean? = null
    ) {
        try {
            val requestStr = body?.run { Gson().toJson(body) } ?: ""

            val mediaType = "application/json;charset=utf-8".toMediaTypeOrNull()
            val sendBody = requestStr.toRequestBody(mediaType)

            TLog.d("CoreNet", "$api post: $requestStr")
            val eventModel = NetEventModel()
            // Device context is appended when report_append_context is on; that flag defaults to
            // on only when the user env is 0.
            if (FeatureFlags.isEnabled(
                    "report_append_context",
                    UserMgr.instance.env == 0
                )
            ) {
                eventModel.deviceContext.apply {
                    putAll(CommonParams.getCommonParams(appContext))
                    putAll(DeviceUtils.getDeviceState(appContext))
                }
            }
            val request = Request.Builder()
                .url("$host/${api.trimStart('/')}")
                .header("subpackageApiFormat", subpackageApiFormat.toString())
                .header("separateAarSoApi", separateAarSoApi.toString())
                .tag(NetEventModel::class.java, eventModel)
                .post(sendBody)
                .build()
            // Each scheduled retry re-enters doPost with retryCount + 1 and a new NetEventModel.
            // The delay is retryDelay times 2^retryCount: with 8000 ms and 3 retries, the waits
            // are 8000, 16000 and 32000 ms, for at most four attempts.
            val nextRetryCount = retryCount + 1
            httpClient!!.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    sendMetrics(-1, call, null, "post", retryCount)
                    TLog.printStackTrace(e)
                    // 请求失败
                    if (noRetry != true && retryEnabled && e !is UnknownHostException) {
                        if (retryCount < retryTimes) {
                            mainHandler.postDelayed({
                                doPost(
                                    host, api, body, callback, subpackageApiFormat,
                                    separateAarSoApi, nextRetryCount
                                )
                            }, retryDelay * 2.0.pow(retryCount).toInt())
                            return
                        }
                    }
                    // Once retries run out or do not apply, the callback gets -1 with the
                    // exception text.
                    notifyCallback(-1, e.toString(), null, callback)
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    sendMetrics(code, call, response.protocol, "post", retryCount)
                    // 500 ~ 599 异常
                    if (code in 500..599 && noRetry != true && retryEnabled) {
                        if (retryCount < retryTimes) {
                            mainHandler.postDelayed({
                                doPost(
                                    host, api, body, callback, subpackageApiFormat,
                                    separateAarSoApi, nextRetryCount
                                )
                            }, retryDelay * 2.0.pow(retryCount).toInt())
                            return
                        }
                    }
                    parseResponse(call, response, callback)
                }
            })
        } catch (e: Throwable) {
            TLog.e("CoreNet", "post error", e)
        }
    }

    /**
     * Holds the single instance, created on first access to instance.
     */
    private object SingletonHolder {
        val instance = CoreNet()
    }
}
