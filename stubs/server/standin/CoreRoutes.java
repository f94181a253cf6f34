// Stand-in for the SDK's cloud server: channel config, form, login, user, provider and push-session routes.
package standin;

import com.google.gson.JsonObject;

import java.util.Collections;

/** Routes behind the SDK's ConfigHttp and UserHttp. */
final class CoreRoutes {
    private CoreRoutes() {
    }

    static void register(Router r, TenantState s) {
        // Channel config by app key + secret (before login; "appSectet" is the SDK's spelling).
        r.open("POST", "/api2/OpenChannelApi.getChannelSdkByAppKeyAndSectet", c -> {
            s.checkApp(c.str("appKey"), c.str("appSectet"));
            JsonObject result = new JsonObject();
            result.add("channel", s.channel);
            result.add("config", s.channelConfig);
            return result;
        });

        // The ticket form named by the channel config (before login).
        r.open("POST", "/api2/OpenFormApi.getFormByUid", c -> s.form(c.need("uid")));

        // Login step 1: ?user_email= | user_phone= | user_external_id= plus {app_id, app_secret}.
        r.open("POST", "/api/v1/request_code.json", c -> {
            s.checkApp(c.str("app_id"), c.str("app_secret"));
            for (TenantState.AccountKind kind : TenantState.AccountKind.values()) {
                String account = c.query(kind.param);
                if (account != null) {
                    return Collections.singletonMap("code", s.issueCode(s.login(kind, account)));
                }
            }
            throw ApiError.business("no account given (user_email, user_phone or user_external_id)");
        });

        // Login step 2: one-time code + secret → a fresh token for that user.
        r.open("POST", "/api/v1/token", c -> {
            s.checkSecret(c.str("app_secret"));
            return Collections.singletonMap("token", s.issueToken(s.redeemCode(c.str("code"))));
        });

        r.user("GET", "/api/v1/provider.json", c -> s.provider);
        r.user("POST", "/api2/OpenHelpCenterApi.getCurrentUserInfo", c -> c.user);
        r.user("GET", "/api/v1/provider/oem_config", c -> s.oemConfig);
        r.user("GET", "/api/v1/qiniu_token.json",
                c -> Collections.singletonMap("qiniu_token", s.issueUploadToken(c.user)));

        // The push session (cometd client id) the SDK binds to its user, and its removal.
        r.user("POST", "/api/v1/long_connections.json", c -> {
            String sessionId = c.need("sessionId");
            s.longConnections.put(sessionId, new TenantState.LongConnection(
                    c.str("channel"), sessionId, c.str("userId"), c.user.id));
            return null;
        });
        r.user("POST", "/api/v1/long_connections/delete", c -> {
            s.longConnections.remove(c.need("sessionId"));
            return null;
        });
    }
}
