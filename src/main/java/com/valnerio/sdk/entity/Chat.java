/*
 * Serializable record of one chat session. It links the visitor user, the engineer, the service
 * desk, the catalog entry, the ticket and the tags, alongside status, client details and
 * timestamps kept as strings. Its two getters read the engineer, not the user.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 聊天。
 *
 */
public class Chat implements Serializable {

	private static final long serialVersionUID = -6400099629238140036L;
	
	/**
	 * Id。
	 */
	public Integer id;

	/**
	 * 状态。
	 */
	public String status;

	/**
	 * ip。
	 */
	public String ip;
	
	/**
	 * 本地ip。
	 */
	public String fromIp;
	
	/**
	 * 访问地址。
	 */
	public String location;

	/**
	 * 客服转交了。
	 */
	public boolean iquit;

	/**
	 * Request mode and previous time are kept as plain strings with no format applied here.
	 */
	public String requestMode;

	/**
	 * 当前时间
	 */
	public String nowTime;

	public String preTime;



	/**
	 * 客户端类型
	 */
	public String clientType;
	
	/**
	 * 浏览器信息
	 */
	public String browser;
	
	/**
	 * 系统版本
	 */
	public String os;

	/**
	 * 结束时间。
	 */
	public String closedAt;
	
	/**
	 * 响应时间。
	 */
	public String responseAt;
	
	/**
	 * 其他。
	 */
	public String cancelAt;
	

	/**
	 * 自动关闭。
	 */
	public boolean autoClose;
	
	
	/**
	 * 方式。
	 */
	public Via via;
	
	/**
	 * 用户。
	 */
	public User user;

	/**
	 * 客服。
	 */
	public Engineer engineer;
	
	/**
	 * 服务台。
	 */
	public ServiceDesk serviceDesk;
	
	/**
	 * 服务目录。
	 */
	public ServiceCatalog serviceCatalog;
	
	/**
	 * 工单。
	 */
	public Ticket ticket;
	
	/**
	 * 标签。
	 */
	public List<Tag> tags;
	

	/**
	 * 创建时间。
	 */
	public String createdAt;


	public boolean deleted;
	
	/**
	 * 首条消息。
	 */
	public String firstMessage;
	
	/**
	 * The default is set to false explicitly, which matches Java's default for boolean fields.
	 */
	public boolean reply=false;
	
	public String myRoleName;
	
	/**
	 * Returns the engineer's user id, or null when no engineer is set. It never reads the user
	 * field.
	 */
	public Integer getUserId() {
		return engineer != null ? engineer.getUserId() : null;
	}

	/**
	 * Returns an empty string when no engineer is set. getUserId returns null in that case, so
	 * callers face two different empty forms.
	 */
	public String getUserName() {
		return engineer != null ? engineer.getUserName() : "";
	}
}
