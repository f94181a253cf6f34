package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 分配条件。
 */
public class AssignCondition implements Serializable {
}
