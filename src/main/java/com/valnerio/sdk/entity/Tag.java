/*
 * A named tag with a creation time. It builds on BaseEntity.
 */
package com.valnerio.sdk.entity;

import com.valnerio.sdk.entity.base.BaseEntity;

/**
 * 标签。
 *
 */
public class Tag extends BaseEntity {

	/**
	 * Fixed serialVersionUID for serialized tags.
	 */
	private static final long serialVersionUID = 4531982110339830254L;

	/**
	 * 名称。
	 */
	public String name;


	/**
	 * 创建时间
	 */
	public String createdAt;

}
