/*
 * Builds and edits Android Uri query strings for Flutter pages. It copies a URL's parameters onto
 * the widget-guide path, fills in login fields from UserMgr when openId is missing, reads one
 * parameter, and masks the ticket value for logs. copyQueryParams and replaceQueryParams do the
 * query rewriting that the other methods call.
 */
package com.alletia.flutter.utils

import android.net.Uri
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.UserMgr

object UrlUtil {

  fun buildWidgetGuideUri(originUrl: String): Uri? {
    return try {
      val uri = Uri.parse(originUrl)
      copyQueryParams(uri, Uri.parse("/add_widget_guide")).buildUpon().build()
    } catch (error: Throwable) {
      TLog.e("UrlUtil", "getWidgetGuidePage error: $error")
      null
    }
  }

  fun ensureAuthInfo(originURI: Uri): Uri {
    val uriBuilder = originURI.buildUpon()
    val openId = originURI.getQueryParameter("openId")
    //已经包含授权信息，直接返回
    if (!openId.isNullOrEmpty()) {
      TLog.d("UrlUtil", "ensureAuthInfo originUrl xxxxx: $openId")
      return originURI
    }
    try {
      return replaceQueryParams(
        originURI, mapOf(
          "openId" to UserMgr.getInstance().openid,
          "ticket" to UserMgr.getInstance().ticket,
          "uid" to UserMgr.getInstance().uid,
          "env" to UserMgr.getInstance().env.toString(),
          "accountregion" to UserMgr.getInstance().region,
          "lang" to UserMgr.getInstance().lang,
          "region" to UserMgr.getInstance().ipRegion,
          "gamePatchVer" to UserMgr.getInstance().gamePatchVer
        )
      )
    } catch (error: Throwable) {
      TLog.e("UrlUtil", "ensureAuthInfo error: $error")
    }
    return uriBuilder.build()
  }

  fun getQueryParameterOf(url: String?, key: String): String? {
    if (url.isNullOrEmpty()) return null
    return try {
      val originUri = Uri.parse(url)
      return originUri.getQueryParameter(key)
    } catch (_: Throwable) {
      null
    }
  }

  fun maskTicketInUrl(url: String?): String {
    // 正则表达式匹配 ticket 参数及其值
    val regex = Regex("(?:[?&])(ticket)(=)([^&]*)")
    if (url == null) return ""

    return regex.replace(url) { matchResult ->
      val fullMatch = matchResult.value
      // Dropping the value leaves the delimiter and key=, so ?x=1&ticket=abc&y=2 becomes
      // ?x=1&ticket=*****&y=2; an empty value is starred the same way.
      val prefix = fullMatch.removeSuffix(matchResult.groupValues[3])
      prefix + "*****"  // 替换参数值为 *****
    }
  }

  fun copyQueryParams(oldUri: Uri, targetUri: Uri): Uri {
    val queryParameterNames = oldUri.queryParameterNames
    val newUriBuilder = targetUri.buildUpon()

    // queryParameterNames holds each name once and getQueryParameter returns its first value, so a
    // repeated key is copied only once.
    for (paramName in queryParameterNames) {
      val paramValue = oldUri.getQueryParameter(paramName)
      newUriBuilder.appendQueryParameter(paramName, paramValue)
    }

    return newUriBuilder.build()
  }

  fun replaceQueryParams(
    originalUri: Uri,
    newParameters: Map<String, String?>
  ): Uri {
    // 创建一个新的 URI 构建器
    val builder = originalUri.buildUpon()

    // 清空原有的查询参数
    builder.clearQuery()

    // 获取原 URI 的所有查询参数
    val oldParams = originalUri.queryParameterNames
    // The insertion-ordered map keeps original parameters in place, lets overridden keys keep
    // their position, and appends new keys at the end.
    val mergedParams = mutableMapOf<String, String?>()

    // 保留旧的查询参数，除非它们在 newParameters 中被覆盖
    for (param in oldParams) {
      val paramValue = originalUri.getQueryParameter(param)
      if (paramValue != null) {
        mergedParams[param] = paramValue
      }
    }

    // 用新参数覆盖合并的参数
    mergedParams.putAll(newParameters)

    // 添加新的查询参数（包括覆盖的参数）
    for ((key, value) in mergedParams) {
      builder.appendQueryParameter(key, value)
    }

    // 返回构建后的新 URI
    return builder.build()
  }

  fun replaceQueryParamsOfUrl(
    originalUrl: String,
    newParameters: Map<String, String?>
  ): Uri {
    return replaceQueryParams(Uri.parse(originalUrl), newParameters)
  }
}
