// Stand-in for the SDK's cloud server: ticket submission, comments, agent logs, service catalogs and verification codes.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.FileStore.Attachment;
import standin.TenantState.Ticket;
import standin.TenantState.User;

/**
 * The ticket side of the state beyond TenantState's tickets: their comments (seed "ticketComments"),
 * the agents' log lines, the service catalog tree (seed "serviceCatalogs"), verification codes and
 * the uploaded files (FileStore).
 */
final class TicketStore {
    static final Set<String> STATUSES = new HashSet<>(Arrays.asList(
            "new", "open", "pending", "assigned", "solved", "closed", "suspended"));
    /** Form keys naming the requester's account: the token names the requester instead. */
    private static final Set<String> ACCOUNT_KEYS = new HashSet<>(Arrays.asList("email", "externalId", "mobilePhone", "account"));

    /** A ticket comment; written as the SDK's TicketComment (its "user" is added when written). */
    static final class Comment {
        Integer id;
        String uId;
        int type = 1;
        boolean open = true;
        String content;
        String extra;
        List<Attachment> attachments = new ArrayList<>();
        String createdAt;
        String equipment;
        Integer questionId;
        JsonObject chat;
        transient Integer ticketId;
        /** The writer: a customer (userId), an agent (agentId) or, in the seed, "requester". */
        transient Integer userId;
        transient Integer agentId;
        transient String by;
    }

    /** A service catalog; written as the SDK's ServiceCatalog (with its parent chain). */
    static final class Catalog {
        Integer id;
        String name;
        String fullname;
        Catalog parent;
        boolean bottom;
        transient List<Catalog> children = new ArrayList<>();
    }

    final TenantState s;
    final FileStore files;
    final Map<Integer, Comment> comments = new LinkedHashMap<>();
    /** Ticket id → the agents' log lines {id, ticketId, content, createdAt, user}. */
    final Map<Integer, List<JsonObject>> logs = new HashMap<>();
    final Map<Integer, Catalog> catalogs = new LinkedHashMap<>();
    final List<Catalog> topCatalogs = new ArrayList<>();
    /** verifyCodeNo (made by the client) → the code its image shows; each is good for one submit. */
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Random random = new Random();
    private int nextCommentId;
    private int nextLogId = 1;

    TicketStore(TenantState s) {
        this.s = s;
        this.files = new FileStore(s);
        for (JsonObject json : list(s.seed, "ticketComments")) {
            Comment c = Json.SEED.fromJson(json, Comment.class);
            c.uId = c.uId == null ? "comment-" + c.id : c.uId;
            if (s.tickets.stream().noneMatch(t -> t.id.equals(c.ticketId))) {
                throw new IllegalStateException("comment " + c.id + " names unknown ticket " + c.ticketId);
            }
            comments.put(c.id, c);
        }
        nextCommentId = comments.keySet().stream().mapToInt(i -> i).max().orElse(5000) + 1;
        for (JsonObject json : list(s.seed, "serviceCatalogs")) {
            topCatalogs.add(catalog(json, null));
        }
    }

    private Catalog catalog(JsonObject json, Catalog parent) {
        Catalog c = new Catalog();
        c.id = json.get("id").getAsInt();
        c.name = json.get("name").getAsString();
        c.fullname = parent == null ? c.name : parent.fullname + "/" + c.name;
        c.parent = parent;
        for (JsonObject child : list(json, "children")) {
            c.children.add(catalog(child, c));
        }
        c.bottom = c.children.isEmpty();
        catalogs.put(c.id, c);
        return c;
    }

