/*
 * Holds network constants: URL scheme prefixes, numeric codes for failed or empty loads, the
 * success status string, user-facing error messages, and error and websocket event names.
 */
package com.valnerio.sdk.constants;

public class NetWorkValue {
    public static final String VALUE_TOKEN = "_token";
    public static final String VALUE_HTTP = "http://";
    public static final String VALUE_HTTPS = "https://";

    /**
     * Four consecutive int codes from 0 for a network failure and for the no-data cases of
     * messages and tickets.
     */
    public static final int NETWORK_WRONG = 0;
    public static final int NETWORK_NODATA_MESSAGE = 1;
    public static final int NETWORK_NODATA_TICKET = 2;
    public static final int NETWORK_NODATA_TICKET_NOLOADING = 3;

    /**
     * Success is the string "0", not an int, so a status must be compared as a string.
     */
    public static final String STATUS_SUCCESS = "0";
    /**
     * One Chinese message per failure kind: no server connection, 404, 500, 502, timeout, no
     * network and an unknown error.
     */
    public static final String NETWORK_ERROR = "无法连接服务器，请稍后再试！";
    public static final String NETWORK_ERROR_404 = "未找到当前服务器，请稍后再试！";
    public static final String NETWORK_ERROR_500 = "无法连接当前服务器，请稍后再试！";
    public static final String NETWORK_ERROR_502 = "访问异常，请稍后再试！";
    public static final String NETWORK_ERROR_TIME_OUT = "连接超时，请稍后再试！";
    public static final String NETWORK_WARNING = "当前网络不可用，请检查你的网络设置！";
    public static final String NETWORK_UNKNOWN = "未知错误！";

    /**
     * Error codes for a missing permission and a business error.
     */
    public static final String ERROR_PERMISSION_DENIED = "permission_denied";//没有权限
    public static final String ERROR_PERMISSION_BUSINESS = "business_error";//业务异常

    public static final String WEBSOCKET_OPEN = "websocket_open";
    public static final String WEBSOCKET_CLOSE = "websocket_close";
}
