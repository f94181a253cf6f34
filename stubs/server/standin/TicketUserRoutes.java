// Stand-in for the SDK's cloud server: the ticket routes of the SDK's customer (types, catalogs, verification picture, submit, detail, comments, evaluation).
package standin;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;
import standin.TenantState.Ticket;
import standin.TicketStore.Comment;

import static java.util.Comparator.naturalOrder;
import static java.util.Comparator.nullsFirst;

/** Routes behind the SDK's TicketHttp besides the ticket lists (TicketRoutes). */
final class TicketUserRoutes {
    private static final String API = "/api2/OpenHelpCenterTicketApi.";

    private TicketUserRoutes() {
    }

    /** Registers these routes, the agent's ticket routes and the upload routes, on one TicketStore. */
    static void register(Router r, TenantState s, PushServer push) {
        TicketStore t = new TicketStore(s);
        register(r, s, t, push);
        TicketAgentRoutes.register(r, t, push);
        UploadRoutes.register(r, t);
    }

    private static void register(Router r, TenantState s, TicketStore t, PushServer push) {
        // ?_page=1&_count=999 → {ticketTypes:[{id, name}]}
        r.user("GET", "/api/v1/ticket_types.json",
                c -> Collections.singletonMap("ticketTypes", window(c, TicketStore.list(s.seed, "ticketTypes"))));
        // The top service catalogs, and the children of one: {serviceCatalogs:[{id, name, fullname, parent, bottom}]}
        r.user("GET", "/api/v1/service_catalogs/tops.json",
                c -> Collections.singletonMap("serviceCatalogs", window(c, t.topCatalogs)));
        r.user("GET", "/api/v1/service_catalogs/{svcCtgId}/children.json", c -> {
            TicketStore.Catalog parent = t.catalogs.get(id(c.pathVar("svcCtgId")));
            if (parent == null) {
                throw ApiError.notFound("no service catalog " + c.pathVar("svcCtgId"));
            }
            return Collections.singletonMap("serviceCatalogs", window(c, parent.children));
        });

        // {ticket:{<fieldName>: value…, priority, ticketType, serviceCatalog, attachmentIds:"12,15", via},
        // formUid, verifyCode?, verifyCodeNo?}: a new ticket of the user (TicketStore.submit).
        r.user("POST", API + "submitTicket", c -> {
            t.submit(c.user, c.obj("ticket"), c.str("formUid"), c.str("verifyCode"), c.str("verifyCodeNo"));
            return null;
        });
        // The picture of a verification challenge the SDK names with its own token (verifyCodeNo of the
        // submit): a PNG of the code's digits. Loaded by URL, without a token.
        r.open("GET", "/api/v1/verify_code/{verifyCodeNo}", c -> new MockResponse()
                .setHeader("Content-Type", "image/png").setBody(new Buffer().write(png(t.verifyCode(c.pathVar("verifyCodeNo"))))));
        // {ticketId} → the Ticket, when it is in one of the user's lists.
        r.user("POST", API + "findTicketById", c -> t.visible(c.user, need(c, "ticketId")));
        // {page:{page, pageSize, order ("id DESC")}, ticketId} → {empty, list}: the ticket's open comments.
        r.user("POST", API + "listTicketComment", c -> {
            Paging paging = Paging.from(c, 10, "id DESC");
            List<Comment> found = t.commentsOf(t.visible(c.user, need(c, "ticketId")), true);
            found.sort(order(paging.order));
            List<JsonObject> views = new ArrayList<>();
            for (Comment comment : found) {
                views.add(t.view(comment));
            }
            return paging.apply(views);
        });
        // {ticketId, ticketComment:{uId, type, content, attachments:[{id}], …}}: the user's open comment,
        // pushed on the ticket's channel as ticket_comment.
        r.user("POST", API + "ticketComment", c -> {
            Comment comment = t.reply(c.user, need(c, "ticketId"), c.obj("ticketComment"));
            TicketAgentRoutes.push(push, "ticket_comment", comment.ticketId, comment);
            return null;
        });
        // One open comment (the SDK fetches it after a ticket_comment push).
        r.user("GET", "/api/v1/ticket_comments/{commentId}.json", c -> {
            Comment comment = t.comments.get(id(c.pathVar("commentId")));
            if (comment == null || !comment.open) {
                throw ApiError.notFound("no open comment " + c.pathVar("commentId"));
            }
            t.visible(c.user, comment.ticketId);
            return t.view(comment);
        });

        r.user("POST", API + "findTicketEvaluateConfig", c -> s.seed.get("ticketEvaluateConfig"));
        // {ticketId, ticketEvaluate:{solved, score, loyalty?, recommend?, suggestion}}: the requester's one
        // evaluation of a solved ticket, while the config is open; scores are whole numbers 0-5.
        r.user("POST", API + "ticketEvaluate", c -> {
            Ticket ticket = t.visible(c.user, need(c, "ticketId"));
            JsonObject config = s.seed.getAsJsonObject("ticketEvaluateConfig");
            JsonObject given = c.obj("ticketEvaluate");
            if (!TicketStore.isRequester(c.user, ticket)) {
                throw new ApiError("permission_denied", "only the requester evaluates ticket " + ticket.id);
            }
            if (config == null || !config.has("open") || !config.get("open").getAsBoolean()) {
                throw ApiError.business("ticket evaluation is switched off");
            }
            if (!"solved".equals(ticket.status) || ticket.evaluate != null) {
                throw ApiError.business("ticket " + ticket.id + (ticket.evaluate != null
                        ? " is already evaluated" : " is not solved (" + ticket.status + ")"));
            }
            if (given == null) {
                throw ApiError.business("missing \"ticketEvaluate\"");
            }
            JsonObject evaluate = new JsonObject();
            evaluate.addProperty("solved", given.has("solved") && given.get("solved").getAsBoolean());
            for (String key : new String[]{"score", "loyalty", "recommend"}) {
                evaluate.addProperty(key, score(given, key));
            }
            evaluate.addProperty("suggestion", TicketStore.text(given, "suggestion"));
            evaluate.add("evaluator", Json.OUT.toJsonTree(c.user));
            ticket.evaluate = evaluate;
            ticket.updatedAt = TicketStore.now();
            return null;
        });
    }

