// Stand-in for the SDK's cloud server: the push endpoint, cometd-style messages over a WebSocket.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Answers handshake, subscribe and unsubscribe; holds /meta/connect (long-poll style: the SDK
 * answers every message with a connect, so an immediate reply would loop); delivers data
 * messages to the sockets subscribed to a channel of this provider.
 */
final class PushServer extends WebSocketListener {
    private final MockWebServer server = new MockWebServer();
    private final TenantState state;
    private final AtomicInteger nextClient = new AtomicInteger(1);
    /** clientId → socket, and clientId → subscribed channels. */
    private final Map<String, WebSocket> clients = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();

    PushServer(TenantState state, int port) throws IOException {
        this.state = state;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "/cometd".equals(request.getPath())
                        ? new MockResponse().withWebSocketUpgrade(PushServer.this)
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    String url() {
        return "ws://127.0.0.1:" + server.getPort() + "/cometd";
    }

    void shutdown() throws IOException {
        for (WebSocket socket : clients.values()) {
            socket.close(1001, "server going away");
        }
        server.shutdown();
    }

    /** Sends [{channel, data}] to every client subscribed to the channel; returns how many. */
    int publish(String channel, Object data) {
        JsonObject message = new JsonObject();
        message.addProperty("channel", channel);
        message.add("data", Json.OUT.toJsonTree(data));
        JsonArray frame = new JsonArray();
        frame.add(message);
        int sent = 0;
        for (Map.Entry<String, Set<String>> client : subscriptions.entrySet()) {
            WebSocket socket = clients.get(client.getKey());
            if (socket != null && client.getValue().contains(channel) && socket.send(frame.toString())) {
                sent++;
            }
        }
        return sent;
    }

    /** The channel on which the provider's notices travel, e.g. "/provider/3001". */
    String providerChannel() {
        return "/provider/" + state.provider.get("id").getAsString();
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        JsonElement parsed = new JsonParser().parse(text);
        for (JsonElement element : parsed.isJsonArray() ? parsed.getAsJsonArray() : single(parsed)) {
            JsonObject message = element.getAsJsonObject();
            String channel = message.has("channel") ? message.get("channel").getAsString() : "";
            String clientId = message.has("clientId") ? message.get("clientId").getAsString() : null;
            switch (channel) {
                case "/meta/handshake":
                    handshake(socket, message);
                    break;
                case "/meta/subscribe":
                case "/meta/unsubscribe":
                    subscription(socket, channel, clientId, message);
                    break;
                // /meta/connect and /meta/disconnect both fall here and get no reply, and the
                // client stays registered until its socket closes. A Bayeux server answers connect
                // once its timeout runs out, and answers disconnect and drops the client.
                default:
                    // "/meta/connect" is held: it is never answered while the link is fine.
                    break;
            }
        }
    }

    private void handshake(WebSocket socket, JsonObject message) {
        JsonObject user = message.has("user") ? message.getAsJsonObject("user") : new JsonObject();
        boolean known;
        synchronized (state) {
            known = user.has("id") && state.users.containsKey(user.get("id").getAsInt())
                    && user.has("providerId") && user.get("providerId").equals(state.provider.get("id"));
        }
        // The reply carries only channel, successful and, when the user is known, clientId. A
        // Bayeux handshake response also carries version and supportedConnectionTypes, and an
        // error when it fails.
        JsonObject reply = reply("/meta/handshake", known);
        if (known) {
            String clientId = "client-" + nextClient.getAndIncrement();
            clients.put(clientId, socket);
            subscriptions.put(clientId, new CopyOnWriteArraySet<String>());
            reply.addProperty("clientId", clientId);
        }
        send(socket, reply);
    }

    private void subscription(WebSocket socket, String channel, String clientId, JsonObject message) {
        String subscription = message.has("subscription") ? message.get("subscription").getAsString() : "";
        Set<String> channels = clientId == null ? null : subscriptions.get(clientId);
        boolean ok = channels != null && (subscription.equals(providerChannel())
                || subscription.startsWith(providerChannel() + "/"));
        if (ok && channel.equals("/meta/subscribe")) {
            channels.add(subscription);
        } else if (ok) {
            ok = channels.remove(subscription);
        }
        JsonObject reply = reply(channel, ok);
        reply.addProperty("clientId", clientId);
        reply.addProperty("subscription", subscription);
        send(socket, reply);
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        socket.close(1000, null);
        forget(socket);
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        forget(socket);
    }

    private void forget(WebSocket socket) {
        for (Map.Entry<String, WebSocket> client : clients.entrySet()) {
            if (client.getValue() == socket) {
                clients.remove(client.getKey());
                subscriptions.remove(client.getKey());
            }
        }
    }

    private static JsonObject reply(String channel, boolean successful) {
        JsonObject reply = new JsonObject();
        reply.addProperty("channel", channel);
        reply.addProperty("successful", successful);
        return reply;
    }

    private static void send(WebSocket socket, JsonObject message) {
        JsonArray frame = new JsonArray();
        frame.add(message);
        socket.send(frame.toString());
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }
}
