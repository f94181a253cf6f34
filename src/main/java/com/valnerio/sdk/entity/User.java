package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 用户。
 */
public class User implements Serializable {

	/**
	 * Id。
	 */
	public Integer id;

	/**
	 * 名称。
	 */
	public String name;

	/**
	 * 昵称。
	 */
	public String nickname;

	/**
	 * 联系邮箱。
	 */
	public String contactEmail;

	/**
	 * 联系手机。
	 */
	public String contactMobilePhone;

	/**
	 * 头像。
	 */
	public Attachment photo;

	public Integer getId() {
		return id;
	}

	/**
	 * Returns "" rather than "null" when id is unset.
	 */
	public String getIdString() {
		return id != null ? String.valueOf(id) : "";
	}

	/**
	 * Returns "" when there is no photo or its contentUrl is unset.
	 */
	public String getPhotoUrl() {
		return photo != null && photo.contentUrl != null ? photo.contentUrl : "";
	}
}
