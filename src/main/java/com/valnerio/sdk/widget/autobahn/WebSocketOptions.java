package com.valnerio.sdk.widget.autobahn;

/**
 * Connection settings. Times are in milliseconds. Only the timeouts, the reconnect interval and
 * receiveTextMessagesRaw change behaviour; the transport always masks client frames and decodes
 * text as UTF-8, and the other values are only stored.
 */
public class WebSocketOptions {
    private int maxFramePayloadSize = 64 * 1024;
    private int maxMessagePayloadSize = 64 * 1024;
    private boolean receiveTextMessagesRaw = false;
    private boolean tcpNoDelay = true;
    private int socketReceiveTimeout = 10000;
    private int socketConnectTimeout = 10000;
    private boolean validateIncomingUtf8 = true;
    private boolean maskClientFrames = true;
    // 0 means no automatic reconnect.
    private int reconnectInterval = 0;

    public WebSocketOptions() {
    }

    public void setMaxFramePayloadSize(int size) {
        maxFramePayloadSize = size;
    }

    public void setMaxMessagePayloadSize(int size) {
        maxMessagePayloadSize = size;
    }

    public void setReceiveTextMessagesRaw(boolean enabled) {
        receiveTextMessagesRaw = enabled;
    }

    public boolean getReceiveTextMessagesRaw() {
        return receiveTextMessagesRaw;
    }

    public void setTcpNoDelay(boolean enabled) {
        tcpNoDelay = enabled;
    }

    /**
     * Read timeout while opening the connection. An open connection waits for frames without a
     * timeout.
     */
    public void setSocketReceiveTimeout(int timeoutMs) {
        socketReceiveTimeout = timeoutMs;
    }

    public int getSocketReceiveTimeout() {
        return socketReceiveTimeout;
    }

    public void setSocketConnectTimeout(int timeoutMs) {
        socketConnectTimeout = timeoutMs;
    }

    public int getSocketConnectTimeout() {
        return socketConnectTimeout;
    }

    public void setValidateIncomingUtf8(boolean enabled) {
        validateIncomingUtf8 = enabled;
    }

    public void setMaskClientFrames(boolean enabled) {
        maskClientFrames = enabled;
    }

    /**
     * Delay before reconnecting after a lost link; 0 turns automatic reconnect off.
     */
    public void setReconnectInterval(int intervalMs) {
        reconnectInterval = intervalMs;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }
}
