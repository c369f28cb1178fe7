/*
 * Sends one event to the configured host's task/report_data endpoint over HTTPS, retrying on
 * failure. reportDataRealTime loops over tryReportEncryptDataRealTime, which makes a fresh random
 * key per attempt, encrypts it with an embedded RSA public key, encrypts the event map with that
 * key through AESUtil and posts both in a JSON envelope. A reply counts as success only when its
 * JSON holds code 0. tryReportDataRealTime builds the same envelope with event_data left as a
 * plain nested object.
 */
package com.belmeno.tgpatask.transceivertool.report;

import android.os.SystemClock;
import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.AESUtil;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.RSAUtil;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SimpleReport {


    private static String getPubKey() {
        return "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDyN9OexXciliWw+i91RbTh/OWL1Jp4p842R+h8eTJfp/3f78sKbggAJv3pcuQRmsOj5f+8MqvlCuCrykySN/S4ugKiSEHveZS7oGAsRSLW9aPpYNe9xcfCB7CegJJop9VOq6mbLSDBlF0maHCS0eszDFTY5joKnVycZ7gW0KDryQIDAQAB";
    }

    /**
     * 32 characters drawn uniformly from 36 lowercase letters and digits with SecureRandom, about
     * 165 bits; a new key is made for each attempt.
     */
    private static String prepareReportKey(){
        String key = "";
        int len = 32;
        String table="0123456789abcdefghijklmnopqrstuvwxyz";
        SecureRandom rand = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<len; i++)
        {
            sb.append(table.charAt(rand.nextInt(table.length())));
        }
        key = sb.toString();
        return key;
    }

    /**
     * If failed to report event data, the component will retry 5s later.
     * It will try at most 11 times. That means retry 10 times.
     */
    public static void reportDataRealTime(String eventName, Map<String, String> data){
        // After each failed attempt while retryTimes is at most 10 it sleeps 5 s, so 11 failures
        // mean 10 sleeps, 50 s plus request time, all blocking the calling thread; each attempt
        // re-encrypts with a new key and timestamp.
        boolean ret = false;
        int retryTimes = 0; /* 重试的次数 */
        int maxRetryTimes = 10; /* 最大重试次数 */

        do {
            retryTimes++ ;
            Log.w(ConfigConsts.LOG_TAG, "simple report try times: " + retryTimes);

            ret = tryReportEncryptDataRealTime(eventName, data);
            // Same test as the loop condition, so no sleep follows the final attempt.
            if (ret == false && retryTimes <= maxRetryTimes) {
                // retry after 5000ms.
                SystemClock.sleep(5000);
            }
        } while (ret == false && retryTimes <= maxRetryTimes);

        Log.i(ConfigConsts.LOG_TAG, "simple report over. try total times: " + retryTimes + " , result: " + ret);
    }


    private static boolean tryReportDataRealTime(String eventName, Map<String, String> data){
        boolean ret = false;

        try{


            LogUtil.d(ConfigConsts.LOG_TAG, "event_name: " + eventName + " , event_data: " + data);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH);

            JSONObject eventDataJsonText = new JSONObject(data);
            JSONObject eventDataJson = new JSONObject();
            eventDataJson.put("event_name", eventName);
            eventDataJson.put("event_data", eventDataJsonText);
            eventDataJson.put("event_time", simpleDateFormat.format(new Date()));
            eventDataJson.put("sdk_type", "task");
            eventDataJson.put("sdk_tag", "Android");
            eventDataJson.put("version_name", "1.3.6.1");
            // Hard-coded version fields; they should match the sdkVersion literal set in
            // ReportBase.init.
            eventDataJson.put("version_code", String.valueOf(136));

            String jsonData = eventDataJson.toString();

            String httpUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/report_data");

            LogUtil.d(ConfigConsts.LOG_TAG, "simple report url: " + httpUrl + " , event json data: " + jsonData);

            HttpUtil httpUtil = new HttpUtil();
            String response = httpUtil.post(httpUrl, jsonData);
            LogUtil.i(ConfigConsts.LOG_TAG, "simple report over. response data: " + response);

            // A null or non-JSON response throws here and reaches the catch, returning false so
            // the caller retries.
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.has("code") && jsonObject.getInt("code") == 0){
                Log.i(ConfigConsts.LOG_TAG, "simple report success.");
                ret = true;
            } else {
                Log.w(ConfigConsts.LOG_TAG, "simple report failed.");
                ret = false;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e(ConfigConsts.LOG_TAG, "simple report report data exception, ple check!");
        }

        return ret;
    }


    /**
     * Differs from tryReportDataRealTime in that event_data is Base64 AES ciphertext and
     * encrypted_key carries the RSA-wrapped key, so the receiver needs the private key matching
     * getPubKey to unwrap the key and then the data.
     */
    private static boolean tryReportEncryptDataRealTime(String eventName, Map<String, String> data){
        boolean ret = false;

        try{


            LogUtil.d(ConfigConsts.LOG_TAG, "event_name: " + eventName + " , event_data: " + data);

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss",Locale.ENGLISH);

            JSONObject eventDataJsonText = new JSONObject(data);
            String key = prepareReportKey();
            // Only the RSA-encrypted form of the key is sent; the plain key exists only within
            // this attempt.
            String encryptedKey = RSAUtil.encrypt(key,getPubKey());
            JSONObject eventDataJson = new JSONObject();
            eventDataJson.put("event_name", eventName);
            eventDataJson.put("encrypted_key",encryptedKey);
            eventDataJson.put("event_data", AESUtil.encryptToBase64(eventDataJsonText.toString(), key));
            eventDataJson.put("event_time", simpleDateFormat.format(new Date()));
            eventDataJson.put("sdk_type", "task");
            eventDataJson.put("sdk_tag", "Android");
            eventDataJson.put("version_name", "1.3.6.1");
            eventDataJson.put("version_code", String.valueOf(136));

            String jsonData = eventDataJson.toString();

            String httpUrl = String.format("https://%s/%s", TransceiverManager.getInstance().getBaseConfig().getHost(), "task/report_data");

            LogUtil.d(ConfigConsts.LOG_TAG, "simple report url: " + httpUrl + " , event json data: " + jsonData);

            HttpUtil httpUtil = new HttpUtil();
            String response = httpUtil.post(httpUrl, jsonData);
            LogUtil.i(ConfigConsts.LOG_TAG, "simple report over. response data: " + response);

            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject.has("code") && jsonObject.getInt("code") == 0){
                Log.i(ConfigConsts.LOG_TAG, "simple report success.");
                ret = true;
            } else {
                Log.w(ConfigConsts.LOG_TAG, "simple report failed.");
                ret = false;
            }
        }
        catch(Exception e){
            e.printStackTrace();
            Log.e(ConfigConsts.LOG_TAG, "simple report report data exception, ple check!");
        }

        return ret;
    }
}
