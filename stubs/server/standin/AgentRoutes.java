// Stand-in for the SDK's cloud server: the agent side, control routes through which a test or a person acts as a service agent.
package standin;

import com.google.gson.JsonObject;

import standin.TenantState.Chat;
import standin.TenantState.Ticket;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Control routes under /standin/agent/; they need no token (the agent is not an SDK user). Agents are
 * the seed's "agents" (the first one when a route names none). Every row a route stores goes out on
 * the chat's channel as a webchat_message {type, chatId, log}; close, transfer and to-ticket then
 * send their own push. Answers: {chatId, status, logId, delivered (sockets that got the row),
 * pushed (sockets that got the route's own push, when it has one)}.
 */
final class AgentRoutes {
    private AgentRoutes() {
    }

    static void register(Router r, TenantState s, PushServer push) {
        // {userId, chatId?, content}: an agent's text in one of the user's live chats (without
        // chatId a new chat, served by that agent from the start). Stored in the chat's log, sent
        // on the chat's channel as a webchat_message and noticed on the provider channel as chat_new_notice.
        r.open("POST", "/standin/agent/chat_message", c -> {
            TenantState.User user = s.users.get(c.integer("userId"));
            if (user == null) {
                throw ApiError.notFound("no user " + c.str("userId"));
            }
            Chat chat = s.chat(user, c.integer("chatId"));
            if (c.integer("chatId") == null) {
                serve(chat, s.agent(null));
            }
            if (!chat.live()) {
                throw ApiError.business("chat " + chat.id + " is " + chat.status);
            }
            JsonObject row = s.addLog(chat, "text", c.need("content"), speaker(s, chat));

            Map<String, Object> notice = new LinkedHashMap<>();
            notice.put("type", "chat_new_notice");
            notice.put("chatId", chat.id);
            notice.put("user", user);
            Map<String, Object> result = answer(push, chat, row, null);
            result.put("noticed", push.publish(push.providerChannel(), notice));
            return result;
        });

        // {chatId, agentId?}: an agent takes a waiting chat (status open, "accept_chat" row) or joins a served one ("join_chat" row).
        r.open("POST", "/standin/agent/chat_accept", c -> {
            Chat chat = chat(s, c);
            JsonObject agent = s.agent(c.integer("agentId"));
            String operate;
            if (chat.status.equals("new")) {
                serve(chat, agent);
                operate = "accept_chat";
            } else if (chat.status.equals("open") && !same(agent, agentOf(chat))) {
                operate = "join_chat";
            } else {
                throw ApiError.business("chat " + chat.id + " is " + chat.status
                        + (chat.status.equals("open") ? " and served by agent " + id(agent) : ""));
            }
            return answer(push, chat, s.addOperation(chat, operate, null, agent), null);
        });

        // {chatId, closeAction?, reason?}: an agent ends a live chat (status closed, "close_chat" row, close_chat push).
        r.open("POST", "/standin/agent/chat_close", c -> {
            Chat chat = chat(s, c);
            if (!chat.live()) {
                throw ApiError.business("chat " + chat.id + " is already " + chat.status);
            }
            chat.status = "closed";
            chat.closedAt = TenantState.now();
            JsonObject row = s.addOperation(chat, "close_chat", c.str("reason"), speaker(s, chat));
            Map<String, Object> data = data("close_chat", chat);
            data.put("closeAction", c.str("closeAction") == null ? "engineer_close" : c.str("closeAction"));
            data.put("reason", c.str("reason"));
            return answer(push, chat, row, data);
        });

        // {chatId, toAgentId, reason?}: the serving agent hands an open chat to another agent ("transfer_chat" row, chat_transfer push).
        r.open("POST", "/standin/agent/chat_transfer", c -> {
            Chat chat = chat(s, c);
            if (!chat.status.equals("open")) {
                throw ApiError.business("chat " + chat.id + " is " + chat.status + ", only an open chat moves");
            }
            c.need("toAgentId");
            JsonObject from = agentOf(chat);
            JsonObject to = s.agent(c.integer("toAgentId"));
            if (same(to, from)) {
                throw ApiError.business("chat " + chat.id + " is already served by agent " + id(to));
            }
            chat.engineer.add("user", to);
            JsonObject row = s.addOperation(chat, "transfer_chat", c.str("reason"), from);
            Map<String, Object> data = data("chat_transfer", chat);
            data.put("transferFromEngineerId", id(from));
            data.put("transferToEngineerId", id(to));
            data.put("nickName", to.get("nickname").getAsString());
            data.put("reason", c.str("reason"));
            return answer(push, chat, row, data);
        });

        // {chatId, subject?}: an agent turns a chat into a new ticket of its user ("chat_to_ticket" row, chat_to_ticket push).
        r.open("POST", "/standin/agent/chat_to_ticket", c -> {
            Chat chat = chat(s, c);
            if (chat.ticket != null) {
                throw ApiError.business("chat " + chat.id + " is already ticket " + chat.ticket.id);
            }
            String subject = c.str("subject") != null ? c.str("subject")
                    : "Chat " + chat.id + (chat.firstMessage == null ? "" : ": " + chat.firstMessage);
            Ticket ticket = s.addTicket(chat.user, subject);
            chat.ticket = ticket;
            JsonObject row = s.addOperation(chat, "chat_to_ticket", "Ticket " + ticket.no + ": " + subject,
                    speaker(s, chat));
            Map<String, Object> data = data("chat_to_ticket", chat);
            data.put("ticketId", ticket.id);
            data.put("ticketNo", ticket.no);
            data.put("ticketStatus", ticket.status);
            data.put("ticketSubject", ticket.subject);
            Map<String, Object> result = answer(push, chat, row, data);
            result.put("ticketId", ticket.id);
            return result;
        });
    }

    /** The body's chatId, a chat of any user. */
    private static Chat chat(TenantState s, Call c) throws ApiError {
        c.need("chatId");
        Chat chat = s.chats.get(c.integer("chatId"));
        if (chat == null) {
            throw ApiError.notFound("no chat " + c.str("chatId"));
        }
        return chat;
    }

    private static void serve(Chat chat, JsonObject agent) {
        chat.status = "open";
        chat.engineer = new JsonObject();
        chat.engineer.add("user", agent);
        chat.responseAt = TenantState.now();
    }

    private static JsonObject agentOf(Chat chat) {
        return chat.engineer == null ? null : chat.engineer.getAsJsonObject("user");
    }

    /** Who writes the agent's rows: the serving agent, else the first seeded one. */
    private static JsonObject speaker(TenantState s, Chat chat) throws ApiError {
        return agentOf(chat) != null ? agentOf(chat) : s.agent(null);
    }

    private static int id(JsonObject agent) {
        return agent.get("id").getAsInt();
    }

    private static boolean same(JsonObject a, JsonObject b) {
        return a != null && b != null && id(a) == id(b);
    }

    /** A chat push's data: {type, chatId, userId, createdAt}, plus the caller's fields. */
    private static Map<String, Object> data(String type, Chat chat) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("chatId", chat.id);
        data.put("userId", chat.user.id);
        data.put("createdAt", TenantState.now());
        return data;
    }

    /** Sends the row as a webchat_message, then the route's own push (if any), on the chat's channel. */
    private static Map<String, Object> answer(PushServer push, Chat chat, JsonObject row, Map<String, Object> own) {
        String channel = push.providerChannel() + "/chat/" + chat.id;
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", "webchat_message");
        message.put("chatId", chat.id);
        message.put("log", row);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("chatId", chat.id);
        result.put("status", chat.status);
        result.put("logId", row.get("id"));
        result.put("delivered", push.publish(channel, message));
        if (own != null) {
            result.put("pushed", push.publish(channel, own));
        }
        return result;
    }
}
