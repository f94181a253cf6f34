// Stand-in for the SDK's cloud server: the agent side, control routes through which a test or a person acts as a service agent.
package standin;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Control routes under /standin/agent/; they need no token (the agent is not an SDK user). */
final class AgentRoutes {
    private AgentRoutes() {
    }

    static void register(Router r, TenantState s, PushServer push) {
        // {userId, chatId?, content}: an agent's text in one of the user's chats (a new chat when
        // chatId is left out). Stored in the chat's log, sent on the chat's channel as a
        // webchat_message and noticed on the provider channel as chat_new_notice.
        r.open("POST", "/standin/agent/chat_message", c -> {
            TenantState.User user = s.users.get(c.integer("userId"));
            if (user == null) {
                throw ApiError.notFound("no user " + c.str("userId"));
            }
            TenantState.Chat chat = s.chat(user, c.integer("chatId"));
            JsonObject row = s.addLog(chat, "text", c.need("content"), agent(s));

            Map<String, Object> message = new LinkedHashMap<>();
            message.put("type", "webchat_message");
            message.put("chatId", chat.id);
            message.put("log", row);
            int delivered = push.publish(push.providerChannel() + "/chat/" + chat.id, message);

            Map<String, Object> notice = new LinkedHashMap<>();
            notice.put("type", "chat_new_notice");
            notice.put("chatId", chat.id);
            notice.put("user", user);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("chatId", chat.id);
            result.put("logId", row.get("id"));
            result.put("delivered", delivered);
            result.put("noticed", push.publish(push.providerChannel(), notice));
            return result;
        });
    }

    /** The agent who speaks through these routes (seed "agent"). */
    private static JsonObject agent(TenantState s) {
        return s.seed.getAsJsonObject("agent");
    }
}