    static List<JsonObject> list(JsonObject parent, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (parent != null && parent.has(key) && parent.get(key).isJsonArray()) {
            parent.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
        }
        return out;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    // ---- tickets ----

    Ticket ticket(Integer id) throws ApiError {
        for (Ticket t : s.tickets) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        throw ApiError.notFound("no ticket " + id);
    }

    static boolean isRequester(User u, Ticket t) {
        return t.requester != null && t.requester.id.equals(u.id);
    }

    /** A ticket of the user's lists: raised by the user, copied to the user, or of the user's group. */
    Ticket visible(User u, Integer id) throws ApiError {
        Ticket t = ticket(id);
        if (!isRequester(u, t) && t.ccs.stream().noneMatch(c -> c.id.equals(u.id))
                && (u.group == null || !u.group.equals(t.group))) {
            throw new ApiError("permission_denied", "ticket " + id + " is not one of user " + u.id + "'s");
        }
        return t;
    }

    /** The agent with this id (seed "agents", or the one seed "agent"); null → the first. */
    JsonObject agent(Integer id) throws ApiError {
        List<JsonObject> agents = list(s.seed, "agents");
        if (s.seed.has("agent")) {
            agents.add(s.seed.getAsJsonObject("agent"));
        }
        for (JsonObject a : agents) {
            if (id == null || id == a.get("id").getAsInt()) {
                return a;
            }
        }
        throw ApiError.notFound("no agent " + id);
    }

    JsonObject ticketType(Integer id) throws ApiError {
        for (JsonObject type : list(s.seed, "ticketTypes")) {
            if (type.get("id").getAsInt() == id) {
                return type.deepCopy();
            }
        }
        throw ApiError.business("no ticket type " + id);
    }

    Catalog catalog(Integer id) throws ApiError {
        Catalog c = catalogs.get(id);
        if (c == null) {
            throw ApiError.business("no service catalog " + id);
        }
        return c;
    }

    /**
     * Submit: checks the form's required fields, the values of its option, check and pattern
     * fields, the ticket type, catalog and attachments, and the verification code when the form has
     * a "verifyCode" field; then stores a new ticket of the user, status "new". The description and
     * the attachments become its first comment.
     */
    Ticket submit(User u, JsonObject values, String formUid, String code, String codeNo) throws ApiError {
        if (values == null || formUid == null) {
            throw ApiError.business(values == null ? "missing \"ticket\"" : "missing \"formUid\"");
        }
        JsonObject form = s.form(formUid);
        List<JsonObject> custom = new ArrayList<>();
        boolean askCode = false;
        for (JsonObject field : list(form, "formFields")) {
            String key = field.get("fieldName").getAsString();
            String name = field.has("showName") ? field.get("showName").getAsString() : key;
            JsonObject cf = field.has("customField") && field.get("customField").isJsonObject()
                    ? field.getAsJsonObject("customField") : null;
            JsonElement value = values.get(key);
            askCode |= key.equals("verifyCode");
            if (key.equals("verifyCode") || ACCOUNT_KEYS.contains(key)) {
                continue;
            }
            if (blank(value)) {
                if (field.has("required") && field.get("required").getAsBoolean()) {
                    throw ApiError.business(name + " is required");
                }
                continue;
            }
            String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
            if (cf != null) {
                checkValue(name, cf, text);
            }
            if (cf != null && !key.equals("priority")) {
                JsonObject entry = new JsonObject();
                entry.add("id", cf.get("id"));
                entry.addProperty("fieldName", key);
                entry.add("name", cf.get("title"));
                entry.add("type", cf.get("type"));
                entry.addProperty("value", text);
                custom.add(entry);
            }
        }
        JsonElement typeId = values.get("ticketType");
        JsonElement catalogId = values.get("serviceCatalog");
        JsonObject type = blank(typeId) ? null : ticketType(number(typeId, "ticketType"));
        Catalog catalog = blank(catalogId) ? null : catalog(number(catalogId, "serviceCatalog"));
        List<Attachment> attached = files.byIds(text(values, "attachmentIds"), u.id);
        if (askCode) {
            useVerifyCode(codeNo, code);
        }

        Ticket t = new Ticket();
        t.id = s.tickets.stream().mapToInt(x -> x.id).max().orElse(1000) + 1;
        t.no = s.tickets.stream().mapToInt(x -> x.no == null ? x.id : x.no).max().orElse(1000) + 1;
        t.subject = text(values, "subject");
        t.status = "new";
        JsonObject priorityField = field(form, "priority");
        t.priority = text(values, "priority");
        if (t.priority == null && priorityField != null && priorityField.has("customField")) {
            t.priority = text(priorityField.getAsJsonObject("customField"), "defaultValue");
        }
        t.priorityname = optionName(priorityField, t.priority);
        t.createdAt = now();
        t.updatedAt = t.createdAt;
        t.ticketType = type;
        t.serviceCatalog = catalog == null ? null : Json.OUT.toJsonTree(catalog).getAsJsonObject();
        t.via = values.has("via") && values.get("via").isJsonObject() ? values.getAsJsonObject("via").deepCopy() : null;
        t.requester = u;
        t.group = u.group;
        t.ticketCustomFields = custom;
        t.submitted = new JsonObject();
        t.submitted.add("ticket", values.deepCopy());
        t.submitted.addProperty("formUid", formUid);
        s.tickets.add(t);
        String description = text(values, "description");
        if (!blank(values.get("description")) || !attached.isEmpty()) {
            Comment first = new Comment();
            first.content = description;
            first.attachments = attached;
            add(t, first, u.id, null);
        }
        return t;
    }

    private static JsonObject field(JsonObject form, String key) {
        return list(form, "formFields").stream().filter(f -> f.get("fieldName").getAsString().equals(key))
                .findFirst().orElse(null);
    }

    /** The name of the priority option with this value (the value itself when the form has none). */
    static String optionName(JsonObject priorityField, String value) {
        if (value == null || priorityField == null || !priorityField.has("customField")) {
            return value;
        }
        for (JsonObject option : options(priorityField.getAsJsonObject("customField"))) {
            if (value.equals(text(option, "value"))) {
                return text(option, "name");
            }
        }
        return value;
    }

    /** A custom field's options (tenant.json's list, served as JSON text). */
    private static List<JsonObject> options(JsonObject cf) {
        JsonElement options = cf.get("customFieldOptions");
        if (options != null && options.isJsonPrimitive()) {
            options = new JsonParser().parse(options.getAsString());
        }
        List<JsonObject> out = new ArrayList<>();
        if (options != null && options.isJsonArray()) {
            options.getAsJsonArray().forEach(o -> out.add(o.getAsJsonObject()));
        }
        return out;
    }

    /** Checks a value against its field: pattern, option values, "parent/child" names, true/false. */
    private static void checkValue(String name, JsonObject cf, String value) throws ApiError {
        String regexp = text(cf, "regexpForValidation");
        if (regexp != null && !regexp.isEmpty() && !Pattern.compile(regexp).matcher(value).find()) {
            throw ApiError.business(name + ": \"" + value + "\" does not match " + regexp);
        }
        List<JsonObject> options = options(cf);
        Set<String> values = options.stream().map(o -> o.has("value") ? text(o, "value") : text(o, "name"))
                .collect(Collectors.toSet());
        boolean ok;
        switch (String.valueOf(text(cf, "type"))) {
            case "options":
                ok = values.contains(value);
                break;
            case "multi_options":
                ok = Arrays.stream(value.split(",")).map(String::trim).allMatch(values::contains);
                break;
            case "cascade_options":
                ok = true;
                for (String part : value.split("/")) {
                    JsonObject found = options.stream().filter(o -> part.equals(text(o, "name"))).findFirst().orElse(null);
                    ok &= found != null;
                    options = found == null ? new ArrayList<>() : list(found, "children");
                }
                break;
            case "checkbox":
                ok = value.equals("true") || value.equals("false");
                break;
            default:
                ok = true;
        }
        if (!ok) {
            throw ApiError.business(name + ": \"" + value + "\" is not one of its choices");
        }
    }

    static boolean blank(JsonElement e) {
        return e == null || e.isJsonNull() || (e.isJsonPrimitive() && e.getAsString().trim().isEmpty())
                || (e.isJsonArray() && e.getAsJsonArray().size() == 0);
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int number(JsonElement e, String key) throws ApiError {
        try {
            return Integer.parseInt(e.getAsString().trim());
        } catch (RuntimeException x) {
            throw ApiError.badRequest("\"" + key + "\" is not an id: " + e);
        }
    }

    // ---- verification codes ----

    /** The code of the challenge the client named verifyCodeNo (a new one on first sight): 4 digits. */
    String verifyCode(String codeNo) {
        return verifyCodes.computeIfAbsent(codeNo, k -> String.format("%04d", random.nextInt(10000)));
    }

    /** Uses up the challenge (right or wrong); fails unless the code is the one it showed. */
    private void useVerifyCode(String codeNo, String code) throws ApiError {
        String expected = codeNo == null ? null : verifyCodes.remove(codeNo);
        if (expected == null || code == null || !expected.equalsIgnoreCase(code.trim())) {
            throw new ApiError("invalid_verify_code", codeNo == null || code == null
                    ? "this form needs verifyCode and verifyCodeNo" : "wrong or used verification code");
        }
    }

    // ---- comments and logs ----

    /** Stores the comment on the ticket, numbered and stamped now; the ticket counts as updated. */
    Comment add(Ticket t, Comment c, Integer userId, Integer agentId) {
        c.id = nextCommentId++;
        c.uId = c.uId == null || c.uId.isEmpty() ? "comment-" + c.id : c.uId;
        c.ticketId = t.id;
        c.userId = userId;
        c.agentId = agentId;
        c.createdAt = now();
        comments.put(c.id, c);
        t.updatedAt = c.createdAt;
        return c;
    }

    /**
     * The reply of the requester or a copied user (always open); refused on closed and deleted
     * tickets and when empty. Group members only read.
     */
    Comment reply(User u, Integer ticketId, JsonObject body) throws ApiError {
        Ticket t = visible(u, ticketId);
        if (!isRequester(u, t) && t.ccs.stream().noneMatch(c -> c.id.equals(u.id))) {
            throw new ApiError("permission_denied", "only the requester and copied users reply to ticket " + t.id);
        }
        if ("closed".equals(t.status) || Boolean.TRUE.equals(t.deleted)) {
            throw ApiError.business("ticket " + t.id + " is closed");
        }
        if (body == null) {
            throw ApiError.business("missing \"ticketComment\"");
        }
        Comment c = Json.OUT.fromJson(body, Comment.class);
        c.open = true;
        c.attachments = files.resolve(c.attachments, u.id);
        if ((c.content == null || c.content.trim().isEmpty()) && c.attachments.isEmpty()
                && c.questionId == null && c.chat == null) {
            throw ApiError.business("the comment is empty");
        }
        return add(t, c, u.id, null);
    }

    List<Comment> commentsOf(Ticket t, boolean openOnly) {
        return comments.values().stream().filter(c -> c.ticketId.equals(t.id) && (c.open || !openOnly))
                .collect(Collectors.toList());
    }

    /** The comment as the SDK reads it, with its writer as "user". */
    JsonObject view(Comment c) throws ApiError {
        JsonObject out = Json.OUT.toJsonTree(c).getAsJsonObject();
        if (c.agentId != null || "agent".equals(c.by)) {
            out.add("user", agent(c.agentId));
            return out;
        }
        Ticket t = ticket(c.ticketId);
        User u = c.userId != null ? s.users.get(c.userId) : t.requester;
        JsonObject user = u == null ? new JsonObject() : Json.OUT.toJsonTree(u).getAsJsonObject();
        if (u == null) { // a seeded requester who has not logged in yet
            user.addProperty("name", t.requesterAccount);
            user.addProperty("nickname", t.requesterAccount);
        }
        out.add("user", user);
        return out;
    }

    JsonObject log(Ticket t, String content, JsonObject agent) {
        JsonObject row = new JsonObject();
        row.addProperty("id", nextLogId++);
        row.addProperty("ticketId", t.id);
        row.addProperty("content", content);
        row.addProperty("createdAt", now());
        row.add("user", agent);
        logs.computeIfAbsent(t.id, k -> new ArrayList<>()).add(row);
        t.updatedAt = row.get("createdAt").getAsString();
        return row;
    }

    /** Deletes the user's saved attachment and its file, unless a comment already carries it. */
    void deleteAttachment(User u, String contentUrl) throws ApiError {
        Attachment a = files.byUrl(contentUrl);
        if (a == null) {
            throw ApiError.notFound("no attachment " + contentUrl);
        }
        if (!u.id.equals(a.userId)) {
            throw new ApiError("permission_denied", "attachment " + a.id + " belongs to another user");
        }
        for (Comment c : comments.values()) {
            if (c.attachments != null && c.attachments.stream().anyMatch(x -> a.id.equals(x.id))) {
                throw ApiError.business("attachment " + a.id + " is part of comment " + c.id);
            }
        }
        files.attachments.remove(a.id);
        files.files.remove(contentUrl);
    }
}
