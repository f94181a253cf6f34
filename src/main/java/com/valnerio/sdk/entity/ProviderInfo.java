package com.valnerio.sdk.entity;

/**
 * 服务商信息。
 */
public class ProviderInfo {

    /**
     * Id。
     */
    public Integer id;

    /**
     * 二级域名。
     */
    public String subDomain;

    /**
     * 独立域名。
     */
    public String aloneDomain;

    /**
     * Returns "" rather than "null" when id is unset.
     */
    public String getIdString() {
        return id != null ? String.valueOf(id) : "";
    }
}
