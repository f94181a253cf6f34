package com.valnerio.sdk.listener;

/**
 * 文件下载回调. Calls may come from a worker thread.
 */
public interface DownloadCallBack {

    /**
     * 下载进度
     *
     * @param current bytes read so far
     * @param total   content length, -1 when unknown
     */
    void onLoading(long current, long total);

    /**
     * 下载结束
     */
    void onLoadEnd(boolean success);
}
