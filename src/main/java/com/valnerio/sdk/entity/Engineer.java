package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 客服。
 */
public class Engineer implements Serializable {

	/**
	 * 客服用户。
	 */
	public User user;

	/**
	 * Returns null when no user is set.
	 */
	public Integer getUserId() {
		return user != null ? user.id : null;
	}

	/**
	 * Returns null when no user is set.
	 */
	public String getUserName() {
		return user != null ? user.name : null;
	}
}
