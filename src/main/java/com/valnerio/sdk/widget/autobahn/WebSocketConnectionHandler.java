package com.valnerio.sdk.widget.autobahn;

/**
 * Receives connection events. Every method runs on the main looper; override what is needed.
 */
public class WebSocketConnectionHandler {

    public void onOpen() {
    }

    /**
     * Code 7: the link was lost and a reconnect is scheduled. 1000: disconnect() was called.
     * 1006: the connect failed or the link was lost, no reconnect. Other codes come from the
     * server's close frame when no reconnect is scheduled.
     */
    public void onClose(int code, String reason) {
    }

    /**
     * Text frame, when WebSocketOptions.receiveTextMessagesRaw is false.
     */
    public void onTextMessage(String payload) {
    }

    /**
     * Text frame as UTF-8 bytes, when WebSocketOptions.receiveTextMessagesRaw is true.
     */
    public void onRawTextMessage(byte[] payload) {
    }

    public void onBinaryMessage(byte[] payload) {
    }
}
