/*
 * Connects page JavaScript to native code inside a WebView. The page sends JSON messages through
 * postMessage, which is expected to be exposed as window.AndroidBridge. Each message is dispatched
 * by its action field to a close, open-in-browser or nested jsCallNative handler, and each handler
 * reports "success" or "fail" back by evaluating script that calls
 * window.WebViewJavascriptBridge.callback once and then clears it. When checkBridgeConnect
 * receives the bridge-loaded marker URL, it defines that JS bridge object and then runs the
 * pending init callback. Init results and action results share the same single JS callback slot.
 */
package com.vallera.oversea.business.h5.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.vallera.comm.CTILog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript to Native Bridge
 * Provides interface for JS to call native functions
 */
public class MJsBridge {
    /**
     * Log tag used by every log call in this class.
     */
    public static final String TAG = "MJsBridge";

    /**
     * Must be an Activity for a close request to finish the screen; any other context only
     * produces a warning.
     */
    private Context mContext;
    /**
     * Every script evaluation and every posted Runnable goes through this view, and its context is
     * also used to launch the browser.
     */
    private WebView mWebView;

    /**
     * Neither argument is null-checked, and both are dereferenced later on the main thread.
     */
    public MJsBridge(Context context, WebView webView) {
        this.mContext = context;
        this.mWebView = webView;
    }

