package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 抄送人。
 */
public class CopyTo implements Serializable {
}
