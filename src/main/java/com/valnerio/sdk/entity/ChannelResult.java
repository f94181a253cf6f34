package com.valnerio.sdk.entity;

/**
 * SDK 渠道配置。
 */
public class ChannelResult {

    /**
     * 渠道。
     */
    public Channel channel;

    /**
     * 渠道配置。
     */
    public Config config;

    /**
     * Returns null when no channel is set.
     */
    public String getChannelUid() {
        return channel != null ? channel.uid : null;
    }

    /**
     * 渠道信息。
     */
    public static class Channel {

        /**
         * 渠道Id。
         */
        public String uid;

        /**
         * 渠道名称。
         */
        public String name;
    }

    /**
     * 渠道配置信息。
     */
    public static class Config {

        /**
         * 工单表单Id。
         */
        public String ticketFormUid;
    }
}
