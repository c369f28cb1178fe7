/*
 * Defines integer method identifiers, grouped by feature, with each group in its own numeric
 * block. Auth uses the 100s, friend the 200s, webview the 300s, push the 400s, notice the 500s,
 * tools the 600s, analytics and performance the 700s, compliance the 900s and update the 1000s.
 * Customer, LBS, extend and DNS take 1101, 1201, 1301 and 1401. Every value in the class is
 * distinct, so an ID maps back to exactly one constant. Auth is not declared in numeric order:
 * unbind (132) comes after 137.
 */
package com.fenvitix.core;

/**
 * Every field is a public static final int set from a literal, so each is a compile-time constant.
 * Callers can use them as switch case labels. Their values are copied into calling classes at
 * compile time, so changing a number needs those callers rebuilt as well.
 */
public class INTLMethodID {
    // Auth
    /**
     * 自动登录
     */
    public static final int INTL_METHOD_ID_AUTH_AUTOLOGIN             = 101;
    /**
     * 登录
     */
    public static final int INTL_METHOD_ID_AUTH_LOGIN                 = 102;
    /**
     * 绑定
     */
    public static final int INTL_METHOD_ID_AUTH_BIND                  = 103;
    /**
     * 获取登录信息
     */
    public static final int INTL_METHOD_ID_AUTH_GET_AUTH_RESULT       = 104;
    /**
     * 切换账号
     */
    public static final int INTL_METHOD_ID_AUTH_SWITCH_USER           = 105;
    /**
     * 查询用户信息
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_USER_INFO       = 106;
    /**
     * 登出
     */
    public static final int INTL_METHOD_ID_AUTH_LOGOUT                = 107;
    /**
     * 验证码登录
     */
    public static final int INTL_METHOD_ID_AUTH_LOGIN_WITH_CONFIRM_CODE = 108;
    /**
     * 外跳唤起登录
     */
    public static final int INTL_METHOD_ID_AUTH_WAKEUP                  = 109;
    /**
     * setSchemeinfo
     */
    public static final int INTL_METHOD_ID_AUTH_SCHEME                  = 110;
    /**
     * 重置游客
     */
    public static final int INTL_METHOD_ID_AUTH_RESET_GUEST           = 111;
    /**
     * 查询当前用户能否绑定
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_CAN_BIND        = 112;
    /**
     * 查询当前的活跃用户信息。
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_ACTIVE_USER = 113;
    /**
     * 展示账号选择器
     */
    public static final int INTL_METHOD_ID_AUTH_SHOW_ACCOUNT_PICKER = 114;
    /**
     * 检查activeuser
     */
    public static final int INTL_METHOD_ID_AUTH_CHECK_ACTIVE_USER = 115;
    /**
     * 是否需要刷新登录user
     */
    public static final int INTL_METHOD_ID_AUTH_NEED_REFRESH_USER = 116;
    /**
     * All Domain request verify code
     */
    public static final int INTL_METHOD_ID_AUTH_REQUEST_VERIFY_CODE   = 117;
    /**
     * All Domain Reset Password
     */
    public static final int INTL_METHOD_ID_AUTH_RESET_PASSWORD        = 118;
    /**
     * All Domain modify Account
     */
    public static final int INTL_METHOD_ID_AUTH_MODIFY_ACCOUNT        = 119;
    /**
     * All Domain Login By Code
     */
    public static final int INTL_METHOD_ID_AUTH_LOGIN_WITH_CODE       = 120;
    /**
     * Query All Domain register status
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_REGISTER_STATUS = 121;
    /**
     * Query All Domain verify code status
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_VERIFY_CODE_STATUS = 122;
    /**
     * Query All Domain Receive Email
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_IS_RECEIVE_EMAIL = 123;
    /**
     * All Domain User Register
     */
    public static final int INTL_METHOD_ID_AUTH_REGISTER               = 124;
    /**
     * All Domain Modify User Profile
     */
    public static final int INTL_METHOD_ID_AUTH_MODIFY_PROFILE        = 125;
    /**
     * 查询ID token
     */
    public static final int INTL_METHOD_ID_QUERY_ID_TOKEN             = 130;
    /**
     * 查询user name status
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_USERNAME_STATUS = 133;
    /**
     * 查询数据保护协议
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_DATA_PROTECTION_ACCEPTANCE = 134;
    /**
     * 修改数据保护协议
     */
    public static final int INTL_METHOD_ID_AUTH_MODIFY_DATA_PROTECTION_ACCEPTANCE = 135;
    /**
     * 查询账号资料
     */
    public static final int INTL_METHOD_ID_AUTH_QUERY_ACCOUNT_PROFILE = 136;
    /**
     * 打开账号界面
     */
    public static final int INTL_METHOD_ID_AUTH_LAUNCH_ACCOUNT_UI = 137;
    /**
     * 解绑
     */
    public static final int INTL_METHOD_ID_AUTH_UNBIND = 132;


