package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * userId is a primitive int and reads 0 when absent, while the string fields stay null.
 */
public class ChatRobotReply implements Serializable{

	/**
	 * "userId" : "123",  用户id
	 * "channelUid" : "uuid",  渠道id
	 * "messageUid" : "uuid",  消息id
	 * "message" : "auto reply",   回复信息
	 * "source" : "source"   自动回复规则来源（值为机器人id）
	 * "ruleUid" : "uuid"  规则id
	 */
	public int userId;

	public String channelUid;

	public String messageUid;

	public String message;

	public String source;

	public String ruleUid;
}
