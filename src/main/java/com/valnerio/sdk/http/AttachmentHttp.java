package com.valnerio.sdk.http;

import com.valnerio.sdk.entity.Attachment;
import com.valnerio.sdk.http.base.BaseService;
import com.valnerio.sdk.http.dao.IAttachmentService;
import com.valnerio.sdk.listener.DownloadCallBack;
import com.valnerio.sdk.listener.RequestListener;
import com.valnerio.sdk.utility.FileUtils;
import com.valnerio.sdk.utility.LogUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * 附件模块
 */
public final class AttachmentHttp extends BaseService {

    private static final String TAG = AttachmentHttp.class.getSimpleName();

    private static AttachmentHttp instance = null;

    public static synchronized AttachmentHttp getInstance() {
        return instance == null ? new AttachmentHttp() : instance;
    }

    private IAttachmentService getService() {
        return getRetrofit().create(IAttachmentService.class);
    }

    /**
     * 保存已上传到文件服务器的附件，返回带 id 的附件
     */
    public void saveAttachment(Attachment attachment, RequestListener<Attachment> listener) {
        buildCallBack(getService().saveAttachment(attachment), Attachment.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 删除附件
     */
    public void deleteAttachment(String contentUrl, RequestListener listener) {
        buildCallBack(getService().deleteAttachment(contentUrl))
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 下载文件到 target; callBack is called from a worker thread.
     *
     * @param url      完整地址
     * @param target   保存位置
     * @param callBack 进度与结果回调
     */
    public void startDownload(final String url, final File target, final DownloadCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response<ResponseBody> response = getService().download(url).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        FileUtils.writeResponseToFile(response, target, callBack);
                        return;
                    }
                    LogUtils.e(TAG, "download " + url + " failed: " + response.code());
                } catch (IOException | RuntimeException e) {
                    LogUtils.e(TAG, "download " + url + " failed: " + e);
                }
                callBack.onLoadEnd(false);
            }
        }).start();
    }
}
