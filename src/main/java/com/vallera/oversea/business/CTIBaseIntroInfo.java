/*
 * Asks a payment server about a user's eligibility for a set of products, in two request formats.
 * Both query methods check productIdMap and copy its keys. They then fill a request with the cmd
 * query_user_eligibility, the channel and the session values from GlobalData, and send it with a
 * listener that wraps the caller's callback. The two methods differ in the listener's second
 * argument and in how they format the product list. channel and productIdMap must be filled before
 * either query runs; getIntroInfo is left to subclasses.
 */
package com.vallera.oversea.business;

import android.content.Context;

import com.vallera.oversea.comm.GlobalData;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.response.ICTICallback;
import com.vallera.oversea.newapi.response.InfoCallback;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import td.k_2;

import ud.g_2;
import ud.h_2;

import xb.s_2;

public abstract class CTIBaseIntroInfo {

	protected static final int RET_OK = 0;
	protected static final int RET_ERR = -1;
    protected String channel = "";
    /**
     * Only the keys are read by the queries here; the values are not used.
     */
    protected HashMap<String, String> productIdMap = null;
	
	public abstract void getIntroInfo(Context context, String openId,
			HashMap<String, String> productIdsMap,
			final InfoCallback callback);

	/**
	 * On a null or empty map, the callback receives -1 with a message and no request is sent.
	 */
	public void queryServerInfo(final ICTICallback callBack) {
        if (null== productIdMap||productIdMap.isEmpty()){
            callBack.callback(-1,"queryServerInfo productId is null !!!");
            return;
        }
        xb.d_2 queryService = k_2.a;
        a_2 listener = new a_2(callBack, 0);
        // Key order follows the HashMap's iteration order, so the order of the product list is not
        // fixed.
        ArrayList productIds = new ArrayList<>(productIdMap.keySet());
        h_2 request = new h_2();
        request.B = channel;
        ArrayList requestProductIds = request.A;
        if (!productIds.isEmpty()) {
            requestProductIds.addAll(productIds);
        }
        "release".equals(GlobalData.singleton().env);
        request.u("https", "/cgi-bin/iap_query.fcg");
        request.c("cmd", "query_user_eligibility");
        request.c("query_type", "all");
        request.c("channel", request.B);
        request.c("offer_id", GlobalData.singleton().offerID);
        request.c("openid", GlobalData.singleton().openID);
        request.c("openid", GlobalData.singleton().openID);
        request.c("openkey", GlobalData.singleton().openKey);
        request.c("pf", GlobalData.singleton().pf);
        request.c("pfkey", GlobalData.singleton().pfKey);
        request.c("session_id", GlobalData.singleton().sessionID);
        request.c("session_type", GlobalData.singleton().sessionType);
        request.c("encrypt_msg", "0");
        request.c("msg_len", "0");
        // Keys are joined with commas and the trailing comma is removed, e.g. keys gem60 and
        // gem300 give "gem60,gem300". The map check above guarantees at least one key, so
        // deleteCharAt never runs on an empty builder.
        if (requestProductIds != null && !requestProductIds.isEmpty()) {
            // 以逗号拼接所有商品id
            StringBuilder builder = new StringBuilder();
            for (String productId : (ArrayList<String>) requestProductIds) {
                builder.append(productId);
                builder.append(",");
            }
            builder.deleteCharAt(builder.length() - 1);
            request.c("productid", builder.toString());
        }
        ((s_2) queryService.a).a(request, new g_2(listener));
    }

    /**
     * Sends the same request as queryServerInfo, but builds the listener with 1 instead of 0 and
     * splits each key into a product id and a base plan id.
     */
    public void queryNewServerInfo(final ICTICallback callBack) {
        if (null== productIdMap||productIdMap.isEmpty()){
            callBack.callback(-1,"queryServerInfo productId is null !!!");
            return;
        }
        xb.d_2 queryService = k_2.a;
        a_2 listener = new a_2(callBack, 1);
        ArrayList productIds = new ArrayList<>(productIdMap.keySet());
        h_2 request = new h_2();
        request.B = channel;
        ArrayList requestProductIds = request.A;
        if (!productIds.isEmpty()) {
            requestProductIds.addAll(productIds);
        }
        "release".equals(GlobalData.singleton().env);
        request.u("https", "/cgi-bin/iap_query.fcg");
        request.c("cmd", "query_user_eligibility");
        request.c("query_type", "all");
        request.c("channel", request.B);
        request.c("offer_id", GlobalData.singleton().offerID);
        request.c("openid", GlobalData.singleton().openID);
        request.c("openid", GlobalData.singleton().openID);
        request.c("openkey", GlobalData.singleton().openKey);
        request.c("pf", GlobalData.singleton().pf);
        request.c("pfkey", GlobalData.singleton().pfKey);
        request.c("session_id", GlobalData.singleton().sessionID);
        request.c("session_type", GlobalData.singleton().sessionType);
        request.c("encrypt_msg", "0");
        request.c("msg_len", "0");
        if (requestProductIds != null && !requestProductIds.isEmpty()) {
            // 每个key形如 "productId&basePlanId"，没有basePlanId时记为"null"
            StringBuilder productIdBuilder = new StringBuilder();
            StringBuilder basePlanIdBuilder = new StringBuilder();
            // Each key is split at its first '&', e.g. keys "gem&monthly" and "coin" give
            // productid "gem,coin" and base_planid "monthly,null". The two lists stay aligned by
            // position. A comma is added only before entries after the first, so neither list ends
            // with a comma.
            for (int i = 0; i < requestProductIds.size(); i++) {
                String productId = (String) requestProductIds.get(i);
                int separatorIndex = productId.indexOf('&');
                String basePlanId;
                if (separatorIndex != -1) {
                    // A key that ends in '&' gives an empty base plan id, not "null".
                    String idPart = productId.substring(0, separatorIndex);
                    basePlanId = productId.substring(separatorIndex + 1);
                    productId = idPart;
                } else {
                    basePlanId = "null";
                }
                if (i > 0) {
                    productIdBuilder.append(",");
                    basePlanIdBuilder.append(",");
                }
                productIdBuilder.append(productId);
                basePlanIdBuilder.append(basePlanId);
            }
            String productIdList = productIdBuilder.toString();
            String basePlanIdList = basePlanIdBuilder.toString();
            request.c("productid", productIdList);
            request.c("base_planid", basePlanIdList);
            // The package name is read from CTIPayNewAPI's application context, which must already
            // be set when this runs.
            String channelInfo = "gw_version=5.0&gw_package_name="
                    + CTIPayNewAPI.singleton().getApplicationContext().getPackageName() + "&base_planid=" + basePlanIdList;
            try {
                // The whole string is URL-encoded, so '&', '=' and ',' become %26, %3D and %2C. If
                // encoding throws, gw_channel_info is left out and the request is still sent.
                request.c("gw_channel_info", URLEncoder.encode(channelInfo, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((s_2) queryService.a).a(request, new g_2(listener));
    }
}
