/*
 * Keeps the login string in MMKV under sns_info and turns either the live UserMgr session or that
 * cached string into a query string for Flutter routes. saveGameInfo writes the string, sets up
 * UserMgr, fetches remote config the first time the network layer becomes ready, and broadcasts a
 * change inside the app. getEssentialUserInfo and getLegalSnsParam read it back, and
 * getFinalInitialRoute wraps the result in the widget-guide route.
 */
package com.alletia.flutter.utils

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.SnsInfoUriParser
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.cyriren.utils.net.CoreNet

@Keep
object AuthUtil {
  const val TAG = "AuthUtil"

  fun clearGameInfo() {
    try {
      TLog.e(TAG, "clearGameInfo")
      // The stack trace records which caller cleared the login.
      TLog.printStackTrace(Throwable("clearGameInfo"))
      MMKVUtil.encodeString("sns_info", "")
    } catch (e: Throwable) {
      TLog.e(TAG, "", e)
    }
  }

  fun getEssentialUserInfo(): String {
    var queryParam = ""
    // A non-empty openid in UserMgr wins; otherwise the cached sns_info is parsed, and if both are
    // absent the result stays empty.
    when {
      !UserMgr.getInstance().openid.isNullOrEmpty() -> {
        queryParam =
          "openId=${UserMgr.getInstance().openid}&ticket=${UserMgr.getInstance().ticket}" +
              "&uid=${UserMgr.getInstance().uid}" +
              "&env=${UserMgr.getInstance().env}" +
              "&accountregion=${UserMgr.getInstance().region}" +
              "&lang=${UserMgr.getInstance().lang}" +
              "&region=${UserMgr.getInstance().ipRegion}"
        UserMgr.getInstance().gamePatchVer
      }
      else -> {
        try {
          getSnsInfo()?.takeIf { it.isNotEmpty() }?.let {
            SnsInfoUriParser.parse(it)?.encodedQuery?.let { queryParam = it }
          }
        } catch (e: Throwable) {
          e.printStackTrace()
          TLog.e(TAG, "cacheSnsInfo parse", e)
        }
      }
    }
    return queryParam
  }

  fun getFinalInitialRoute(userInfoQuery: String, pkgType: Int, needPerm: Boolean): String {
    // type is added only when the query lacks one: query openId=a, pkgType 2 and needPerm true
    // give /add_widget_guide?&type=2&needPerm=1&openId=a.
    return "/add_widget_guide?${if (!userInfoQuery.contains("type=")) "&type=${pkgType}" else ""}&needPerm=${
      if (needPerm) 1 else 0
    }&${userInfoQuery}"
  }

  fun getLegalSnsParam(initialRoute: String?): String {
    var queryParam = ""
    try {
      // Only a route that mentions openid, in any case, is parsed; any other route, or a parse
      // failure, falls back to the session or cached login below.
      if (!initialRoute.isNullOrBlank() && initialRoute.contains("openid", ignoreCase = true)) {
        SnsInfoUriParser.parse(initialRoute)?.encodedQuery?.let {
          queryParam = it
        }
        TLog.d(TAG, "pin_widget_request initialRoute:$initialRoute\n query:$queryParam")
      }
    } catch (e: Throwable) {
      e.printStackTrace()
      TLog.e(TAG, "initialRoute parse", e)
    }
    if (queryParam.isEmpty()) {
      return getEssentialUserInfo()
    }
    return queryParam
  }

  fun getSnsInfo(): String? {
    return try {
      MMKVUtil.decodeString("sns_info", "")
    } catch (e: Throwable) {
      TLog.e(TAG, "", e)
      null
    }
  }

  fun saveGameInfo(context: Context, snsInfo: String) {
    try {
      TLog.d(TAG, "saveGameInfo")
      // This is read before the overwrite so that the change check below compares the old and new
      // values.
      val oldSnsInfo: String? = getSnsInfo()
      MMKVUtil.encodeString("sns_info", snsInfo)
      // Before the first login CoreNet has no env, so the config fetch at process start went nowhere.
      val configFetched = CoreNet.getInstance().isInitialized()
      if (snsInfo.isNotEmpty()) UserMgr.getInstance().init(snsInfo)
      if (!configFetched && CoreNet.getInstance().isInitialized()) {
        PBConfigMgr.getInstance().fetchConfig(ClientKVReq(), { code, kv ->
          TLog.i(TAG, "pb config $code: ${kv.size} keys")
        }, true, true)
      }
      val isChanged: Boolean = UserMgr.getInstance().isUserInfoChange(oldSnsInfo, snsInfo)
      if (isChanged) {
        try {
          context.sendBroadcast(Intent("com.alletia.cyriren.auth_changed").apply {
            // Limiting the broadcast to this package keeps it inside the app.
            setPackage(context.packageName)
            putExtra("from", "auth_change")
          })
        } catch (e: Throwable) {
          e.printStackTrace()
        }
      }
    } catch (e: Throwable) {
      TLog.e(TAG, "", e)
    }
  }
}