    /**
     * Called from page script on a WebView background thread rather than the main thread, so the
     * handlers reach the view only through post or postDelayed.
     */
    @JavascriptInterface
    public void postMessage(String s) {
        CTILog.d(TAG, "Received message from JS: " + s);
        try {
            // Expected shape is {"action":"close","content":...}; if content holds a nested
            // object, optString returns its JSON text, which handleJsCallNative parses again.
            JSONObject json = new JSONObject(s);
            // A missing key yields an empty string rather than null, so a message without an
            // action falls into the unknown branch.
            String action = json.optString("action");
            String content = json.optString("content");

            CTILog.d(TAG, "Parsed - action: [" + action + "], content: [" + content + "]");

            if ("jsCallNative".equals(action)) {
                CTILog.d(TAG, "Matched action: jsCallNative");
                handleJsCallNative(content);
            } else if ("close".equals(action)) {
                CTILog.d(TAG, "Matched action: close");
                handleClose();
            } else if ("openURLInAndroidBrower".equals(action)) {
                CTILog.d(TAG, "Matched action: openURLInAndroidBrower");
                handleOpenURLInAndroidBrower(content);
            } else {
                // Unknown actions are only logged and send no callback, so any JS callback the
                // page stored stays pending.
                CTILog.w(TAG, "Unknown action: [" + action + "], message: " + s);
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged, and no result is sent back to the page.
            CTILog.e(TAG, "Failed to parse message: " + s, e);
        }
    }

    /**
     * Handle jsCallNative with actual action
     * @param content The JSON content containing the actual action
     */
    private void handleJsCallNative(String content) {
        // Unwraps a second JSON layer, for example content {"action":"close"}, and reports "fail"
        // for anything except a close.
        CTILog.d(TAG, "handleJsCallNative: content = " + content);

        try {
            // Content passed from postMessage is never null but is empty when the key was missing.
            if (content == null || content.isEmpty()) {
                CTILog.w(TAG, "handleJsCallNative: content is null or empty");
                runTraditionalCallback("fail");
                return;
            }

            JSONObject contentJson = new JSONObject(content);
            String actualAction = contentJson.optString("action");

            CTILog.d(TAG, "jsCallNative - actualAction: " + actualAction);

            // Handle different actions
            if ("close".equals(actualAction)) {
                // Delegates to handleClose, which sends its own "success", so this branch does not
                // send a callback here.
                handleClose();
            } else {
                CTILog.w(TAG, "Unknown jsCallNative action: " + actualAction);
                runTraditionalCallback("fail");
            }
        } catch (JSONException e) {
            CTILog.e(TAG, "Failed to parse jsCallNative content: " + content, e);
            runTraditionalCallback("fail");
        }
    }

    /**
     * Handle close action
     * 1. Call JS callback with "success"
     * 2. Finish the Activity to close the webview
     */
    private void handleClose() {
        // Sends the result first and finishes later because both steps are queued on the WebView's
        // handler; the 200 ms delay lets the posted script run before the Activity and its WebView
        // go away.
        CTILog.d(TAG, "handleClose called - starting close process");

        // First, execute JS callback
        CTILog.d(TAG, "handleClose: calling runTraditionalCallback with success");
        runTraditionalCallback("success");

        // Wait a bit to ensure callback is executed, then finish Activity
        CTILog.d(TAG, "handleClose: scheduling Activity finish in 200ms");
        mWebView.postDelayed(new Runnable() {
            @Override
            public void run() {
                CTILog.d(TAG, "handleClose: Executing finish after callback");
                // Get the Activity and finish it to close the webview
                if (mContext instanceof android.app.Activity) {
                    android.app.Activity activity = (android.app.Activity) mContext;
                    CTILog.d(TAG, "handleClose: Context is Activity, calling finish()");
                    activity.finish();
                    CTILog.d(TAG, "handleClose: Activity finished successfully");
                } else {
                    CTILog.w(TAG, "handleClose: Context is not an Activity, cannot finish. Context type: " + mContext.getClass().getName());
                }
            }
        }, 200); // Wait 200ms to ensure callback is executed
    }

    // Open H5 URL in Android Browser
    private void handleOpenURLInAndroidBrower(String url) {
        // The url argument is the message's content string, taken as is.
        CTILog.d(TAG, url + " open in browser");

        if (url != null && !url.isEmpty()) {
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri object = Uri.parse(url);
                String scheme = object.getScheme();
                // Only http and https are accepted; for example "example.com" parses with a null
                // scheme and is rejected, as is "intent:" or "file:".
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    CTILog.e(TAG, "Failed to open url in browser, unsupported scheme: " + scheme);
                    runTraditionalCallback("fail");
                    return;
                }
                intent.setData(object);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // 采用FLAG_ACTIVITY_NEW_TASK方式启动Activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The NEW_TASK flag set above lets this start succeed even when the view's context
                // is not an Activity; if no app can handle the URL, startActivity throws, and the
                // catch below handles it.
                mWebView.getContext().startActivity(intent);
                runTraditionalCallback("success");
                return;
            } catch (Exception e) {
                // Any exception falls through to the shared "fail" callback below.
                CTILog.e(TAG, "Failed to open url in browser, URL: " + url + ", error: " + e.getMessage());
            }
        } else {
            CTILog.e(TAG, "Failed to open url in browser, URL is empty");
        }
        // Reached for an empty URL or a thrown exception; a rejected scheme already returned with
        // its own "fail".
        runTraditionalCallback("fail");
    }


    private void runTraditionalCallback(final String result) {
        // Escapes the value for a single-quoted JS literal, doing backslashes first so the
        // backslashes added for quotes are not doubled again, e.g. it's becomes it\'s. The
        // generated script invokes the stored callback once, sets it to null so a later result
        // cannot reach it, and returns a status word.
        CTILog.d(TAG, "runTraditionalCallback called with result: " + result);

        // Escape result to prevent JavaScript injection
        String escapedResult = result.replace("\\", "\\\\")
                                      .replace("'", "\\'")
                                      .replace("\n", "\\n")
                                      .replace("\r", "\\r");

        // Build JavaScript code
        final String jsCode = "(function() {" +
                "  console.log('runTraditionalCallback: checking bridge...');" +
                "  if (!window.WebViewJavascriptBridge) {" +
                "    console.warn('WebViewJavascriptBridge not found');" +
                "    return 'bridge_not_found';" +
                "  }" +
                "  console.log('WebViewJavascriptBridge found, callback type: ' + typeof window.WebViewJavascriptBridge.callback);" +
                "  if (window.WebViewJavascriptBridge.callback) {" +
                "    try {" +
                "      console.log('Calling callback with result: " + escapedResult + "');" +
                "      window.WebViewJavascriptBridge.callback('" + escapedResult + "');" +
                "      window.WebViewJavascriptBridge.callback = null;" +
                "      console.log('Callback executed successfully');" +
                "      return 'success';" +
                "    } catch (e) {" +
                "      console.error('Traditional callback error:', e);" +
                "      return 'error: ' + e.message;" +
                "    }" +
                "  } else {" +
                "    console.warn('Callback not found - no callback was provided by frontend');" +
                "    return 'callback_not_found';" +
                "  }" +
                "})()";

        // Execute on main thread
        mWebView.post(new Runnable() {
            // evaluateJavascript must run on the UI thread, while this method is often reached
            // from the JavascriptInterface thread, so the call is posted.
            @Override
            public void run() {
                // Use evaluateJavascript (API 19+)
                CTILog.d(TAG, "Executing JavaScript callback on main thread");

                // The script's return value arrives JSON-encoded, so a returned status comes back
                // with quotes, e.g. "\"callback_not_found\"".
                mWebView.evaluateJavascript(jsCode, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // A null or the literal text null means the script produced no value or
                        // failed outside its own try block.
                        if (value != null && !value.equals("null")) {
                            // Remove quotes from string result if present
                            String cleanValue = value;
                            // Strips only the outer quotes; escaped characters inside the string
                            // are left as they are.
                            if (value.startsWith("\"") && value.endsWith("\"")) {
                                cleanValue = value.substring(1, value.length() - 1);
                            }

                            if ("success".equals(cleanValue)) {
                                CTILog.d(TAG, "Traditional callback executed successfully with result: " + result);
                            } else if (cleanValue.startsWith("error:")) {
                                CTILog.e(TAG, "Traditional callback execution error: " + cleanValue + ", result: " + result);
                            } else if ("callback_not_found".equals(cleanValue)) {
                                CTILog.w(TAG, "Callback not found - frontend did not provide callback. Result: " + result);
                            } else if ("bridge_not_found".equals(cleanValue)) {
                                CTILog.e(TAG, "WebViewJavascriptBridge not found! Bridge may not be initialized.");
                            } else {
                                CTILog.d(TAG, "Traditional callback result: " + cleanValue + ", result: " + result);
                            }
                        } else {
                            CTILog.w(TAG, "evaluateJavascript returned null - check browser console for details");
                        }
                    }
                });
            }
        });
    }

    public void checkBridgeConnect(String url) {
        // Only this exact marker, trailing slash included, triggers injection; any other URL
        // passed in is ignored. The injected script is guarded, so a repeated marker does not
        // replace an existing bridge. Its callHandler overwrites the single callback slot before
        // forwarding {action, content} as JSON to postMessage, and any functions queued in
        // WVJBCallbacks each receive the bridge once before that queue is cleared.
        if ("https://__bridge_loaded__/".equals(url)) {
            // Inject the bridge object into the page
            String js = "if (!window.WebViewJavascriptBridge) {" +
                    "  window.WebViewJavascriptBridge = {" +
                    "    _handlers: {}," +
                    "    callHandler: function(action, data, callback) {" +
                    "      if (callback) this.callback = callback;" +
                    "      window.AndroidBridge.postMessage(JSON.stringify({action: action, content: data}));" +
                    "    }," +
                    "    callback: null," +
                    "    registerHandler: function(handlerName, handler) {" +
                    "      if (!this._handlers) this._handlers = {};" +
                    "      this._handlers[handlerName] = handler;" +
                    "    }," +
                    "    _callHandler: function(handlerName, data, responseCallback) {" +
                    "      var handler = this._handlers && this._handlers[handlerName];" +
                    "      if (handler && typeof handler === 'function') {" +
                    "        try {" +
                    "          handler(data, responseCallback);" +
                    "        } catch (e) {" +
                    "          console.error('Handler error:', e);" +
                    "        }" +
                    "      }" +
                    "    }" +
                    "  };" +
                    // 处理 WVJBCallbacks 队列（如果 SDK 已经加载并设置了回调）
                    "  if (window.WVJBCallbacks) {" +
                    "    for (var i = 0; i < window.WVJBCallbacks.length; i++) {" +
                    "      window.WVJBCallbacks[i](window.WebViewJavascriptBridge);" +
                    "    }" +
                    "    window.WVJBCallbacks = null;" +
                    "  }" +
                    "}";

            // The returned value is ignored, and the init callback is always run with success set
            // to true.
            mWebView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    runInitializationCallback(true);
                    CTILog.d(TAG, "Bridge initialized successfully");
                }
            });
        }
    }

    /**
     * Run initialization callback
     * @param success true for success, false for failure
     */
    private void runInitializationCallback(boolean success) {
        // On success, the stored callback receives the bridge object, and on failure it receives
        // null; both paths clear the slot. Because callHandler fills the same slot, whatever
        // function is stored there at that moment is the one invoked.
        CTILog.d(TAG, "runInitializationCallback called with success: " + success);

        String jsCode;
        if (success) {
            jsCode = "if (window.WebViewJavascriptBridge && window.WebViewJavascriptBridge.callback) {" +
                    "  try {" +
                    "    window.WebViewJavascriptBridge.callback(window.WebViewJavascriptBridge);" +
                    "    window.WebViewJavascriptBridge.callback = null;" +
                    "  } catch (e) {" +
                    "    console.error('Bridge init callback error:', e);" +
                    "  }" +
                    "}";
        } else {
            jsCode = "if (window.WebViewJavascriptBridge && window.WebViewJavascriptBridge.callback) {" +
                    "  try {" +
                    "    window.WebViewJavascriptBridge.callback(null);" +
                    "    window.WebViewJavascriptBridge.callback = null;" +
                    "  } catch (e) {" +
                    "    console.error('Bridge init callback error:', e);" +
                    "  }" +
                    "}";
        }

        final String finalJsCode = jsCode;
        // Posted so the script runs on the UI thread whatever thread calls this.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(finalJsCode, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The script's completion value is either the null assignment or
                        // undefined, so this branch is also taken in the normal case; the warning
                        // alone does not mean the callback failed.
                        if (value == null || value.equals("null")) {
                            CTILog.w(TAG, "Bridge initialization callback returned null");
                        } else {
                            CTILog.d(TAG, "Bridge initialization callback executed successfully, success: " + success);
                        }
                    }
                });
            }
        });
    }
}
