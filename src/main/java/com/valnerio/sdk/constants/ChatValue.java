/*
 * Holds string and int constants for chat: intent extra keys, operation-log event names, chat
 * statuses, chat-log message types, reply row types and websocket command names.
 * ChatSuggestActivity and ChatUtils use CHAT_INFO_CHATID as the intent key for the chat id, and
 * ChatUtils compares a chat's status against CHAT_STATUS_NEW and CHAT_STATUS_OPEN.
 */
package com.valnerio.sdk.constants;

public class ChatValue {
    //跳转
    public static final String CHAT_INFO_CHATID = "chat_info_chatid";
    /**
     * Only the key name is defined here; the value stored under it is chosen by whoever puts the
     * extra.
     */
    public static final String CHAT_INFO_CHAT_ACTIVITY = "chat_info_chat_activity";


    /**
     * Event names for operation log entries. OPERATE_LOG_CHAT_TO_TICKET and OPERATE_LOG_CLOSE_CHAT
     * hold the same strings as SOCKET_CHAT_TO_TICKET and SOCKET_CHAT_CLOSE below, so a bare value
     * cannot tell which group it came from.
     */
    public static final String OPERATE_LOG_ACCEPT_CHAT = "accept_chat";
    public static final String OPERATE_LOG_QUIT_CHAT = "quit_chat";
    public static final String OPERATE_LOG_CLOSE_CHAT = "close_chat";
    public static final String OPERATE_LOG_SYSTEM_CLOSED_CHAT = "system_closed_chat";
    public static final String OPERATE_LOG_RESPONSE_CHAT_INVITE = "response_chat_invite";
    public static final String OPERATE_LOG_FORCE_JOIN_CHAT = "force_join_chat";
    public static final String OPERATE_LOG_JOIN_CHAT = "join_chat";
    public static final String OPERATE_LOG_REJECT_CHAT_INVITE = "reject_chat_invite";
    public static final String OPERATE_LOG_REQUEST_REMOTE_DESK = "request_remote_desk";
    public static final String OPERATE_LOG_ACCEPT_REMOTE_DESK = "accept_remote_desk";
    public static final String OPERATE_LOG_REJECT_REMOTE_DESK = "reject_remote_desk";
    public static final String OPERATE_LOG_CANCEL_REMOTE_DESK = "cancel_remote_desk";
    public static final String OPERATE_LOG_INVITE_JOIN_CHAT = "invite_join_chat";
    public static final String OPERATE_LOG_CHAT_TO_TICKET = "chat_to_ticket";
    public static final String OPERATE_LOG_UPDATE_USER = "update_user";
    public static final String OPERATE_LOG_TRANSFER_CHAT = "transfer_chat";
    public static final String OPERATE_LOG_NO_REPLY_CHAT_INVITE = "no_reply_chat_invite";
    public static final String OPERATE_LOG_REMOTE_DESK_START = "remote_desk_start";
    public static final String OPERATE_LOG_REMOTE_DESK_END = "remote_desk_end";
    public static final String OPERATE_LOG_ACCEPT_VIDEO_CALL = "accept_video_call";
    public static final String OPERATE_LOG_REJECT_VIDEO_CALL = "reject_video_call";
    public static final String OPERATE_LOG_REQUEST_VIDEO_CALL = "request_video_call";
    public static final String OPERATE_LOG_REQUEST_LINE_UP = "line_up";


    //聊天状态
    public static final String CHAT_STATUS_NEW = "new";
    /**
     * ChatUtils resumes a cached chat only for new or open; the two statuses below, like any other
     * value, make it drop the cached id.
     */
    public static final String CHAT_STATUS_OPEN = "open";
    public static final String CHAT_STATUS_CLOSED = "closed";//已结束
    public static final String CHAT_STATUS_CANCELED = "canceled";//用户取消

    /**
     * type
     * text =>文本类型
     * image =>图片类型
     * file =>文件类型(包含word,excel,音频,其他文件等)
     * video => 视频类型
     * log => 操作记录类型(包含转接,邀请,接入sdk,转接工程师,转接技能组,其他记录等)
     * audio => 音频类型
     * knowledge => 知识库类型
     * html => HTML内容(包含表格,代码块,其他html标签)
     * robot => 机器人回复
     * location => 位置信息
     */

    //聊天记录类型
    public static final String TYPE_CHATLOG_TEXT = "text";
    public static final String TYPE_CHATLOG_IMAGE = "image";
    public static final String TYPE_CHATLOG_FILE = "file";
    public static final String TYPE_CHATLOG_VIDEO = "video";
    public static final String TYPE_CHATLOG_LOG = "log";
    public static final String TYPE_CHATLOG_AUDIO = "audio";
    public static final String TYPE_CHATLOG_KNOWLEDGE = "knowledge";
    public static final String TYPE_CHATLOG_HTML = "html";
    public static final String TYPE_CHATLOG_ROBOT = "robot";
    public static final String TYPE_CHATLOG_LOCATION = "location";

    /**
     * These row types are ints rather than strings, unlike the message types above, and take
     * consecutive values from zero.
     */
    public static final int TYPE_CHAT_REPLY_OPERATE = 0;//类型0：操作类型
    public static final int TYPE_CHAT_REPLY_LEFT = 1;//类型1：左右类型
    public static final int TYPE_CHAT_REPLY_RIGHT = 2;//类型2：左右类型


    //websocket command
    public static final String SOCKET_CHAT_MESSAGE = "webchat_message";
    /**
     * Command names for websocket messages; each chat event kind has its own string, and two of
     * them repeat values from the operation-log group above.
     */
    public static final String SOCKET_CHAT_LOG = "webchat_log";
    public static final String SOCKET_CHAT_TO_TICKET = "chat_to_ticket";
    public static final String SOCKET_CHAT_CLOSE = "close_chat";
    public static final String SOCKET_CHAT_TRANSFER = "chat_transfer";
    public static final String SOCKET_CHAT_NEW_NOTICE = "chat_new_notice";

}
