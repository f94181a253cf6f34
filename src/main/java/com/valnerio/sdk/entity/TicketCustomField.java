package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 工单自定义字段。
 */
public class TicketCustomField implements Serializable {
}
