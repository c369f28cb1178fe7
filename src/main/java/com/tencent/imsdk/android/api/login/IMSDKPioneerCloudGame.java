/*
 * Turns a cloud-game jump URL carried inside an extraJSON string into a login request.
 * handleCloudGameLogin parses the URL's query into a map that also holds the full URL. It checks
 * and renames those entries against a fixed requirement list, applies the did as the install id,
 * and parses the channel id. It then hands the parameters to a PioneerCloudGameLogin "user/login"
 * call. A false result means no login was started and the listener was not passed on, so the
 * caller may fall back to another login path.
 */
package com.tencent.imsdk.android.api.login;

import android.app.Activity;
import android.net.Uri;

import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.base.login.PioneerCloudGameLogin;
import com.tencent.imsdk.android.tools.DeviceUtils;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class IMSDKPioneerCloudGame {

	/**
	 * extraJSON中保存跳转URL的key，之后可从URL中取出需要的云游参数
	 */
	private static final String CLOUD_GAME_URL = "CLOUD_GAME_URL";

	/**
	 * Query keys of the jump URL; cloud_params is instead the slot the parser fills with the whole
	 * URL, overwriting any query value of that name.
	 */
	private static final String PARAM_CGSOURCE = "cgsource";
	private static final String PARAM_DID = "did";
	private static final String PARAM_CLOUD_PARAMS = "cloud_params";
	private static final String PARAM_CHANNEL = "channelid";

	/**
	 * 登录接口所需参数的要求列表
	 * 
	 * @return 参数key列表
	 */
	private static List<ParamsRequirement> getParamsKeyRequirements() {
		List<ParamsRequirement> requirements = new ArrayList<>();
		// key为URL的query参数key，必选参数缺失时直接返回false
		requirements.add(new ParamsRequirement(PARAM_CLOUD_PARAMS, null, true));
		requirements.add(new ParamsRequirement(PARAM_CGSOURCE, null, true));
		// did is optional; when present it is sent and also stored as the install id.
		requirements.add(new ParamsRequirement(PARAM_DID, null, false));
		// channelid is the only key renamed for the API, becoming iChannel.
		requirements.add(new ParamsRequirement(PARAM_CHANNEL, "iChannel", true));
		return requirements;
	}

	/**
	 * 处理云游登录
	 * 
	 * @param extraJSON extraJSON字符串
	 * @param listener  回调
	 * @return 是否是跳转URL拉起的云游登录，若否，则可能需使用默认登录流程登录
	 */
	public static boolean handleCloudGameLogin(String extraJSON, IMSDKResultListener<IMSDKLoginResult> listener) {
		Map<String, String> queryParams = parseCloudGameUrlFromExtraJSON(extraJSON);
		// 在URL解析不出来云游参数时说明是非云游跳转，不处理
		if (queryParams.isEmpty()) {
			return false;
		}
		Map<String, String> outParams = new HashMap<>();
		if (!prepareCloudGameParameters(queryParams, outParams)) {
			return false;
		}
		// Checked only after the parameters are built, so a null activity still returns false
		// before anything is sent.
		Activity context = T.mGlobalActivityUpToDate;
		if (context == null) {
			IMLogger.e("handleCloudGameLogin context is null");
			return false;
		}
		// 设置did
		String did = outParams.get(PARAM_DID);
		if (!T.ckIsEmpty(did)) {
			IMLogger.d("Set did to cloud game did: " + did);
			DeviceUtils.setInstallId(context, did);
		}

		// Read from the raw query map, not outParams; the required check only proves the key
		// exists, so an empty value is possible and falls back to "0".
		String channelId = queryParams.get(PARAM_CHANNEL);
		if (T.ckIsEmpty(channelId)) {
			channelId = "0";
		}
		int channel = 0;
		// A non-numeric value such as "abc" is logged and leaves channel at 0, while "3" yields 3.
		try {
			channel = Integer.parseInt(channelId);
		} catch (Exception e) {
			IMLogger.e("handleCloudGameLogin parse channel id error: " + e.getMessage());
		}
		IMLogger.d("handleCloudGameLogin channel id: " + channel);

		PioneerCloudGameLogin pioneerCloudGameLogin = new PioneerCloudGameLogin(context, channel);
		pioneerCloudGameLogin.connectIMSDK(
			"user/login",
			outParams,
			listener
		);
		// 已拉起云游登录
		return true;
	}

	/**
	 * 从extraJSON中解析出跳转URL的query对象
	 * 
	 * @param extraJSON extraJSON字符串
	 * @return 跳转URL的query对象
	 */
	private static Map<String, String> parseCloudGameUrlFromExtraJSON(String extraJSON) {
		IMLogger.d("parseCloudGameUrlFromExtraJSON extraJSON: " + extraJSON);
		Map<String, String> queryParams = new HashMap<>();
		if (T.ckIsEmpty(extraJSON)) {
			IMLogger.d("just return empty map when extraJson is empty");
			return queryParams;
		}
		String cloudGameUrl = null;
		try {
			JSONObject jsonObject = new JSONObject(extraJSON);
			// optString gives an empty string when the key is absent, which the emptiness check
			// below treats as no URL.
			cloudGameUrl = jsonObject.optString(CLOUD_GAME_URL);
		} catch (Exception e) {
			IMLogger.e("parseCloudGameUrlFromExtraJSON error: " + e.getMessage());
			return queryParams;
		}
		if (T.ckIsEmpty(cloudGameUrl)) {
			IMLogger.d("parseCloudGameUrlFromExtraJSON cloudGameUrl is empty");
			return queryParams;
		}
		Uri uri = Uri.parse(cloudGameUrl);
		Set<String> queryParameterNames = uri.getQueryParameterNames();
		for (String paramKey : queryParameterNames) {
			// Android returns the first decoded value when a key repeats.
			String paramValue = uri.getQueryParameter(paramKey);
			queryParams.put(paramKey, paramValue);
		}
		// 额外放入完整的原始URL
		queryParams.put(PARAM_CLOUD_PARAMS, cloudGameUrl);
		IMLogger.d("parseCloudGameUrlFromExtraJSON queryParams: " + queryParams);
		return queryParams;
	}

	/**
	 * 准备云游登录所需参数
	 * 
	 * @param queryParams 从跳转URL中解析出来的query参数
	 * @param outParams   登录参数输出结果
	 * @return 是否准备成功
	 */
	private static boolean prepareCloudGameParameters(Map<String, String> queryParams, Map<String, String> outParams) {
		List<ParamsRequirement> paramsRequirements = getParamsKeyRequirements();
		for (ParamsRequirement requirement : paramsRequirements) {
			// Uses containsKey, so a required key with an empty value passes here. The check at
			// 151 then leaves it out of outParams.
			if (requirement.required && !queryParams.containsKey(requirement.urlParamKey)) {
				IMLogger.d("prepareCloudGameParameters required key not found: " + requirement.urlParamKey);
				return false;
			}
			String value = queryParams.get(requirement.urlParamKey);
			if (!T.ckIsEmpty(value)) {
				outParams.put(requirement.apiParamKey, value);
			}
		}
		IMLogger.d("prepareCloudGameParameters outParams: " + outParams);
		return true;
	}

	/**
	 * 内部类定义登录参数key的要求
	 */
	private static class ParamsRequirement {
		private String urlParamKey;
		private String apiParamKey;
		private boolean required;

		/**
		 * 登录接口参数要求
		 *
		 * @param urlParamKey 跳转URL的query参数key
		 * @param apiParamKey 对应登录接口参数key
		 * @param required    是否必选
		 */
		public ParamsRequirement(String urlParamKey, String apiParamKey, boolean required) {
			this.urlParamKey = urlParamKey;
			this.required = required;
			// 若传空则默认是urlParamKey
			if (T.ckIsEmpty(apiParamKey)) {
				this.apiParamKey = urlParamKey;
			} else {
				this.apiParamKey = apiParamKey;
			}
		}
	}
}
