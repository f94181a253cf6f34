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
     * @param saved    是否已保存为附件
     * @param attachmentId 保存后的附件ID (null when not saved)
     */
    void uploadResult(boolean success, String response, boolean saved, Integer attachmentId);
}
