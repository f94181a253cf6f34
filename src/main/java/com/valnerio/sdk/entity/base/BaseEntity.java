package com.valnerio.sdk.entity.base;

import java.io.Serializable;

/**
 * 实体基类。
 */
public class BaseEntity implements Serializable {
}
