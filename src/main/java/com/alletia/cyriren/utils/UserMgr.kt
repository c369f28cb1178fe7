/*
 * Holds one shared UserMgr that parses a URI-form user info string into account fields, keeps the
 * ticket in MMKV storage, and hands the parsed env to CoreNet. init must run before the fields are
 * read; until then, or when init returns early, they keep their empty defaults and env stays 0.
 * isUserInfoChange compares a new string against either an older string or the fields loaded by
 * the last init. The plain get/set functions near the end return or set the same properties for
 * callers that use that style.
 */
package com.alletia.cyriren.utils

import android.net.Uri
import android.util.Log
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.net.Const
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.cyriren.utils.report.ReportUtil

/**
 * 负责处理userinfo字符串
 */
class UserMgr private constructor() {
    companion object {
        /**
         * 没有Uri参数的代替默认值
         */
        const val NOT_EXIST_STR = "not_exist"

        /**
         * openid
         */
        const val KEY_OPENID = "openId"

        /**
         * game_scene
         */
        const val KEY_GAME_SCENE = "game_scene"

        /**
         * uid
         */
        const val KEY_UID = "uid"

        /**
         * ticket
         */
        const val KEY_TICKET = "ticket"

        /**
         * 本地缓存ticket的key
         */
        private val cacheTicketKey = "cache_ticket_key"

        /**
         * Backed by InstanceHolder, so the single UserMgr is created on first access and every
         * caller gets that same object.
         */
        @JvmStatic
        @get:JvmName("instanceRef")
        val instance: UserMgr
            get() = InstanceHolder.instance

        @JvmStatic
        fun getInstance(): UserMgr = instance
    }


    /**
     * fightServer sdk是否初始化成功
     */
    var fbsInited = false

    /**
     * userinfo openid
     */
    @get:JvmName("openid")
    var openid: String = ""

    /**
     * userinfo uid
     */
    var uid: String = ""

    /**
     * userinfo ticket
     */
    var ticket: String = ""

    /**
     * userinfo region 账号地区
     */
    var region: String = ""

    /**
     * userinfo lang
     */
    var lang: String = ""

    /**
     * userinfo ipRegion ip地区
     */
    var ipRegion: String = ""

    /**
     * userinfo loc
     */
    var loc: String = ""

    /**
     * userinfo gamePatchVer
     */
    var gamePatchVer: String = ""

    /**
     * 渠道
     */
    var partition: String = ""

    /**
     * 当ticket取不到时，是否使用缓存的ticket
     */
    var useCachedTicket = false

    /**
     * acct_type 账号登录 | 游客登录 标识
     */
    var accountType:String  = ""

    /**
     * True only when the URI itself carried a non-empty ticket, and false when the ticket came
     * from the cache.
     */
    var hasTicket = false

    /**
     * userinfo uri 的 path
     */
    @get:JvmName("path")
    var path = ""

    /**
     * 游戏场景
     */
    var gameScene: String = ""


    /**
     *   0 开发机地址
     *   未传env时为2
     */
    @get:JvmName("env")
    var env = 0


    /**
     * 获取app版本号
     * @return revision + "_" + 版本号
     */
    @get:JvmName("appVersion")
    val appVersion: String
        get() = Const.REVISION + "_" + Const.VERSION

