package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 渠道会话服务目录。
 */
public class WebchatServiceCatalogs implements Serializable {
}
