/*
 * Wraps a list of service catalogs in the serviceCatalogs field.
 */
package com.valnerio.sdk.entity;

import java.util.List;

/**
 * 服务目录列表。
 */
public class ServiceCatalogResult {

    public List<ServiceCatalog> serviceCatalogs;
}
