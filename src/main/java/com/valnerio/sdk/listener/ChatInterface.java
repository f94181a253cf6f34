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
    void onChatTransfer(String messageKey, String type, ChatTransfer chatTransfer);

    /**
     * 对话关闭
     */
    void onChatClose(String messageKey, String type, ChatClose chatClose);

    /**
     * 对话转工单
     */
    void onChatToTicket(String messageKey, String type, ChatToTicket chatToTicket);

    /**
     * 导入对话记录
     */
    void onChatLog(String messageKey, String type, ChatLog chatLog);

    /**
     * 实时对话消息
     */
    void onChatMessage(String messageKey, String type, ChatMessage chatMessage);

    /**
     * 对话消息通知
     */
    void onChatNotice(String messageKey, String type, Integer chatId, User user);
}
