/*
 * Extends ChatLog with state that goes with a message: online and work-time flags, menu and
 * article lists, robot details, a transfer reply and the queue count.
 */
package com.valnerio.sdk.entity;

import java.util.List;

/**
 * 离线消息。
 *
 */
public class ChatLogMessage extends ChatLog {

	public String replyMessage;
	
	/**
	 * 是否在线。
	 */
	public boolean online;
	
	/**
	 * 是否有效时间。
	 */
	public boolean isWorktime;
	
	/**
	 * 服务目录列表数据(满意度设置使用)
	 */
	public List<String> menu;
	
	public List<Article> articleList;
	
	/**
	 * 是否为机器人。
	 */
	public boolean robot;
	
	/**
	 * 系统机器人。
	 */
	public Robot sysRobot;
	
	/**
	 * 转接回复信息。
	 */
	public String turnReply;
	
	/**
	 * 排队数量。
	 */
	public int queueCount;
	
	
	/**
	 * Returns the user's id as a String, or an empty string when user is null. Chat.getUserId
	 * returns an Integer, taken from the engineer.
	 */
	public String getUserId() {
		return user != null ? user.getIdString() : "";
	}
	
	
}
