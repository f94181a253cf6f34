package com.valnerio.sdk.http.dao;

import com.valnerio.sdk.entity.Attachment;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * 关于《附件》的数据接口
 */
public interface IAttachmentService {

    /**
     * 保存已上传的附件
     */
    @POST(EweiHttpAddress.EWEI_SAVE_ATTACHMENT_FILE)
    Call<ResponseBody> saveAttachment(@Body Attachment attachment);

    /**
     * 删除附件
     */
    @DELETE(EweiHttpAddress.EWEI_DL_ATTACHMENT_FILE)
    Call<ResponseBody> deleteAttachment(@Path("contentUrl") String contentUrl);

    /**
     * 下载附件
     */
    @Streaming
    @GET
    Call<ResponseBody> download(@Url String url);
}
