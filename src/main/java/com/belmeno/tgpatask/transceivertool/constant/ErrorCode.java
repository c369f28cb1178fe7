/*
 * Each constant carries a fixed int key. Callers pass getKey() around as an int, and getKeyStr()
 * gives the same number as text for JSON fields.
 */
package com.belmeno.tgpatask.transceivertool.constant;

/**
 * Result codes returned to the game and reported as event_code. SUCCESS is 0.
 */
public enum ErrorCode {
    /**
     * The error keys run from 1001 to 1024 without gaps, one per constant. SUCCESS is the only key
     * equal to 0.
     */
    SUCCESS(0),
    ERROR_DATA_INIT_INVALID(1001),
    ERROR_PARAM_TASK_INVALID(1002),
    ERROR_PARAM_REQ_INVALID(1003),
    ERROR_CONFIG_FUNC_CLOSE(1004),
    ERROR_CONFIG_PARAM_INVALID(1005),
    ERROR_IP_NOT_IN_WHITELIST(1006),
    ERROR_NETENV_UNSUPPORT(1007),
    ERROR_NETSTACK_UNSUPPORT(1008),
    ERROR_OSVERSION_UNSUPPORT(1009),
    ERROR_STATUS_UNSUPPORT(1010),
    ERROR_HTTP_RESP_NULL(1011),
    ERROR_HTTP_RESP_INVALID(1012),
    ERROR_HTTP_UPLOAD_TIMEOUT(1013),
    ERROR_AUTH_COS(1014),
    ERROR_AUTH_DECRYPT(1015),
    ERROR_PROCESS_EXECUTE_READ(1016),
    ERROR_PROCESS_NO_CMD(1017),
    ERROR_REPORTER_EXE_FAIL(1018),
    ERROR_REPORTER_METHOD_UNSUPPORT(1019),
    ERROR_REPORTER_UNAVAIL(1020),
    ERROR_SYSTEM_COMPRESS(1021),
    ERROR_SYSTEM_IO(1022),
    ERROR_SYSTEM_NO_FILE(1023),
    ERROR_TASK_FAIL_UNKNOWN(1024);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
