/*
 * Turns deep links of the form igproxy…://skip.ig?op=…&src=… into a web view page opened through
 * IMSDKWebView.openURL. setLaunchData must run first. It fills static lists of named actions and
 * accepted MD5 signatures, plus a shared query string and extra JSON, and this data outlives any
 * single activity instance. onCreate checks the link with isProxyScheme, parses its query with
 * getQueryData and hands the map to doAction. An op of "wv" opens the link's own src only when its
 * MD5 is among the accepted signatures; any other op opens the src of the first stored action with
 * the same name.
 */
package com.bradetro.studio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.tencent.imsdk.android.api.webview.IMSDKWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IGProxyActivity extends Activity {
    private static final String TAG = "IGProxyActivity";
    private static final String URL_KEY_OP = "op";
    private static final String URL_KEY_SRC = "src";

    private static final String OP_WV = "wv";

    /**
     * One entry of the "ops" array: cmd is compared with a link's op value, and src is the page
     * opened when they match.
     */
    public static class DLProxyActionItem {
        public String cmd;
        public String src;

        public DLProxyActionItem(String cmd, String src) {
            this.cmd = cmd;
            this.src = src;
        }
    }

    private static ArrayList<DLProxyActionItem> actionList; //获取的跳转信息
    private static ArrayList<String> valList; // 获取的校验信息

    private static String queryString = ""; //params传递的拼接字符串
    private static String extraJson = ""; // extra传递的数据，传给openURL

    /**
     * Expects JSON shaped like {"ops":[{"op","src"}],"params":{},"extra":{},"vals":[]}.
     * getJSONArray, getJSONObject and getString throw JSONException when a key is absent, so a
     * missing section stops parsing there and the exception is only printed.
     */
    public static void setLaunchData(final String json) {
        if (actionList == null)
            actionList = new ArrayList<DLProxyActionItem>();
        if (valList == null)
            valList = new ArrayList<String>();
        // Clearing first makes each call replace the previous data; this matters for queryString,
        // which the loop below builds by appending.
        clearLaunchData();

        try {
            JSONObject jsonObj = new JSONObject(json);
            JSONArray opsJsonArr = jsonObj.getJSONArray("ops");
            JSONObject paramsJSONObj = jsonObj.getJSONObject("params");
            JSONObject extraJSONObj = jsonObj.getJSONObject("extra");
            JSONArray valsJsonArr = jsonObj.getJSONArray("vals");

            if (opsJsonArr != null) {
                int len = opsJsonArr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject outJson = opsJsonArr.getJSONObject(i);
                    String cmd = outJson.getString("op");
                    String src = outJson.getString("src");
                    if (cmd != null && !cmd.equals(""))
                        actionList.add(new DLProxyActionItem(cmd, src));
                }
            }

            if (paramsJSONObj != null) {
                Iterator<String> key = paramsJSONObj.keys();
                while (key.hasNext()) {
                    String k = key.next();
                    String value = paramsJSONObj.getString(k);
                    // Values are joined unencoded, in the order keys() yields them; params
                    // {"a":"1","b":"x y"} give "a=1&b=x y".
                    if (queryString.isEmpty())
                        queryString = String.format("%s=%s", k, value);
                    else
                        queryString += String.format("&%s=%s", k, value);
                }
            }

            if (extraJSONObj != null) {
                // Kept as JSON text and passed unchanged to every openURL call.
                extraJson = extraJSONObj.toString();
            }

            if (valsJsonArr != null) {
                int len = valsJsonArr.length();
                for (int i = 0; i < len; i++) {
                    String outJson = valsJsonArr.getString(i);
                    valList.add(outJson);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    public static void clearLaunchData() {
        if (actionList != null) //清除缓存事件
            actionList.clear();
        if (valList != null) //清除校验信息
            valList.clear();
        queryString = "";
        extraJson = "";
        return;
    }

    /**
     * Hashes data with MD5 using the platform default charset and renders lowercase hex, two
     * digits per byte. Masking with 255 keeps a byte of -1 as "ff", and padding turns 0x0a into
     * "0a". Returns true only when that string is in valList, and false before any setLaunchData
     * call.
     */
    public static boolean checkUrlValidate(final String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.getBytes());
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                int temp = digest[i] & 255;
                String hexString = Integer.toHexString(temp);
                if (hexString.length() == 1) {
                    builder.append('0');
                }
                builder.append(hexString);
            }

            String sign = builder.toString();
            return valList != null ? valList.contains(sign) : false;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The scheme is matched by prefix, so "igproxy2" also passes. The host must equal "skip.ig"
     * exactly, and a null link, scheme or host gives false.
     */
    public static boolean isProxyScheme(Uri data) {
        if (data == null) {
            Log.d(TAG, "return by intent data is null");
            return false;
        }

        //scheme check
        String scheme = data.getScheme();
        String hostName = data.getHost();
        if (scheme == null || hostName == null) {
            Log.d(TAG, "return by scheme not match");
            return false;
        }
        Log.d(TAG, "scheme: " + scheme + " hostnamne: " + hostName);
        if (scheme.startsWith("igproxy")) {
            if (hostName.equals("skip.ig"))
                return true;
        }

        Log.d(TAG, "return by scheme not match");
        return false;
    }

    //get query lisk data,map desc
    private Map<String, String> getQueryData(Uri data) {
        // Splits the raw encoded query on "&" and each pair at its first "=". Only the value is
        // URL-decoded as UTF-8, so "src=a%2Fb+c" maps src to "a/b c". A later duplicate key
        // replaces an earlier one. A pair with no "=" makes substring throw, and the outer catch
        // then keeps only the pairs before it.
        Map<String, String> map = new HashMap<>();
        if (data == null) {
            return map;
        }
        //判断是否有query 键值对
        String query = data.getEncodedQuery();
        if (query == null || query.equals("")) {
            Log.d(TAG, "return by query data null");
            return map;
        }

        String[] keyValue;
        try {
            //格式化 单个的 键值对
            String[] list = query.split("&");
            for (int i = 0; i < list.length; i++) {
                keyValue = new String[2];
                keyValue[0] = list[i].substring(0, list[i].indexOf("="));  //截取 key 的下标为0的值
                String v = "";
                try {
                    v = URLDecoder.decode(list[i].substring(list[i].indexOf("=") + 1), "UTF-8");//截取 value 的下标为1的值
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                keyValue[1] = v;
                map.put(keyValue[0], keyValue[1]);  //存放map集合
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * For a matching link the activity acts and finishes at once, so it never stays on screen.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();
        if (!isProxyScheme(data)) {
            return;
        }

        Map<String, String> action = getQueryData(data); //获取之前的事件
        doAction(action);
        finish();
    }

    /**
     * Appends queryString with "&" when url has a "?" after its first character, and with "?"
     * otherwise; "page?x=1" plus "a=1" opens "page?x=1&a=1".
     */
    private void openUrl(String url) {
        if (url.isEmpty())
            return;
        if (!queryString.isEmpty()) {
            if (url.indexOf("?") > 0)
                url = String.format("%s&%s", url, queryString);
            else
                url = String.format("%s?%s", url, queryString);
        }
        IMSDKWebView.openURL(url, true, false, extraJson);
    }

    /**
     * For op "wv" with a src, the decoded src is opened only if its MD5 passes checkUrlValidate.
     * Any other op, or "wv" without src, opens the src of the first actionList item whose cmd
     * equals op, with no signature check. If nothing matches, nothing opens.
     */
    private void doAction(Map<String, String> action) {
        if (action == null) {
            Log.d(TAG, "return by action is null");
            return;
        }

        String op = action.get(URL_KEY_OP);
        if (op == null) {
            Log.d(TAG, "return by without op");
            return;
        }
        String src = action.get(URL_KEY_SRC);
        if (op.equals(OP_WV) && src != null) {
            //MD5校验
            if (checkUrlValidate(src)) {
                //在webView中加载此url
               openUrl(src);
            } else {
                Log.d(TAG, "return by validation failed");
            }
        } else {
            if (actionList == null) {
                Log.d(TAG, "return by action list is empty");
                return;
            }

            for (int i = 0; i < actionList.size(); i++) {
                DLProxyActionItem item = actionList.get(i);
                if (item.cmd.equals(op) && item.src != null) {
                    openUrl(item.src);
                    break;
                }
            }
        }
    }
}