    // Compliance Methods
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_USERPROFILE = 901;
    /**
     * Compliance IDs run from 901 to 907 in a row. The region change below jumps to 917, so check
     * a new compliance ID against both parts of the block.
     */
    public static final int INTL_METHOD_ID_COMPLIANCE_QUERY_USERStATUS = 902;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_ADULTHOOD = 903;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_EUAGREESTATUS = 904;
    public static final int INTL_METHOD_ID_COMPLIANCE_SEND_EMAIL = 905;
    public static final int INTL_METHOD_ID_COMPLIANCE_COMMMIT_BIRTHDAY = 906;
    public static final int INTL_METHOD_ID_COMPLIANCE_SET_PARENT_CERTIFICATE_STATUS = 907;
    /**
     * 917 stands apart from the 901 to 907 run; no constant in this class uses 908 to 916.
     */
    public static final int INTL_METHOD_ID_COMPLIANCE_CHANGE_REGION = 917;


    // customer
    public static final int INTL_METHOD_ID_CUSTOMER_LAUNCH_UI         = 1101;


    // LBS
    public static final   int INTL_METHOD_ID_LBS_REQUEST_IPINFO         = 1201;

    // Extend
    public static final   int INTL_METHOD_ID_EXTEND_INVOKE      = 1301;


    // DNS
    public static final   int INTL_METHOD_ID_DNS_QUERY_IP_BY_HOST      = 1401;


    // WebView
    public static final int INTL_METHOD_ID_WEBVIEW_CLOSE_URL = 301;

    /**
     * WebView IDs fill 301 to 305 in a row. They are declared after the DNS block even though
     * their numbers are lower, so declaration order and numeric order differ here.
     */
    public static final int INTL_METHOD_ID_WEBVIEW_GET_ENCRYPT_URL = 302;

    public static final int INTL_METHOD_ID_WEBVIEW_JS_CALL = 303;

    public static final int INTL_METHOD_ID_WEBVIEW_JS_SHARE = 304;

    /**
     * 305 is the last WebView ID; 306 is the next number not used by any constant in this class.
     */
    public static final int INTL_METHOD_ID_WEBVIEW_JS_SEND_MESSAGE = 305;

    // Friend
    public static final int INTL_METHOD_ID_FRIEND_SHARE = 201;
    /**
     * Friend IDs 201 to 203 make up the 200s block.
     */
    public static final int INTL_METHOD_ID_FRIEND_SEND_MESSAGE = 202;
    public static final int INTL_METHOD_ID_FRIEND_QUERY_FRIENDS = 203;

    // Push
    public static final int INTL_METHOD_ID_PUSH_REGISTER = 401;
    /**
     * Push IDs run from 401 to 411 in a row, covering registration, tags, local notifications,
     * notification events and accounts.
     */
    public static final int INTL_METHOD_ID_PUSH_UNREGISTER = 402;
    public static final int INTL_METHOD_ID_PUSH_SET_TAG = 403;
    public static final int INTL_METHOD_ID_PUSH_DELETE_TAG = 404;
    public static final int INTL_METHOD_ID_PUSH_ADD_LOCAL_NOTIFICATION = 405;
    public static final int INTL_METHOD_ID_PUSH_CLEAR_LOCAL_NOTIFICATIONS = 406;
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_CALLBACK = 407;
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_SHOW = 408;
    public static final int INTL_METHOD_ID_PUSH_NOTIFICATION_CLICK = 409;
    public static final int INTL_METHOD_ID_PUSH_SET_ACCOUNT = 410;
    /**
     * 411 closes the push block; 412 and above in the 400s are unused in this class.
     */
    public static final int INTL_METHOD_ID_PUSH_DELETE_ACCOUNT = 411;

    // Notice
    public static final int INTL_METHOD_ID_NOTICE_REQUEST_DATA = 501;


    // Tools
    public static final int INTL_METHOD_ID_TOOLS_OPEN_DEEP_LINK = 601;
    /**
     * Tools use 601 and 602. The display cutout ID below takes 603 in the same block, and the
     * performance ID 703 likewise shares the 700s with analytics at 701.
     */
    public static final int INTL_METHOD_ID_TOOLS_CONVERT_SHORT_URL = 602;


    // Display cutout
    public static final int INTL_METHOD_ID_DISPLAY_CUTOUT = 603;

    // Analytics
    public static final int INTL_METHOD_ID_ANALYTICS_CRASH_EXTRA_MESSAGE = 701;

    // Performance
    public static final int INTL_METHOD_ID_DEVICE_LEVEL = 703;

    // update
    public static final int INTL_METHOD_ID_UDPATE_START_REPO_NEW_VERSION_INFO = 1001;
    /**
     * Update IDs 1001 to 1004 form the 1000s block and stay below the customer ID 1101 declared
     * earlier.
     */
    public static final int INTL_METHOD_ID_UDPATE_PROGRESS                     = 1002;
    public static final int INTL_METHOD_ID_UDPATE_RESULT                       = 1003;
    /**
     * 1004 is the highest update ID, leaving 1005 to 1100 free before the customer block.
     */
    public static final int INTL_METHOD_ID_UDPATE_OPTIONAL_REPO_INIT_RESULT    = 1004;
}
