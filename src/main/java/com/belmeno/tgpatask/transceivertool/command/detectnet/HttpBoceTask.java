/*
 * Runs a network probe that fetches one byte range of an HTTP or HTTPS URL by GET or POST. It
 * records DNS, connect and download timings, server details and an MD5 of the received bytes into
 * the shared result map, next to the caller's expected MD5. The constructor pre-fills every result
 * key, and checkParamValid copies the task data into private fields. executeTask reads those
 * fields, so checkParamValid must run first. executeTask then checks config and whitelist gates
 * and hands off to getPartRange or postPartRange. Those two write their measurements into result
 * and set errorCode on failure instead of throwing.
 */
package com.belmeno.tgpatask.transceivertool.command.detectnet;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.command.TNetCommandTask;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.util.CosSigUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.SensitiveInfoMaganer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBoceTask extends TNetCommandTask {
    /**
     * The caller's map is copied, so the defaults that checkParamValid puts into data never reach
     * the map that was passed in. Every result key starts as an empty string, so readers such as
     * executeTask's dst_httpcode check never see null for these keys.
     */
    public HttpBoceTask(String taskName, long taskId, String taskType, HashMap<String, String> data, String taskScene) {
        name = taskName;
        this.taskScene = taskScene;
        taskID = taskId;
        type = taskType;
        this.data = new HashMap<String, String>();
        this.data.putAll(data);

        result = new HashMap<String, String>();
        result.put("taskScene", taskScene);
        result.put("taskid", String.valueOf(taskId));
        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", taskName);
        result.put("client_addr", "");
        result.put("network_type", "");
        result.put("server_addr", "");
        result.put("local_dns", "");
        result.put("domain_url", "");
        result.put("file_range", "");
        result.put("method", "");
        result.put("src_md5", "");
        result.put("src_filesize", "");
        result.put("src_filetotal", "");
        result.put("src_nwsinfo", "");
        result.put("dst_md5", "");
        result.put("dst_filesize", "");
        result.put("dst_location", "");
        result.put("dst_filetotal", "");
        result.put("dst_nwsinfo", "");
        result.put("dns_resolve_time", "");
        result.put("connect_time", "");
        result.put("download_time", "");
        result.put("dst_httpcode", "");
        result.put("event_code", "");
        result.put("event_total_time", "");
    }

    /**
     * Validates the task data and copies it into the private fields, returning false on the first
     * missing or out-of-range value. extraInfo, srcFileTotal, srcNwsInfo and sensitiveInfo are
     * optional and default to empty strings.
     */
    @Override
    public boolean checkParamValid() {
        if (data == null) {
            return false;
        }

        if (!data.containsKey("type")) {
            return false;
        }

        // Only presence and a minimum length of two are checked here; whether the method is GET or
        // POST is decided later in executeTask.
        if (!data.containsKey("method")||data.get("method")==null||data.get("method").length()<2) {
            return false;
        }
        method = data.get("method");

        // Only the length is checked: 32 characters, the length of a hex MD5 digest, with no check
        // on the characters themselves.
        if (!data.containsKey("md5")||data.get("md5")==null||data.get("md5").length() != 32) {
            return false;
        }
        md5 = data.get("md5");

        if (!data.containsKey("url")||data.get("url")==null||data.get("url").length() < 1) {
            return false;
        }
        if(!data.get("url").toLowerCase().startsWith("http://") && !data.get("url").toLowerCase().startsWith("https://")){
            return false;
        }
        url = data.get("url");

        // A missing rangeStart gives Integer.parseInt a null, which throws NumberFormatException;
        // that is caught and turned into false, so the range bounds are in effect required. Each
        // bound alone must lie in 0..1000000; their order is checked in executeTask.
        try {
            int t = Integer.parseInt(data.get("rangeStart"));
            if(t>1000000 || t<0){
                return false;
            }else{
                rangestart = t;
            }
        }catch (Exception exp){
            exp.printStackTrace();
            return false;
        }

        try {
            int t = Integer.parseInt(data.get("rangeEnd"));
            if(t>1000000 || t<0){
                return false;
            }else{
                rangeend = t;
            }
        }catch (Exception exp){
            exp.printStackTrace();
            return false;
        }

        // headInfo must be present as a key but may hold null; generateHeaderMap then returns an
        // empty map.
        if (!data.containsKey("headInfo")) {
            return false;
        }
        headInfo = data.get("headInfo");

        if (!data.containsKey("extraInfo")) {
            data.put("extraInfo", "");
        }
        extraInfo = data.get("extraInfo");

        if (!data.containsKey("srcFileTotal")) {
            data.put("srcFileTotal","");
        }
        srcFileTotal = data.get("srcFileTotal");

        if (!data.containsKey("srcNwsInfo")) {
            data.put("srcNwsInfo","");
        }
        srcNwsInfo = data.get("srcNwsInfo");

        // Unlike the other optional keys, a present key with a null value is also replaced, so the
        // later split(",") never sees null.
        if (!data.containsKey("sensitiveInfo") || data.get("sensitiveInfo") == null) {
            data.put("sensitiveInfo", "");
        }
        sensitiveInfo = data.get("sensitiveInfo");
        return true;
    }

    /**
     * Filled by checkParamValid; the empty and zero defaults only remain if it was not called or
     * returned false.
     */
    private String method = "";
    private String md5 = "";
    private String url = "";
    private String headInfo = "";
    private String extraInfo = "";
    private String srcFileTotal = "";
    private String srcNwsInfo = "";
    private String sensitiveInfo = "";
    private int rangestart = 0;
    private int rangeend = 0;

    /**
     * Turns a JSON object string into request headers, skipping keys whose value is JSON null. On
     * malformed JSON the JSONObject constructor throws before any key is added, so an empty map is
     * returned and the request goes out without custom headers.
     */
    private HashMap<String, String> generateHeaderMap(String strToPost){
        HashMap<String, String> header = new HashMap<String, String>();
        if (strToPost == null) {
            return header;
        }
        try {
            JSONObject jsonObject = new JSONObject(strToPost);
            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                if(!jsonObject.isNull(key)){
                    header.put(key,jsonObject.getString(key));
                }
            }
        } catch (JSONException e) {
            LogUtil.e(tag,e.toString());
        }
        return header;
    }

    /**
     * Performs a ranged GET and returns a buffer sized to the range, filling timing, address,
     * size, status and header fields in result along the way. It returns the buffer even after a
     * failure, so the caller decides validity from dst_httpcode rather than from the bytes.
     */
    private byte[] getPartRange(String urlStr , int rangeStart ,  int rangeEnd ,  HashMap<String,String> headers) {
        InputStream is = null;

        // Size is the inclusive range length, capped at 1000000. For example, a range of 0 to 1023
        // gives 1024 bytes. rangeEnd below rangeStart would make a negative size, which
        // executeTask's range check rules out.
        byte[] buffer = new byte[rangeEnd - rangeStart + 1>1000000?1000000:rangeEnd - rangeStart + 1];
        try {
            URL url = new URL(urlStr);
            long dnsStartTime = System.currentTimeMillis();
            // This lookup exists only to time name resolution into dns_resolve_time; the
            // connection below is opened from the URL, not from this address.
            InetAddress ip = InetAddress.getByName(url.getHost());
            LogUtil.v(tag, ip.toString());
            long dnsEndTime = System.currentTimeMillis();
            result.put("dns_resolve_time", String.valueOf(dnsEndTime - dnsStartTime));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(3000);
            for(String key:headers.keySet()){
                String value = headers.get(key);
                connection.setRequestProperty(key, value);
            }
            // Range is set last, so it overrides any Range header supplied through headInfo.
            connection.setRequestProperty("Range", String.format(Locale.ENGLISH,"bytes=%d-%d",rangeStart,rangeEnd));

            InetAddress ipAddress = InetAddress.getByName(connection.getURL().getHost());
            result.put("server_addr", ipAddress.getHostAddress());
            // A colon marks an IPv6 literal, so the client address is taken from the matching
            // family.
            if(ipAddress.getHostAddress().contains(":"))
                result.put("client_addr", TransceiverManager.getInstance().localIp6);
            else
                result.put("client_addr", TransceiverManager.getInstance().localIp4);

            long connectStartTime = System.currentTimeMillis();
            connection.connect();
            long connectEndTime = System.currentTimeMillis();
            result.put("connect_time", String.valueOf(connectEndTime - connectStartTime));

            long downloadStartTime = System.currentTimeMillis();
            LogUtil.v(tag, String.valueOf(downloadStartTime));

            // getContentLength returns -1 when the length is unknown, and that -1 is stored as the
            // text "-1".
            int contentLength = connection.getContentLength();
            result.put("dst_filesize", String.valueOf(contentLength));
            result.put("dst_location", connection.getURL().toExternalForm());
            result.put("dst_httpcode",String.valueOf(connection.getResponseCode()));
            // These optional response headers are only recorded when present under that exact key;
            // otherwise the empty defaults set by executeTask remain.
            if(connection.getHeaderFields().containsKey("content-range")){
                result.put("dst_filetotal", String.valueOf(connection.getHeaderField("content-range")));
            }

            if(connection.getHeaderFields().containsKey("x-nws-log-uuid")){
                result.put("dst_nwsinfo", String.valueOf(connection.getHeaderField("x-nws-log-uuid")));
            }

            is = new BufferedInputStream(connection.getInputStream());
            // Reads until the buffer is full or the stream ends; any unread tail bytes stay zero
            // and still go into the md5 the caller computes.
            int bytesRead = 0;
            int count;
            while (bytesRead < buffer.length && (count = is.read(buffer, bytesRead, buffer.length - bytesRead)) != -1) {
                bytesRead += count;
            }
            LogUtil.v(tag, String.valueOf(bytesRead));
            long downloadEndTime = System.currentTimeMillis();
            result.put("download_time", String.valueOf(downloadEndTime - downloadStartTime));

            is.close();
        } catch (Exception e) {
            LogUtil.e(tag, e.toString());
            // Both request paths record this error code on failure.
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            try {
                if(is != null){
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * POST variant of getPartRange that sends strToPost as the request body. It uses a 1000 ms
     * read timeout instead of 3000, and fills server_addr only after the download has finished.
     */
    private byte[] postPartRange(String urlStr , int rangeStart ,  int rangeEnd ,  HashMap<String,String> headers,String strToPost) {
        InputStream is = null;

        byte[] buffer = new byte[rangeEnd - rangeStart + 1>1000000?1000000:rangeEnd - rangeStart + 1];
        try {
            URL url = new URL(urlStr);
            long dnsStartTime = System.currentTimeMillis();
            InetAddress ip = InetAddress.getByName(url.getHost());
            LogUtil.v(tag, ip.toString());
            long dnsEndTime = System.currentTimeMillis();
            result.put("dns_resolve_time", String.valueOf(dnsEndTime - dnsStartTime));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            for(String key:headers.keySet()){
                String value = headers.get(key);
                connection.setRequestProperty(key, value);
            }
            connection.setRequestProperty("Range", String.format(Locale.ENGLISH,"bytes=%d-%d",rangeStart,rangeEnd));
            // setDoOutput must be set before connect(), because the body stream is requested only
            // after the connection is open.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            long connectStartTime = System.currentTimeMillis();
            connection.connect();
            long connectEndTime = System.currentTimeMillis();
            result.put("connect_time", String.valueOf(connectEndTime - connectStartTime));

            long downloadStartTime = System.currentTimeMillis();
            LogUtil.v(tag, String.valueOf(downloadStartTime));

            // The body is written with the platform default charset. An empty extraInfo sends an
            // empty body.
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.write(strToPost.getBytes());
            dos.flush();
            dos.close();

            int contentLength = connection.getContentLength();
            result.put("dst_filesize", String.valueOf(contentLength));
            result.put("dst_location", connection.getURL().toExternalForm());
            result.put("dst_httpcode",String.valueOf(connection.getResponseCode()));

            is = new BufferedInputStream(connection.getInputStream());
            int bytesRead = 0;
            int count;
            while (bytesRead < buffer.length && (count = is.read(buffer, bytesRead, buffer.length - bytesRead)) != -1) {
                bytesRead += count;
            }
            LogUtil.v(tag, String.valueOf(bytesRead));
            is.close();
            long downloadEndTime = System.currentTimeMillis();
            result.put("download_time", String.valueOf(downloadEndTime - downloadStartTime));

            // Here server_addr gets a host name rather than a numeric address. client_addr is not
            // touched, so it keeps the IPv4 value set in executeTask.
            InetAddress ipAddress = InetAddress.getByName(connection.getURL().getHost());
            result.put("server_addr", ipAddress.getHostName());

        } catch (Exception e) {
            LogUtil.e(tag, e.toString());
            errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally {
            try {
                if(is != null){
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    @Override
    public void executeTask() {
        // startTime is read before anything else so that event_total_time, written in finally,
        // covers validation, gating and the request.
        long startTime = System.currentTimeMillis();
        LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d Begin: msg=%s,startTimeStamp=%d", taskID, data.toString(),startTime));

        try {
    //        启动采集日志
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("server_addr", "");

            result.put("local_dns",  TransceiverManager.getInstance().localDns4);
            result.put("domain_url", url);
            result.put("file_range",String.format(Locale.ENGLISH,"%d-%d",rangestart,rangeend));

            result.put("method", method);
            result.put("src_md5", md5);
            result.put("src_filesize", String.valueOf(rangeend - rangestart + 1));
            result.put("src_filetotal", srcFileTotal);
            result.put("src_nwsinfo", srcNwsInfo);

            result.put("dst_md5", "");
            result.put("dst_filesize", "");
            result.put("dst_location", "");
            result.put("dst_filetotal", "");
            result.put("dst_nwsinfo", "");

            // An empty sensitiveInfo splits into a one-element array holding an empty string, not
            // an empty array.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfo.split(",")));
            result.put("dns_resolve_time", "");
            result.put("connect_time", "");
            result.put("download_time", "");

            // IPv4 is assumed up front; getPartRange may replace this with the IPv6 address once
            // it resolves the server.
            result.put("client_addr", TransceiverManager.getInstance().localIp4);


            // Returning from inside try still runs the finally block, so event_code and
            // event_total_time are recorded for this early exit as well; status is left unchanged
            // on this path.
            if(!TransceiverManager.getInstance().getControlConfig().getReleaseTaskFuncList().contains(type)){
                LogUtil.e(tag,String.format(Locale.ENGLISH,"forbidden task type %s",name));
                errorCode = ErrorCode.ERROR_CONFIG_FUNC_CLOSE.getKey();
                return;
            }

            // new URL can throw MalformedURLException here, which lands in the generic catch below
            // as ERROR_TASK_FAIL_UNKNOWN.
            if(TransceiverManager.getInstance().getBaseConfig().checkDetectValidByWhiteList(new URL(url).getHost())==false){
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_IP_NOT_IN_WHITELIST.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH,"Taskid=%d Failed: checkDetectValidByWhiteList false", taskID));
                return;
            }

            // Keeps the inclusive length between 1 and 1000000 bytes, matching the buffer cap in
            // the request helpers. For example, 0 to 999999 passes (1000000 bytes), while 10 to 5
            // is rejected.
            if(rangeend-rangestart <0 || rangeend-rangestart>999999){
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: response range error", taskID));
                return;
            }

            HashMap<String, String> headerMap = generateHeaderMap(headInfo);
            // The method match ignores case, so "Get" and "POST" are both accepted; anything else
            // fails as an invalid parameter.
            if(method.compareToIgnoreCase("get")==0){
                byte[] buffer = getPartRange(url, rangestart, rangeend, headerMap);
                String dst_md5 = "";
                // Only 206 Partial Content counts as a served range. A 200 from a server that
                // ignored Range, or a failed request that left dst_httpcode as the empty string,
                // records "-1" instead of a hash.
                if(result.get("dst_httpcode").compareToIgnoreCase("206") ==0){
                    dst_md5 = CosSigUtil.md5(buffer);
                }else{
                    dst_md5 = "-1";
                }
                result.put("dst_md5", dst_md5);
            }else if(method.compareToIgnoreCase("post")==0){
                byte[] buffer = postPartRange(url, rangestart, rangeend, headerMap,extraInfo);
                String dst_md5 = "";
                if(result.get("dst_httpcode").compareToIgnoreCase("206") ==0){
                    dst_md5 = CosSigUtil.md5(buffer);
                }else{
                    dst_md5 = "-1";
                }
                result.put("dst_md5", dst_md5);
            }else{
                // This branch is reached only when method has at least two characters but matches
                // neither verb.
                status = TaskStatus.FAILED.getKey();
                errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Failed: unsupport method", taskID));
                return;
            }

            // network_type is read again after the request, so a network change during the probe
            // is reflected.
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);

            // Failures inside the request helpers do not throw out of them, so a timed-out GET or
            // POST still reaches DONE here. In that case it carries the helper's errorCode and a
            // dst_md5 of "-1" unless a 206 was already recorded.
            status = TaskStatus.DONE.getKey();
        }
        catch (Exception exp){
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e(tag, String.format(Locale.ENGLISH,"TaskId=%d Fail:%s", taskID,exp.toString()));
        }
        finally {
            LogUtil.i(tag, String.format(Locale.ENGLISH,"TaskId=%d End! ", taskID));
            // errorCode is written on every exit path, including the early returns, and holds
            // whatever the last failing step set.
            result.put("event_code", String.valueOf(errorCode));
            long stopTime = System.currentTimeMillis();
            result.put("event_total_time", String.valueOf(stopTime - startTime));
        }
    }
}
