package com.valnerio.sdk.entity;

/**
 * 分页。
 */
public class Page {

    /**
     * 页码。
     */
    public int page;

    /**
     * 每页数量。
     */
    public int pageSize;

    /**
     * 排序, e.g. "id DESC"; null when unsorted.
     */
    public String order;

    public Page(int page, int pageSize) {
        this.page = page;
        this.pageSize = pageSize;
    }

    public Page(int page, int pageSize, String order) {
        this.page = page;
        this.pageSize = pageSize;
        this.order = order;
    }
}
