package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 聊天记录。
 */
public class ChatLog implements Serializable {

	/**
	 * Id。
	 */
	public Integer id;

	/**
	 * 消息唯一标识。
	 */
	public String uid;

	/**
	 * 消息类型(ChatValue.TYPE_CHATLOG_*)。
	 */
	public String type;

	/**
	 * 操作(ChatValue.OPERATE_LOG_*)。
	 */
	public String operate;

	/**
	 * 内容。
	 */
	public String content;

	/**
	 * 创建时间。
	 */
	public String createdAt;

	/**
	 * 是否公开。
	 */
	public boolean isPublic;

	/**
	 * 聊天Id。
	 */
	public Integer chatId;

	/**
	 * 本地会话标识。
	 */
	public String chatUid;

	/**
	 * 聊天。
	 */
	public Chat chat;

	/**
	 * 发送人。
	 */
	public User user;

	/**
	 * 附件。
	 */
	public Attachment attachment;

	/**
	 * 知识库文章Id。
	 */
	public Integer questionId;

	/**
	 * 发送状态: 1 待发送, 2 发送中, 3 已发送, 4 发送失败 (0 for rows from the server).
	 */
	public int sendmsg;

	/**
	 * 位置地址。
	 */
	public String msgAddress;

	/**
	 * 纬度。
	 */
	public String msgLatitude;

	/**
	 * 经度。
	 */
	public String msgLongitude;

	public boolean isPublic() {
		return isPublic;
	}
}
