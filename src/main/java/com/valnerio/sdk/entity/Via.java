/*
 * Describes where a chat or ticket came from: channel code, channel name, channel uid and source.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 来源。
 *
 */
public class Via implements Serializable {

	private static final long serialVersionUID = 28113537231679721L;

	/**
	 * Id。
	 */
	public Integer id;

	/**
	 * 渠道码。
	 */
	public String channel;

	/**
	 * 渠道名称。
	 */
	public String channelName;

	/**
	 * 来源。
	 */
	public String source;

	/**
	 * 渠道Id。
	 */
	public String channelUid;

	/**
	 * Copies the channel uid and name from sdkConfig.channel and sets source to "App SDK". The id
	 * and channel fields stay null. A null sdkConfig or channel throws NullPointerException.
	 */
	public Via(ChannelResult sdkConfig) {
		this.channelUid = sdkConfig.channel.uid;
		this.channelName = sdkConfig.channel.name;
		this.source = "App SDK";
	}

	public Via() {
	}

}
