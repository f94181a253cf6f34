package com.valnerio.sdk.widget.autobahn;

import android.os.Handler;
import android.os.Looper;

import com.valnerio.sdk.entity.NameValue;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * WebSocket on top of OkHttp. Events are posted to the main looper in the order they arrive.
 * A link that ends without disconnect() is reported as onClose(7, reason) and reopened after
 * the reconnect interval, until disconnect() is called.
 */
public class WebSocketConnection implements WebSocket {
    public static final int CLOSE_RECONNECT = 7;     // link lost, reconnect scheduled
    private static final int CLOSE_NORMAL = 1000;     // disconnect() was called
    private static final int CLOSE_ABNORMAL = 1006;   // connect failed or link lost, no reconnect
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OkHttpClient client;

    // Saved by connect() for reconnects.
    private Request request;
    private WebSocketConnectionHandler handler;
    private WebSocketOptions options;

    // The OkHttp socket being opened or open; null when idle or waiting to reconnect.
    private okhttp3.WebSocket socket;
    private boolean open;
    private boolean reconnectPending;
    // Raised by connect() and disconnect(); posted events of an older value are dropped.
    private int epoch;

    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (WebSocketConnection.this) {
                if (!reconnectPending || socket != null) {
                    return;
                }
                reconnectPending = false;
                socket = client.newWebSocket(request, new Listener());
            }
        }
    };

    public WebSocketConnection() {
    }

    @Override
    public synchronized void connect(String wsUri, WebSocketConnectionHandler h, WebSocketOptions o,
                                     List<NameValue> headers) throws WebSocketException {
        if (socket != null) {
            throw new WebSocketException(open ? "already connected" : "already connecting");
        }
        if (h == null) {
            throw new WebSocketException("no handler");
        }
        if (o == null) {
            o = new WebSocketOptions();
        }
        Request.Builder builder = new Request.Builder();
        try {
            // OkHttp maps ws:// and wss:// to http:// and https://.
            builder.url(wsUri);
            if (headers != null) {
                for (NameValue header : headers) {
                    // A header without a value is left out.
                    if (header != null && header.name != null && header.value != null) {
                        builder.header(header.name, header.value);
                    }
                }
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            throw new WebSocketException("invalid request for " + wsUri + ": " + e.getMessage(), e);
        }

        request = builder.build();
        handler = h;
        options = o;
        reconnectPending = false;
        mainHandler.removeCallbacks(reconnectRunnable);
        epoch++;

        long connectTimeout = Math.max(0, o.getSocketConnectTimeout());
        long readTimeout = Math.max(0, o.getSocketReceiveTimeout());
        if (client == null || client.connectTimeoutMillis() != connectTimeout
                || client.readTimeoutMillis() != readTimeout) {
            // OkHttp uses the read timeout only until the upgrade; frames are awaited without one.
            OkHttpClient.Builder clientBuilder = client == null ? new OkHttpClient.Builder() : client.newBuilder();
            client = clientBuilder
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .build();
        }
        socket = client.newWebSocket(request, new Listener());
    }

    @Override
    public void disconnect() {
        okhttp3.WebSocket closing;
        boolean wasOpen;
        final WebSocketConnectionHandler h;
        synchronized (this) {
            reconnectPending = false;
            mainHandler.removeCallbacks(reconnectRunnable);
            closing = socket;
            wasOpen = open;
            h = handler;
            socket = null;
            open = false;
            epoch++;
        }
        if (closing == null) {
            return;
        }
        if (wasOpen) {
            closing.close(CLOSE_NORMAL, null);
        } else {
            closing.cancel();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                h.onClose(CLOSE_NORMAL, "disconnect");
            }
        });
    }

    @Override
    public synchronized boolean isConnected() {
        return open;
    }

    @Override
    public void sendTextMessage(String payload) {
        okhttp3.WebSocket target;
        synchronized (this) {
            target = open ? socket : null;
        }
        if (target != null && payload != null) {
            target.send(payload);
        }
    }

    /**
     * Posts an event of the current socket; it is dropped if connect() or disconnect() runs
     * before it is delivered.
     */
    private void post(final int postedEpoch, final Runnable event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (WebSocketConnection.this) {
                    if (postedEpoch != epoch) {
                        return;
                    }
                }
                event.run();
            }
        });
    }

    /**
     * Ends the link of ws when it is still the current socket, reports onClose and schedules
     * a reconnect when the options ask for one.
     */
    private void lost(okhttp3.WebSocket ws, int code, final String reason) {
        final WebSocketConnectionHandler h;
        final int reportedCode;
        synchronized (this) {
            if (ws != socket) {
                return;
            }
            socket = null;
            open = false;
            h = handler;
            int interval = options.getReconnectInterval();
            if (interval > 0) {
                reportedCode = CLOSE_RECONNECT;
                reconnectPending = true;
            } else {
                reportedCode = code;
            }
            // Queued before the reconnect, so onClose is delivered first.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    h.onClose(reportedCode, reason);
                }
            });
            if (interval > 0) {
                mainHandler.postDelayed(reconnectRunnable, interval);
            }
        }
    }

    private class Listener extends WebSocketListener {

        @Override
        public void onOpen(okhttp3.WebSocket ws, Response response) {
            final WebSocketConnectionHandler h;
            int eventEpoch;
            synchronized (WebSocketConnection.this) {
                if (ws != socket) {
                    return;
                }
                open = true;
                h = handler;
                eventEpoch = epoch;
            }
            post(eventEpoch, new Runnable() {
                @Override
                public void run() {
                    h.onOpen();
                }
            });
        }

        @Override
        public void onMessage(okhttp3.WebSocket ws, final String text) {
            final WebSocketConnectionHandler h;
            final boolean raw;
            int eventEpoch;
            synchronized (WebSocketConnection.this) {
                if (ws != socket) {
                    return;
                }
                h = handler;
                raw = options.getReceiveTextMessagesRaw();
                eventEpoch = epoch;
            }
            post(eventEpoch, new Runnable() {
                @Override
                public void run() {
                    if (raw) {
                        h.onRawTextMessage(text.getBytes(UTF_8));
                    } else {
                        h.onTextMessage(text);
                    }
                }
            });
        }

        @Override
        public void onMessage(okhttp3.WebSocket ws, ByteString bytes) {
            final WebSocketConnectionHandler h;
            final byte[] payload = bytes.toByteArray();
            int eventEpoch;
            synchronized (WebSocketConnection.this) {
                if (ws != socket) {
                    return;
                }
                h = handler;
                eventEpoch = epoch;
            }
            post(eventEpoch, new Runnable() {
                @Override
                public void run() {
                    h.onBinaryMessage(payload);
                }
            });
        }

        @Override
        public void onClosing(okhttp3.WebSocket ws, int code, String reason) {
            // Answer the server's close frame. The server's code may not be valid to send back
            // (1005 means it sent none), so 1000 is used.
            ws.close(CLOSE_NORMAL, null);
            lost(ws, code, reason);
        }

        @Override
        public void onClosed(okhttp3.WebSocket ws, int code, String reason) {
            lost(ws, code, reason);
        }

        @Override
        public void onFailure(okhttp3.WebSocket ws, Throwable t, Response response) {
            lost(ws, CLOSE_ABNORMAL, String.valueOf(t));
        }
    }
}
