/*
 * Serializable payload for a chat push event. It names the operation type and carries the related
 * log, chat, user, ticket and transfer details. Numeric ids are primitives, so an id missing from
 * the payload reads as 0.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 聊天推送。
 */
public class ChatPush implements Serializable {

	/**
	 * 操作。
	 */
	public String type;



	/**
	 * 创建时间
	 */
	public String createdAt;
	/**
	 * 当前时间
	 */
	public String nowTime;
	public String content;


	/**
	 * 操作日志。
	 */
	public ChatLog log;

	/**
	 * 原分配到客服Id。
	 */
	public int transferFromEngineerId;

	/**
	 * nickName here and nickname further down are two separate fields whose names differ only in
	 * case.
	 */
	public String nickName;

	public int chatId;

	public int userId;

	public String from;

	public boolean isWebChat;

	/**
	 * 转移的工单号。
	 */
	public int ticketNo;

	/**
	 * 转移的工单Id。
	 */
	public int ticketId;
	/**
	 * 工单状态。
	 */
	public String ticketStatus;
	/**
	 * Close action and ticket subject are carried as plain strings alongside the ticket status.
	 */
	public String closeAction;
	public String ticketSubject;
	/**
	 * 转接到客服Id。
	 */
	public int transferToEngineerId;

	/**
	 * This field is separate from nickName above. Setting one leaves the other unchanged.
	 */
	public String nickname;
	public String userName;
	/**
	 * reason。
	 */
	public String reason;

}
