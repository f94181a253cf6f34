/*
 * Sends the chat module's requests. Each public method puts its arguments into a parameter map
 * with buildParams and calls the matching method on an IChatService proxy from getService. It then
 * passes the call to buildCallBack, which gets a result class, a cache flag and the caller's
 * listener before enqueue. The robot and the evaluation config are read with caching on.
 * Evaluations, assignment-rule matching, work-time checks, welcome or queue messages, replies,
 * chat details, logs and queue refreshes all run with caching off. Evaluations, work-time checks
 * and replies read the current user's id from EweiDeskInfo when they are called.
 */
package com.valnerio.sdk.http;

import android.support.annotation.NonNull;

import com.valnerio.sdk.base.EweiDeskInfo;
import com.valnerio.sdk.entity.Chat;
import com.valnerio.sdk.entity.ChatLogMessage;
import com.valnerio.sdk.entity.ChatPublicLogResult;
import com.valnerio.sdk.entity.ChatRobotReply;
import com.valnerio.sdk.entity.Evaluate;
import com.valnerio.sdk.entity.EvaluateConfig;
import com.valnerio.sdk.entity.Page;
import com.valnerio.sdk.entity.Robot;
import com.valnerio.sdk.http.base.BaseService;
import com.valnerio.sdk.http.dao.IChatService;
import com.valnerio.sdk.listener.RequestListener;

import java.util.Map;

/**
 * 客服模块
 */
public final class ChatHttp extends BaseService {

    private static ChatHttp instance = null;

    public static synchronized ChatHttp getInstance() {
        return instance == null ? new ChatHttp() : instance;
    }

    /**
     * Retrofit's create builds a new proxy on every call, so each request uses whatever Retrofit
     * instance BaseService returns at that moment.
     */
    private IChatService getService() {
        return getRetrofit().create(IChatService.class);
    }

    /**
     * 发送会话评价
     *
     * @param chatId     会话ID
     * @param chatEvaluation  评价信息
     * @param listener    结果回调
     */
    public void sendChatEvaluate(@NonNull Integer chatId,
                                 @NonNull Evaluate chatEvaluation,
                                 RequestListener listener) {
        // The user id is read from EweiDeskInfo at call time rather than passed in, so the
        // evaluation is tied to whichever user is current then.
        Map<String, Object> params = buildParams("chatId", chatId,
                "userId", EweiDeskInfo.getUser().id, "chatEvaluation", chatEvaluation);
        // Built without a result class, unlike the reads below, and with caching off.
        buildCallBack(getService().sendChatEvaluate(params))
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 根据用户和渠道匹配会话分配规则
     *
     * @param userId      当前用户ID
     * @param channelUuid 渠道KEY
     * @param listener    结果回调
     */
    public void matchChatAssignRule(@NonNull Integer userId, @NonNull String channelUuid,
                                     RequestListener<String> listener) {
        // The channel key is sent under the name channelUid, and the reply is parsed as a plain
        // String.
        Map<String, Object> params = buildParams("userId", userId, "channelUid", channelUuid);
        buildCallBack(getService().matchChatAssignRule(params), String.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取机器人
     *
     * @param listener 结果回调
     */
    public void getRobot(RequestListener<Robot> listener) {
        buildCallBack(getService().findRobot(), Robot.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     * 获取评价配置
     *
     * @param listener 结果回调
     */
    public void getEvaluateConfig(RequestListener<EvaluateConfig> listener) {
        buildCallBack(getService().getEvaluateConfig(), EvaluateConfig.class)
                .setmUseCache(true).setRequestListener(listener).enqueue();
    }

    /**
     *验证是否在工作时间内
     *
     * @param checkWorkTimeUuid 工作时间规则标识
     * @param channelUUID 渠道标识
     * @param listener 结果回调
     */
    public void checkWorkTime(@NonNull String checkWorkTimeUuid,
                              @NonNull String channelUUID, RequestListener<ChatLogMessage> listener) {
        // The rule identifier goes out as ruleUid and the channel as channelUid, with the current
        // user's id added from EweiDeskInfo. The answer is parsed as a ChatLogMessage, not a
        // boolean.
        Map<String, Object> params = buildParams("ruleUid", checkWorkTimeUuid,
                "channelUid", channelUUID, "userId", EweiDeskInfo.getUser().id);
        buildCallBack(getService().checkWorkTime(params), ChatLogMessage.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取欢迎语或加入队列信息
     *
     * @param robotReply  机器人回复信息
     * @param listener    结果回调
     */
    public void preChatMessage(@NonNull ChatRobotReply robotReply,
                               RequestListener<ChatLogMessage> listener) {
        // The robot reply object is sent as the request body itself; no parameter map is built.
        buildCallBack(getService().preChatMessage(robotReply), ChatLogMessage.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 发送会话回复
     *
     * @param chatId  会话ID
     * @param chatLog 会话日志
     * @param listener 结果回调
     */
    public void sendChatReply(Integer chatId, ChatLogMessage chatLog, RequestListener listener) {
        // The user id, chat id and chat log travel as three separate keys in one map.
        Map<String, Object> params = buildParams("userId", EweiDeskInfo.getUser().getId(),
                "chatId", chatId, "chatLog", chatLog);
        buildCallBack(getService().sendChatReply(params))
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取会话详细
     *
     * @param chatId   会话ID
     * @param listener 结果回调
     */
    public void getChatInfo(Integer chatId, RequestListener<Chat> listener) {
        // Limits the reply to the chat's id, status and deleted flag, plus the linked ticket's id
        // and status. Any other Chat field a caller reads would need adding to this list.
        String filter = "status,ticket.id,ticket.status,id,deleted";
        buildCallBack(getService().getChatInfo(chatId, filter), Chat.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 获取会话日志
     *
     * @param chatId        会话ID
     * @param lastMessageId 最后一条会话日志ID
     * @param listener 结果回调
     */
    public void listChatLog(@NonNull Integer chatId, Integer lastMessageId,
                                 RequestListener<ChatPublicLogResult> listener) {
        // Asks for page 1 with 9999 entries sorted "asc", so the log comes back in a single page
        // unless it holds more than 9999 entries.
        Map<String, Object> params = buildParams("page", new Page(1,9999),
                    "chatId", chatId,"sort", "asc");
        // With a null lastMessageId, the lastId key is left out of the request altogether.
        if (lastMessageId != null) {
            params.put("lastId", lastMessageId);
        }
        buildCallBack(getService().listChatLog(params), ChatPublicLogResult.class)
                .setmUseCache(false).setRequestListener(listener).enqueue();
    }

    /**
     * 通知服务器刷新等待队列
     *
     * @param chatId    会话ID
     * @param listener  结果回调
     */
    public void refreshWaitingQueue(Integer chatId, RequestListener<Integer> listener) {
        // Only the chat id is sent, and the reply is parsed as an Integer.
        buildCallBack(getService().refreshWaitingQueue(buildParams("chatId", chatId)),
                                                            Integer.class).setmUseCache(false)
                .setRequestListener(listener).enqueue();
    }
}
