package com.valnerio.sdk.widget.autobahn;

import com.valnerio.sdk.entity.NameValue;

import java.util.List;

/**
 * WebSocket client used by WebSocketService. All handler callbacks arrive on the main looper.
 */
public interface WebSocket {

    /**
     * Opens a connection to wsUri (ws:// or wss://), sending headers on the upgrade request.
     * Fails when the URI is invalid or a connection is already open or being opened.
     */
    void connect(String wsUri, WebSocketConnectionHandler handler, WebSocketOptions options,
                 List<NameValue> headers) throws WebSocketException;

    /**
     * Closes the connection and stops any automatic reconnect.
     */
    void disconnect();

    /**
     * @return true only while the connection is open
     */
    boolean isConnected();

    /**
     * Sends a text frame. Dropped when the connection is not open.
     */
    void sendTextMessage(String payload);
}