    /**
     * 初始化方法，解析userinfo
     * @param userInfo  原始userinfo字符串
     */
    fun init(userInfo: String) {
        try {
            //如果默认值
            if (userInfo.isEmpty()) {
                // An empty string leaves every field as the previous init (or the defaults) set
                // it.
                return
            }
            val uri = Uri.parse(userInfo)

            val openId = uri.getQueryParameter(KEY_OPENID) ?: "" //账号id

            // The config default is isDev, which reads env from the previous init; before any init
            // env is 0, so the default is true. Skipping returns before any field changes.
            if (openId.isEmpty() && PBConfigMgr.instance.optBool("skip_empty_openid_init", instance.isDev)) {
                Log.e("UserMgr", "openid is null , skip init")
                return
            }

            openid = openId
            uid = uri.getQueryParameter(KEY_UID) ?: "" //账号id
            ticket = uri.getQueryParameter(KEY_TICKET) ?: "" //二次校验
            hasTicket = (uri.getQueryParameter(KEY_TICKET) ?: "").isNotEmpty()
            gameScene = uri.getQueryParameter(KEY_GAME_SCENE) ?: NOT_EXIST_STR
            path = uri.path ?: NOT_EXIST_STR

            // Reset on each parse so that a cache fallback from an earlier init does not carry
            // over.
            useCachedTicket = false

            // Read before the cache may be overwritten below, so the log compares the new ticket
            // with the previously stored one.
            val nativeCachedTicket = MMKVUtil.decodeString(cacheTicketKey, "") ?: ""
            val nativeTicket = ticket
            Log.i("UserMgr", "native cached ticket is empty ? ${nativeCachedTicket.isEmpty()}" +
                    "\n now ticket is empty ? ${nativeTicket.isEmpty()}" +
                    " \n is same with cache ? ${nativeTicket.isNotEmpty() && nativeTicket == nativeCachedTicket}")
            // A plain substring test on the raw string, and the ticket value is masked before
            // logging.
            if (userInfo.contains("env=0")) {
                // ticket不写入日志
                val loggedUserInfo = userInfo.replace(Regex("ticket=[^&]*"), "ticket=***")
                Log.i("UserMgr", "openid:$openId passed userInfo:${loggedUserInfo}")
            }

            // With an empty ticket and use_cached_ticket on, the stored ticket is used, and
            // useCachedTicket is true only if the store held a non-empty value. The report's code
            // is "1" when an openid was present. A non-empty ticket replaces the stored one for
            // later fallbacks.
            if (ticket.isEmpty()) {
                //二次校验为空
                if (PBConfigMgr.instance.optBool("use_cached_ticket", false)) {
                    ticket = MMKVUtil.decodeString(cacheTicketKey, "") ?: ""
                    useCachedTicket = ticket.isNotEmpty()

                    ReportUtil.reportEvent("ei", hashMapOf("name" to "use_cached_ticket_event",
                            "scence" to "0",
                            "code" to if (openId.isEmpty()) "0" else "1",
                            "third_code" to if (useCachedTicket) "1" else "0"))
                }
            } else {
                //缓存ticket
                MMKVUtil.encodeString(cacheTicketKey, ticket)
            }

            region = uri.getQueryParameter("accountregion") ?: ""
            lang = uri.getQueryParameter("lang") ?: ""
            // The query key "region" fills ipRegion, while "accountregion" fills region.
            ipRegion = uri.getQueryParameter("region") ?: ""
            loc = uri.getQueryParameter("loc") ?: ""
            gamePatchVer = uri.getQueryParameter("patch_version") ?: ""
            partition = uri.getQueryParameter("partition") ?: ""
            accountType = uri.getQueryParameter("acct_type") ?: ""
            // A missing env gives 2. A non-numeric value such as "abc" makes toInt throw; that is
            // caught and tempEnv stays 2.
            val envValue =uri.getQueryParameter("env") ?: "2"
            var tempEnv = 2
            try {
                tempEnv = envValue.toInt()
            }catch (e :Throwable){
                e.printStackTrace()
            }
            env = tempEnv

            // CoreNet gets the same value that was just stored in env.
            CoreNet.instance.setEnv(tempEnv)

        } catch (e: Throwable) {
            // Fields assigned before the throw keep their new values, so the object can be left
            // partly updated.
            e.printStackTrace()
            TLog.e("UserMgr", "", e)
        }
    }

    /**
     * True before any init, because env starts at 0.
     */
    @get:JvmName("isDevEnv")
    val isDev: Boolean
        get() = env == 0

    /**
     * 判断userinfo是否有变化
     * @param lastUserInfo  上次保存的userinfo
     * @param nowUserInfo   当前新的Userinfo
     * @return 是否有变化
     */
    fun isUserInfoChange(lastUserInfo: String?, nowUserInfo: String): Boolean {
        // Returns true at the first difference among openId, uid, ticket, accountregion, lang and
        // partition; keys such as env, loc and game_scene are ignored. With a null lastUserInfo
        // the current fields are the baseline. Example: if the field openid is "a" and the new
        // string has openId=a but a different uid, the result is true. If the ticket field came
        // from the cache, a new string without a ticket also counts as a change. Any exception
        // gives false.
        try {
            val old = if (lastUserInfo != null) {
                SnsInfoUriParser.parseUri(lastUserInfo)
            } else {
                null
            }
            val new = Uri.parse(nowUserInfo)

            if (new.getQueryParameter(KEY_OPENID) ?: "" != (if (old == null) openid else (old.getQueryParameter(KEY_OPENID) ?: ""))) {
                return true
            }
            if (new.getQueryParameter(KEY_UID) ?: "" != (if (old == null) uid else (old.getQueryParameter(KEY_UID) ?: ""))) {
                return true

            }
            if (new.getQueryParameter(KEY_TICKET) ?: "" != (if (old == null) ticket else (old.getQueryParameter(KEY_TICKET) ?: ""))) {
                return true
            }
            if (new.getQueryParameter("accountregion") ?: "" != (if (old == null) region else (old.getQueryParameter("accountregion")
                            ?: ""))) {
                return true
            }
            if (new.getQueryParameter("lang") ?: "" != (if (old == null) lang else (old.getQueryParameter("lang") ?: ""))) {
                return true
            }
            if (new.getQueryParameter("partition") ?: "" != (if (old == null) partition else (old.getQueryParameter("partition") ?: ""))) {
                return true
            }

        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e("UserMgr", "", e)
        }
        return false
    }


    /**
     * Java callers set this through procTs(...), and setProcTs below writes the same field.
     */
    @set:JvmName("procTs")
    var procTs = 0L
    var timestamp = 0L

    //小组件类型
    var widgetType = 0

    // The same fields in the Java-style form that some callers use.
    fun getOpenid() = openid
    fun getPath() = path
    fun getEnv() = env
    fun getAppVersion() = appVersion
    fun isDev() = isDev
    fun setProcTs(ts: Long) {
        procTs = ts
    }

    /**
     * The JVM creates this object the first time instance is read, and that triggers the UserMgr
     * construction.
     */
    private object InstanceHolder {
        val instance: UserMgr = UserMgr()
    }
}
