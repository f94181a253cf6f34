package com.valnerio.sdk.listener;

import com.valnerio.sdk.entity.User;
import com.valnerio.sdk.entity.socke.ChatClose;
import com.valnerio.sdk.entity.socke.ChatLog;
import com.valnerio.sdk.entity.socke.ChatMessage;
import com.valnerio.sdk.entity.socke.ChatToTicket;
import com.valnerio.sdk.entity.socke.ChatTransfer;

/**
 * 对话信息交互监听
 */
public interface ChatInterface {

    /**
     * 对话转接
     */
    void onChatTransfer(String channelUid, String traceId, ChatTransfer chatTransfer);

    /**
     * 对话关闭
     */
    void onChatClose(String channelUid, String traceId, ChatClose chatClose);

    /**
     * 对话转工单
     */
    void onChatToTicket(String channelUid, String traceId, ChatToTicket chatToTicket);

    /**
     * 导入对话记录
     */
    void onChatLog(String channelUid, String traceId, ChatLog chatLog);

    /**
     * 实时对话消息
     */
    void onChatMessage(String channelUid, String traceId, ChatMessage chatMessage);

    /**
     * 对话消息通知
     */
    void onChatNotice(String channelUid, String traceId, Integer ntfType, User ntfData);
}
