package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 服务台。
 */
public class ServiceDesk implements Serializable {

	/**
	 * 名称。
	 */
	public String name;
}
