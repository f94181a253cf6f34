package com.valnerio.sdk.base;

public class EweiSetting {
    /**
     * 推送地址; when set (e.g. to a push server on this machine) it replaces the default below.
     */
    private static String pushUrl;

    public static void setEweiPushUrls(String url) {
        pushUrl = url;
    }

    /**
     * 文件上传地址 (host:port); when set, uploads go there instead of the upload library's own
     * host lookup.
     */
    private static String uploadHost;

    public static void setUploadHost(String host) {
        uploadHost = host;
    }

    public static String getUploadHost() {
        return uploadHost;
    }

    /**
     * Always returns 0, so the name is "生产库" and the suffix "production.example".
     */
    private static int getEnvironmentType() {
        return 0;
    }

    public static String getTypeName() {
        switch (getEnvironmentType()) {
            case 0:
                return "生产库";
            case 1:
                return "测试库";
            case 2:
                return "开发库";
            default:
                return "未知";
        }
    }

    public static String getSuffix() {
        switch (getEnvironmentType()) {
            case 0:
                return "production.example";
            case 1:
                return "testing.example";
            case 2:
                return "development.example";
            default:
                return "production.example";
        }
    }

    public static String getEweiPushUrls() {
        if (pushUrl != null && !pushUrl.isEmpty()) {
            return pushUrl;
        }
        // 默认推送信息地址
        return String.format("ws://push.%1$s:80/cometd", getSuffix());
    }

    public static String getVersionName() {
        return "3.1.1";
    }
}
