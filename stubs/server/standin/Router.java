// Stand-in for the SDK's cloud server: the route table and the response envelope.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Maps method + path to a handler and wraps every answer in the envelope the SDK parses:
 * success {"status":"0","result":…} (no result for writes), failure
 * {"status":"1","error":code,"error_description":text}, both with HTTP 200. An unknown path is
 * HTTP 404 and a known path with another method HTTP 405, each with an error envelope.
 * <p>
 * Paths may hold variables in braces, e.g. "/api/v1/articles/{articleId}.json". Handlers run one at
 * a time (under the state's lock), so they can read and change the state freely.
 */
final class Router extends Dispatcher {

    /** Returns the payload ("result"), null for a write, or a ready MockResponse (raw bytes, uploads). */
    interface Handler {
        Object handle(Call call) throws ApiError;
    }

    private static final class Route {
        final String method;
        final String path;
        final Pattern pattern;
        final List<String> vars = new ArrayList<>();
        final boolean needsUser;
        final Handler handler;

        Route(String method, String path, boolean needsUser, Handler handler) {
            this.method = method;
            this.path = path;
            this.needsUser = needsUser;
            this.handler = handler;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+?)");
                vars.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(path.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final TenantState state;

    Router(TenantState state) {
        this.state = state;
    }

    /** A route open to anyone (used before login). */
    Router open(String method, String path, Handler handler) {
        return add(method, path, false, handler);
    }

    /** A route that needs a valid {@code _token}; the handler finds its user in {@code call.user}. */
    Router user(String method, String path, Handler handler) {
        return add(method, path, true, handler);
    }

    private Router add(String method, String path, boolean needsUser, Handler handler) {
        for (Route r : routes) {
            if (r.method.equals(method) && r.path.equals(path)) {
                throw new IllegalStateException("route added twice: " + method + " " + path);
            }
        }
        routes.add(new Route(method, path, needsUser, handler));
        return this;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // The decoded path, so path variables arrive decoded too.
        String path = "/" + String.join("/", request.getRequestUrl().pathSegments());
        Route found = null;
        Map<String, String> vars = null;
        boolean pathKnown = false;
        for (Route r : routes) {
            Matcher m = r.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathKnown = true;
            if (r.method.equals(request.getMethod())) {
                found = r;
                vars = new LinkedHashMap<>();
                for (int i = 0; i < r.vars.size(); i++) {
                    vars.put(r.vars.get(i), m.group(i + 1));
                }
                break;
            }
        }
        try {
            if (found == null) {
                throw pathKnown
                        ? new ApiError(405, "method_not_allowed", request.getMethod() + " is not served on " + path)
                        : new ApiError(404, "not_found", "no route for " + request.getMethod() + " " + path);
            }
            Call call = new Call(request, vars);
            synchronized (state) {
                if (found.needsUser) {
                    call.user = state.userForToken(call.query("_token"));
                }
                return success(found.handler.handle(call));
            }
        } catch (ApiError e) {
            return failure(e.httpStatus, e.code, e.getMessage());
        } catch (RuntimeException e) {
            return failure(500, "server_error", String.valueOf(e));
        }
    }

    private static MockResponse success(Object result) {
        if (result instanceof MockResponse) {
            return (MockResponse) result;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", "0");
        if (result != null) {
            envelope.add("result", Json.OUT.toJsonTree(result));
        }
        return json(200, envelope);
    }

    private static MockResponse failure(int httpStatus, String code, String description) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", "1");
        envelope.addProperty("error", code);
        envelope.addProperty("error_description", description);
        return json(httpStatus, envelope);
    }

    private static MockResponse json(int httpStatus, JsonObject envelope) {
        return new MockResponse().setResponseCode(httpStatus)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(Json.OUT.toJson(envelope));
    }
}
