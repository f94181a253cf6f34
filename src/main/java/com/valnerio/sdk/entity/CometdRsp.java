/*
 * Connection details for a push session: client id, connection type, channels, and a nested
 * UserBean that identifies the connecting user and provider.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 连接信息。
 */
public class CometdRsp implements Serializable {

	/**
	 * 客户端编号。
	 */
	public String clientId;

	/**
	 * 消息类型。
	 */
	public String connectionType = "websocket";

	/**
	 * 推送通道。
	 */
	public String channel;

	/**
	 * 订阅通道。
	 */
	public String subscription;

	/**
	 * 连接用户。
	 */
	public UserBean user;

	/**
	 * 连接用户类。
	 */
	public static class UserBean {
		/**
		 * 连接设备号。
		 */
		public String platform;

		/**
		 * 客服（用户）。
		 */
		public int id;

		/**
		 * 租户Id。
		 */
		public int providerId;

		/**
		 * Takes the user id and provider id, and always sets platform to the fixed value
		 * "android_sdk".
		 */
		public UserBean(int id, int providerId) {
			this.id = id;
			this.providerId = providerId;
			this.platform = "android_sdk";
		}
	}
}
