package com.valnerio.sdk.listener;

/**
 * 上传状态回调
 */
public interface UploadInterface {

    /**
     * 回调函数
     *
     * @param success  是否上传成功
     * @param response 回复的数据
     * @param cancel   是否已取消
     * @param percent  已上传的百分比
     */
    void uploadResult(boolean success, String response, boolean cancel, Integer percent);
}
