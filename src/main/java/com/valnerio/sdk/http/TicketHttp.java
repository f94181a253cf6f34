/*
 * Sends the ticket requests through one shared instance, created lazily. Each method builds a map
 * with buildParams, calls an ITicketService proxy from getService, and enqueues the call through
 * buildCallBack with a result class, a cache flag and a listener. Ticket lists, ticket details,
 * ticket types, service catalogs and the evaluation config are cached. Replies, evaluations,
 * submissions, the public comment log and the latest comment run with caching off. Submission
 * takes the form uid from EweiDeskInfo at call time. Sub-catalogs are fetched per parent id, taken
 * from the top-level catalog list.
 */
package com.valnerio.sdk.http;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.constants.TicketValue;
import com.valnerio.sdk.entity.Evaluate;
import com.valnerio.sdk.entity.EvaluateConfig;
import com.valnerio.sdk.entity.Page;
import com.valnerio.sdk.entity.ServiceCatalogResult;
import com.valnerio.sdk.entity.Ticket;
import com.valnerio.sdk.entity.TicketComment;
import com.valnerio.sdk.entity.TicketListResult;
import com.valnerio.sdk.entity.TicketPublicLogResult;
import com.valnerio.sdk.entity.TicketTypeResult;
import com.valnerio.sdk.http.base.BaseService;
import com.valnerio.sdk.http.dao.ITicketService;
import com.valnerio.sdk.listener.RequestListener;

import java.util.Map;

/**
 * 工单模块
 */
public final class TicketHttp extends BaseService {

    private static TicketHttp instance = null;

    /**
     * Creates the instance on the first call and stores it, so later calls return the same object.
     * synchronized stops two threads from each creating one.
     */
    public static synchronized TicketHttp getInstance() {
        return instance == null ? (instance = new TicketHttp()) : instance;
    }

    /**
     * Retrofit's create returns a new proxy each call, built on whatever getRetrofit returns at
     * that moment.
     */
    private ITicketService getService() {
        return getRetrofit().create(ITicketService.class);
    }

