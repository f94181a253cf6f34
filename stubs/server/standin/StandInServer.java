// Stand-in for the SDK's cloud server: starts it on loopback (in tests, or by itself via main).
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockWebServer;

/**
 * A small working replacement for the SDK's cloud server, on MockWebServer at 127.0.0.1, with a
 * fresh in-memory state seeded from /standin/tenant.json on the class path.
 * <p>
 * To add routes: write a {@code XxxRoutes.register(Router, TenantState)} (see CoreRoutes) and call it
 * in {@link #routes}; keep new data in TenantState.
 */
public final class StandInServer {
    /** MockWebServer logs every request at INFO; kept here so the level setting stays in force. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final TenantState state = TenantState.load("/standin/tenant.json");
    private final PushServer push;

    private StandInServer(int port, int pushPort) throws IOException {
        MOCK_LOG.setLevel(Level.WARNING);
        push = new PushServer(state, pushPort);
        server.setDispatcher(routes(new Router(state), state, push));
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    /** The route table: one register call per area. */
    private static Router routes(Router r, TenantState s, PushServer push) {
        CoreRoutes.register(r, s);
        TicketRoutes.register(r, s);
        TicketUserRoutes.register(r, s, push); // with the agent's ticket routes and the upload routes
        ArticleRoutes.register(r, s);
        ChatRoutes.register(r, s);
        AgentRoutes.register(r, s, push);
        return r;
    }

    /** Starts a server on a free loopback port. */
    public static StandInServer start() {
        return start(0, 0);
    }

    private static StandInServer start(int port, int pushPort) {
        try {
            return new StandInServer(port, pushPort);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start the stand-in server", e);
        }
    }

    /** E.g. "http://127.0.0.1:41234" (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Where the upload library sends files (host:port, no scheme): this server's own port. */
    public String uploadHost() {
        return "127.0.0.1:" + server.getPort();
    }

    /** The push endpoint, e.g. "ws://127.0.0.1:41235/cometd". */
    public String pushUrl() {
        return push.url();
    }

    public void shutdown() {
        try {
            push.shutdown();
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot stop the stand-in server", e);
        }
    }

    /** The live state, for later package code (e.g. an agent side). */
    TenantState state() {
        return state;
    }

    /**
     * Runs the server by itself on args[0] (default 8089) with the push endpoint on args[1]
     * (default 8090), prints both URLs and blocks.
     */
    public static void main(String[] args) throws InterruptedException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        System.out.println(server.url());
        System.out.println(server.pushUrl());
        new CountDownLatch(1).await();
    }
}
