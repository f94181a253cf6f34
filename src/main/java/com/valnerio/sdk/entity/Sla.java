package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 服务协议。
 */
public class Sla implements Serializable {
}
