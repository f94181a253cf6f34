/*
 * Serializable record of one file attachment: its type, URL, size, dimensions and name, plus an
 * optional local path.
 */
package com.valnerio.sdk.entity;

import java.io.Serializable;

/**
 * 附件。
 */
public class Attachment implements Serializable {

    private static final long serialVersionUID = 3262743027878883039L;

    public Integer id;
    /**
     * Defaults to an empty string rather than null, so a newly built instance has a non-null
     * contentType.
     */
    public String contentType = "";
    public String contentUrl;
    public Long size;
    public Integer width;
    public Integer height;
    public String fileName;
    /**
     * Transient, so Java serialization drops it. A deserialized copy has localUrl null even if it
     * was set before.
     */
    public transient String localUrl;
}