    /**
     * 获取工单列表
     *
     * @param page      当前页
     * @param pageSize  分页大小
     * @param queryType 查询类型
     * @param listener  结果回调
     */
    public void requestClientTicketList(int page, int pageSize,
                                        TicketValue.TicketQueryType queryType,
                                        RequestListener<TicketListResult> listener) {
        // Results are sorted by update time, newest first. For example, page 2 with pageSize 20
        // gives Page(2, 20, "updated_at DESC").
        Page requestPage = new Page(page, pageSize, "updated_at DESC");
        // A null queryType falls back to MINE. The enum's getValue() is sent, not the enum itself.
        Map<String, Object> params = buildParams("page", requestPage, "queryType", queryType == null
                ? TicketValue.TicketQueryType.MINE.getValue() : queryType.getValue());
        buildCallBack(getService().requestClientTicketList(params), TicketListResult.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 获取工单详情
     *
     * @param ticketId 工单ID
     * @param listener 结果回调
     */
    public void getTicket(@NonNull Integer ticketId, RequestListener<Ticket> listener) {
        // The ticket id travels in the parameter map under ticketId, not in the address.
        Map<String, Object> params = buildParams("ticketId", ticketId);
        buildCallBack(getService().getTicketDetail(params), Ticket.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 发送工单回复
     *
     * @param ticketId     工单ID
     * @param ticketReply  工单回复信息
     * @param listener     结果回调
     */
    public void sendTicketReply(@NonNull Integer ticketId,
                                 @NonNull TicketComment ticketReply, RequestListener listener) {
        // The reply goes under the key ticketComment, beside the ticket id.
        Map<String, Object> params = buildParams("ticketId", ticketId, "ticketComment", ticketReply);
        buildCallBack(getService().sendTicketReply(params))
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 工单评价
     *
     * @param ticketId     工单ID
     * @param evaluate     评价信息
     * @param listener     结果回调
     */
    public void sendEvaluate(@NonNull Integer ticketId,
                             @NonNull Evaluate evaluate,
                             RequestListener listener) {
        // The evaluation goes under the key ticketEvaluate, beside the ticket id.
        Map<String, Object> params = buildParams("ticketId", ticketId, "ticketEvaluate", evaluate);
        buildCallBack(getService().sendEvaluate(params))
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取所有工单类型
     *
     * @param listener 结果回调
     */
    public void getTypeList(RequestListener<TicketTypeResult> listener) {
        // Requests the first page with up to 999 entries, so all types arrive in one request
        // unless there are more than that.
        Map<String, Object> params = buildParams("_page", 1, "_count", 999);
        buildCallBack(getService().getTypeList(params), TicketTypeResult.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 获取所有的一级服务目录
     *
     * @param listener 结果回调
     */
    public void getTopServiceCatalog(RequestListener<ServiceCatalogResult> listener) {
        // Uses the same single-page request with a cap of 9999 for top-level catalogs.
        Map<String, Object> params = buildParams("_page", 1, "_count", 9999);
        buildCallBack(getService().getServiceCatalog(params), ServiceCatalogResult.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 根据一级服务目录获取其对应二级服务目录（服务目录对象）
     *
     * @param parentId 一级服务目录ID
     * @param listener 结果回调
     */
    public void getChildServiceCatalog(@NonNull String parentId,
                              RequestListener<ServiceCatalogResult> listener) {
        Map<String, Object> params = buildParams("_page", 1, "_count", 9999);
        // parentId is passed to the service apart from the paging map, so it is not one of the
        // map's keys.
        buildCallBack(getService().getSubServiceCatalog(parentId, params), ServiceCatalogResult.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 提交工单（使用动态表单）
     *
     * @param ticketMap  提交工单信息
     * @param verifyCode 校验码
     * @param verifyCodeNo 工单验证码
     * @param listener 结果回调
     */
    public void submitTicket(@NonNull Map<String, Object> ticketMap, String verifyCode,
                                 String verifyCodeNo, RequestListener listener) {
        // The form uid comes from EweiDeskInfo, not from the caller, and sits beside the ticket
        // fields.
        Map<String, Object> params = buildParams("ticket", ticketMap,
                                                 "formUid", EweiDeskInfo.getTicketFormUid());
        // The verification pair is sent only when both values are non-empty. For example,
        // verifyCode "ab" with verifyCodeNo null sends neither key.
        if (verifyCode != null && !TextUtils.isEmpty(verifyCode)
                && verifyCodeNo != null && !TextUtils.isEmpty(verifyCodeNo)) {
            params.put("verifyCode", verifyCode);
            params.put("verifyCodeNo", verifyCodeNo);
        }
        buildCallBack(getService().submitTicket(params))
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取工单的公开记录
     *
     * @param ticketId 工单ID
     * @param listener 结果回调
     */
    public void listTicketComment(@NonNull Page page, @NonNull Integer ticketId,
                                   RequestListener<TicketPublicLogResult> listener) {
        // The caller supplies the paging here, unlike the fixed-size list requests above.
        Map<String, Object> params = buildParams("page", page, "ticketId", ticketId);
        buildCallBack(getService().listTicketComment(params), TicketPublicLogResult.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取评价配置
     *
     * @param listener 结果回调
     */
    public void getEvaluateConfig(RequestListener<EvaluateConfig> listener) {
        // Takes no parameters, and the config is cached.
        buildCallBack(getService().getEvaluateConfig(), EvaluateConfig.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 获取工单最新一条公开日志
     *
     * @param commentId 工单回复ID
     * @param listener  结果回调
     */
    public void getLatestTicketComment(@NonNull String commentId,
                                        RequestListener<TicketComment> listener) {
        // The comment id is handed straight to the service call, with no parameter map, and
        // caching is off.
        buildCallBack(getService().requestLatestTicketComment(commentId),
                TicketComment.class).setmUseCache(false).setRequestListener(listener).enqueue();
    }
}