    /** Segments a-g of the digits 0-9, as bits 0-6. */
    private static final int[] DIGITS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /** Each segment's {x, y, width, height} in a digit cell 30 x 55. */
    private static final int[][] SEGMENTS = {{5, 0, 20, 5}, {25, 5, 5, 20}, {25, 30, 5, 20}, {5, 50, 20, 5},
            {0, 30, 5, 20}, {0, 5, 5, 20}, {5, 25, 20, 5}};

    /** The digits drawn as seven-segment figures (no fonts needed). */
    static byte[] png(String digits) throws ApiError {
        BufferedImage image = new BufferedImage(10 + 40 * digits.length(), 75, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x33, 0x44, 0x88));
        for (int i = 0; i < digits.length(); i++) {
            for (int segment = 0; segment < 7; segment++) {
                if ((DIGITS[digits.charAt(i) - '0'] >> segment & 1) == 1) {
                    int[] r = SEGMENTS[segment];
                    g.fillRect(10 + 40 * i + r[0], 10 + r[1], r[2], r[3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new ApiError(500, "server_error", "cannot draw the code: " + e);
        }
        return out.toByteArray();
    }

    private static String score(JsonObject given, String key) throws ApiError {
        String value = TicketStore.text(given, key);
        try {
            if (value == null || (Integer.parseInt(value.trim()) >= 0 && Integer.parseInt(value.trim()) <= 5)) {
                return value == null ? null : value.trim();
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw ApiError.business(key + " must be a whole number from 0 to 5, not " + value);
    }

    /** A body value that must be an id. */
    static Integer need(Call c, String key) throws ApiError {
        Integer value = c.integer(key);
        if (value == null) {
            throw ApiError.business("missing \"" + key + "\"");
        }
        return value;
    }

    static Integer id(String text) throws ApiError {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw ApiError.badRequest("\"" + text + "\" is not an id");
        }
    }

    /** One page by the query's _page (from 1) and _count (default: everything). */
    static <T> List<T> window(Call c, List<T> all) throws ApiError {
        int page = c.query("_page") == null ? 1 : id(c.query("_page"));
        int count = c.query("_count") == null ? Math.max(1, all.size()) : id(c.query("_count"));
        if (page < 1 || count < 1) {
            throw ApiError.business("_page and _count must be 1 or more");
        }
        long from = Math.min((long) (page - 1) * count, all.size());
        return new ArrayList<>(all.subList((int) from, (int) Math.min(from + count, all.size())));
    }

    /** "id DESC", "created_at", …; ties go to the higher id. */
    static Comparator<Comment> order(String order) throws ApiError {
        String[] words = order.trim().split("\\s+");
        Comparator<Comment> byKey;
        if (words[0].equals("id")) {
            byKey = Comparator.comparing((Comment c) -> c.id);
        } else if (words[0].equals("created_at")) {
            byKey = Comparator.comparing((Comment c) -> c.createdAt, nullsFirst(naturalOrder()));
        } else {
            throw ApiError.business("cannot order comments by " + words[0]);
        }
        String direction = words.length > 1 ? words[1].toUpperCase(Locale.ROOT) : "ASC";
        if (words.length > 2 || !(direction.equals("ASC") || direction.equals("DESC"))) {
            throw ApiError.business("cannot read the order \"" + order + "\"");
        }
        return (direction.equals("DESC") ? byKey.reversed() : byKey)
                .thenComparing(Comparator.comparing((Comment c) -> c.id).reversed());
    }
}
