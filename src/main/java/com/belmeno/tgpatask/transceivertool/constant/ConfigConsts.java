/*
 * Gathers the tool's shared constants: log and version tags, request paths, probe defaults, size
 * and count limits, and storage names, along with a few non-final host strings that other code can
 * reassign at runtime.
 */
package com.belmeno.tgpatask.transceivertool.constant;

public class ConfigConsts {
    public static final String DEBUG_LOG_FILE = "vmpdebug.log";
    /**
     * Evaluates to "TGPATask", because upper-casing "TGPA" leaves it unchanged; the json classes
     * use it as their log tag.
     */
    public static final String LOG_TAG = ("TGPA").toUpperCase() + "Task";
    public static final String VERSION = "1.3.6.1";
    public static final int VERSIONCODE = 136;
    /**
     * These five host strings are not final, so they can change while the tool runs. All but
     * QCLOUD_URL start empty, and BaseConfig copies QCLOUD_URL's value at the moment it is
     * constructed.
     */
    public static String CLOUD_URL = "";
    public static String QCLOUD_URL = ".myqcloud.com";
    public static String SECURITY_TOKEN_URL = "";
    public static String V6IP_DOMAIN = "";
    public static String LDNS_DOMAIN = "";

    public static final String SDK_CLOSE_LOG = "D99QmaNDQhsfTUJMkWj";
    public static final String SDK_OPEN_LOG = "D00QPGxYAdSXy67zRwv";

    /**
     * Evaluates to "TGPA/.tgpacloud", a relative path ending in a hidden file name.
     */
    public static final String CLOUDCONTROLFILE = ("TGPA").toUpperCase() + "/.tgpacloud";
    public static final String CLOUDCONTROL_LOCATION = "cloudctrl/cloud_ctrl";
    /**
     * These request paths carry no scheme or host; the task/ and enq/ prefixes split them into two
     * groups.
     */
    public static final String QUERY_TAPDTEMP_TGPA = "task/query_tapd_template";
    public static final String QUERY_TAPDOPTION_TGPA = "task/query_tapd_option";
    public static final String UPLOADFILE_LOCATION_TGPA = "task/getfiletoken";
    public static final String SIMPLE_REPORT_DATA_TGPA = "task/report_data";
    public static final String CUSTOMPIPE_LOCATION = "enq/custompipe";
    public static final String TASK_LOCATION = "enq/probe_server";
    public static final String UPLOADFILE_LOCATION = "enq/getfiletoken";
    public static final String LDNS_LOCATION = "enq/probe_redis";
    public static final String V6IP_LOCATION = "enq/getip";
    public static final String MONITOR_LOCATION = "enq/monitor_server";
    public static final String QUERY_QOS = "enq/queryQos";
    public static final String START_QOS = "enq/startQos";
    public static final String STOP_QOS = "enq/stopQos";

    public static final int DEFAULT_PING_SIZE = 16;
    public static final int DEFAULT_PING_COUNT = 3;
    public static final int DEFAULT_PING_DURATION = 20;
    public static final int DEFAULT_TRACERT_METHOD = 1;
    public static final int NATIVE_TRACERT_METHOD = 6;
    public static final int DEFAULT_TRACERT_MAX_HOP = 30;
    public static final int DEFAULT_UDP_INTERVAL = 10;

    public static final String PROBE_HOST_V4 = "1.1.1.1";
    /**
     * Written in brackets, the form an IPv6 literal takes inside a URL authority, unlike the bare
     * IPv4 address above.
     */
    public static final String PROBE_HOST_V6 = "[2001:4860:4860::6464]";
    public static final int PROBE_UDP_PORT = 6666;
    public static final int MAX_TASK_NUM = 10;
    public static final int MAX_TASKLIST_SIZE = 100;
    public static final int MAX_SLEEPTIME = 2000;
    public static final int MIN_QUERY_TASKCLOUD_INTERVAL = 10000;
    /**
     * 100 * 1024 * 1024 is 104,857,600 and 20 * 1024 * 1024 below is 20,971,520; both fit well
     * inside int range.
     */
    public static final int FILE_DEFAUT_MAXSIZE = 100 * 1024 * 1024;
    public static final int FILE_DEFAUT_MAXNUM = 10;
    public static final int FILE_COMPRESS_MAXSIZE = 20 * 1024 * 1024;
    public static final int MAX_EXECUTE_COUNT = 3;
    public static final int MIN_OSVERSON = 21;
    public static final int MAX_HTTPSTIME = 3000;
    public static final int MAX_SOCKTIME = 1500;
    public static final int MAX_HTTPTIME = 1000;
    public static final int MAX_RANGE_SIZE = 1000000;

    public static final int TDM_SRCID = 20014;

    public static final String COS_DEFAULT_BUCKET = "transceivertool";
    public static final String COS_DEFAULT_BUCKET_SG = "transceivertoolsg";
    /**
     * Not final, unlike the names around it, so it can be reassigned at runtime.
     */
    public static String QOSLOCALFILE = "ENQSDK/.enq";
    public static final String BUGLYSDKID = "YOUR_BUGLY_APP_ID";
    public static final String CTCC_QOS = "ctcc4G";
    public static final String CMCC_QOS = "cmcc4G";
    public static final String Q_CLOUD_QOS = "qCloud";
}
