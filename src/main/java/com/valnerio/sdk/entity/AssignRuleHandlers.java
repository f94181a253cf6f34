package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 分配规则处理人。
 */
public class AssignRuleHandlers implements Serializable {
}
