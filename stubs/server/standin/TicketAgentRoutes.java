// Stand-in for the SDK's cloud server: the agent's side of tickets, control routes through which a test or a person acts as a service agent.
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.TenantState.Ticket;
import standin.TicketStore.Comment;

/**
 * Control routes under /standin/agent/ticket… and /standin/ticket/…; they need no token. Each change
 * is pushed on the ticket's channel /provider/{providerId}/ticket/{ticketId} as the SDK's PushTicket,
 * and each answer says how many push connections it reached ("delivered").
 */
final class TicketAgentRoutes {
    private TicketAgentRoutes() {
    }

    static void register(Router r, TicketStore t, PushServer push) {
        // {ticketId, content, open? (true), type? (1), attachmentIds? ([8001] or "8001,8002"), agentId?}: an
        // agent's comment, stored and pushed as ticket_comment {open, ticketCommentId, ticketIds}.
        r.open("POST", "/standin/agent/ticket_comment", c -> {
            Ticket ticket = t.ticket(TicketUserRoutes.need(c, "ticketId"));
            Comment comment = new Comment();
            comment.content = c.str("content");
            comment.open = c.bool("open") == null || c.bool("open");
            comment.type = c.integer("type") == null ? 1 : c.integer("type");
            comment.attachments = t.files.byIds(c.str("attachmentIds"), null);
            if ((comment.content == null || comment.content.trim().isEmpty()) && comment.attachments.isEmpty()) {
                throw ApiError.business("the comment is empty");
            }
            Integer agentId = t.agent(c.integer("agentId")).get("id").getAsInt();
            t.add(ticket, comment, null, agentId);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ticketCommentId", comment.id);
            result.put("delivered", push(push, "ticket_comment", ticket.id, comment));
            return result;
        });

        // {ticketId, status?, priority?, subject?, ticketTypeId?, serviceCatalogId?, deleted?}: an agent
        // changes the ticket; pushed as ticket_change {ticketIds}.
        r.open("POST", "/standin/agent/ticket_change", c -> {
            Ticket ticket = t.ticket(TicketUserRoutes.need(c, "ticketId"));
            String status = c.str("status");
            if (status != null && !TicketStore.STATUSES.contains(status)) {
                throw ApiError.business("unknown status " + status + "; one of " + TicketStore.STATUSES);
            }
            if (status == null && c.str("priority") == null && c.str("subject") == null && c.str("ticketTypeId") == null
                    && c.str("serviceCatalogId") == null && c.bool("deleted") == null) {
                throw ApiError.business("nothing to change");
            }
            JsonObject type = c.integer("ticketTypeId") == null ? ticket.ticketType : t.ticketType(c.integer("ticketTypeId"));
            JsonObject catalog = c.integer("serviceCatalogId") == null ? ticket.serviceCatalog
                    : Json.OUT.toJsonTree(t.catalog(c.integer("serviceCatalogId"))).getAsJsonObject();
            ticket.status = status == null ? ticket.status : status;
            ticket.ticketType = type;
            ticket.serviceCatalog = catalog;
            if (c.str("priority") != null) {
                ticket.priority = c.str("priority");
                JsonObject form = t.s.form(t.s.channelConfig.get("ticketFormUid").getAsString());
                ticket.priorityname = TicketStore.optionName(TicketStore.list(form, "formFields").stream()
                        .filter(f -> f.get("fieldName").getAsString().equals("priority")).findFirst().orElse(null),
                        ticket.priority);
            }
            ticket.subject = c.str("subject") == null ? ticket.subject : c.str("subject");
            ticket.deleted = c.bool("deleted") == null ? ticket.deleted : c.bool("deleted");
            ticket.updatedAt = TicketStore.now();
            return Collections.singletonMap("delivered", push(push, "ticket_change", ticket.id, null));
        });

        // {ticketId, content, agentId?}: an agent's log line on the ticket (not shown to the customer);
        // pushed as ticket_log {ticketIds}.
        r.open("POST", "/standin/agent/ticket_log", c -> {
            Ticket ticket = t.ticket(TicketUserRoutes.need(c, "ticketId"));
            JsonObject row = t.log(ticket, c.need("content"), t.agent(c.integer("agentId")));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("logId", row.get("id"));
            result.put("delivered", push(push, "ticket_log", ticket.id, null));
            return result;
        });

        // The ticket as an agent sees it: {ticket, submitted ({ticket, formUid} as sent), comments (private
        // ones too), logs}.
        r.open("GET", "/standin/agent/ticket/{ticketId}", c -> {
            Ticket ticket = t.ticket(TicketUserRoutes.id(c.pathVar("ticketId")));
            List<JsonObject> comments = new ArrayList<>();
            for (Comment comment : t.commentsOf(ticket, false)) {
                comments.add(t.view(comment));
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("ticket", ticket);
            result.put("submitted", ticket.submitted);
            result.put("comments", comments);
            result.put("logs", t.logs.getOrDefault(ticket.id, new ArrayList<>()));
            return result;
        });

        // {uid}: the ticket form the channel config names from now on (e.g. "form-app-verify", which asks
        // for a verification code); the SDK reads it when it initializes.
        r.open("POST", "/standin/agent/ticket_form", c -> {
            String uid = c.need("uid");
            t.s.form(uid);
            t.s.channelConfig.addProperty("ticketFormUid", uid);
            return null;
        });

        // {verifyCodeNo, code}: the code the image of this challenge shows (what the person would read and
        // type); a challenge the SDK has not loaded yet starts here.
        r.open("GET", "/standin/ticket/verify_code/{verifyCodeNo}", c -> {
            Map<String, String> result = new LinkedHashMap<>();
            result.put("verifyCodeNo", c.pathVar("verifyCodeNo"));
            result.put("code", t.verifyCode(c.pathVar("verifyCodeNo")));
            return result;
        });
    }

    /** Sends a PushTicket {type, ticketIds[, open, ticketCommentId]} on the ticket's channel. */
    static int push(PushServer push, String type, Integer ticketId, Comment comment) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("type", type);
        data.put("ticketIds", new Integer[]{ticketId});
        if (comment != null) {
            data.put("open", comment.open);
            data.put("ticketCommentId", comment.id);
        }
        return push.publish(push.providerChannel() + "/ticket/" + ticketId, data);
    }
}
