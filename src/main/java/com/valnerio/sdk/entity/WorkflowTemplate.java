package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 工作流。
 */
public class WorkflowTemplate implements Serializable {
}
