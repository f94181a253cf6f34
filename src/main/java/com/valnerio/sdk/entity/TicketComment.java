package com.valnerio.sdk.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 工单回复。
 */
public class TicketComment implements Serializable {

	/**
	 * Id。
	 */
	public Integer id;

	/**
	 * 本地唯一标识。
	 */
	public String uId;

	/**
	 * 类型(TicketValue.TYPE_CHAT_*)。
	 */
	public int type;

	/**
	 * 是否公开。
	 */
	public boolean open;

	/**
	 * 内容。
	 */
	public String content;

	/**
	 * 扩展信息: JSON text of a TicketExtra.
	 */
	public String extra;

	/**
	 * 附件。
	 */
	public List<Attachment> attachments = new ArrayList<Attachment>();

	/**
	 * 回复人。
	 */
	public User user;

	/**
	 * 创建时间。
	 */
	public String createdAt;

	/**
	 * 设备。
	 */
	public String equipment;

	/**
	 * 发送状态: 1 待发送, 2 发送中, 3 已发送, 4 发送失败 (0 for replies from the server).
	 */
	public int sendmsg;

	/**
	 * 工单。
	 */
	public Ticket ticket;

	/**
	 * 聊天。
	 */
	public Chat chat;

	/**
	 * 知识库文章Id。
	 */
	public Integer questionId;

	/**
	 * The id as text once the server has assigned one, otherwise the local uId, so two unsent
	 * replies never match each other.
	 */
	public String getIdNotNull() {
		return id != null ? String.valueOf(id) : uId;
	}
}
