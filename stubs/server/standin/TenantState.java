// Stand-in for the SDK's cloud server: the tenant's in-memory state, seeded from tenant.json.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Everything the server knows: the tenant's settings (handed out as they are in tenant.json) and
 * the live data (users, login codes, tokens, tickets, articles …) that the routes read and change.
 * Not thread-safe by itself: the router calls handlers under this object's lock.
 */
final class TenantState {

    /** How a login names its account: the query parameter of request_code.json. */
    enum AccountKind {
        EMAIL("user_email"), PHONE("user_phone"), EXTERNAL_ID("user_external_id");

        final String param;

        AccountKind(String param) {
            this.param = param;
        }
    }

    /** A customer; written as the SDK's User. */
    static final class User {
        Integer id;
        String name;
        String nickname;
        String contactEmail;
        String contactMobilePhone;
        String externalId;
        /** An attachment {contentUrl, …}, or null. */
        JsonObject photo;
        /** The customer's organisation, for the "group" ticket list. */
        transient String group;

        boolean has(AccountKind kind, String account) {
            switch (kind) {
                case EMAIL:
                    return account.equalsIgnoreCase(contactEmail == null ? "" : contactEmail);
                case PHONE:
                    return account.equals(contactMobilePhone);
                default:
                    return account.equals(externalId);
            }
        }

        /** True when the account (e-mail, phone or external id) is any of this user's. */
        boolean owns(String account) {
            if (account == null) {
                return false;
            }
            for (AccountKind kind : AccountKind.values()) {
                if (has(kind, account)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A ticket; written as the SDK's Ticket. */
    static final class Ticket {
        Integer id;
        Integer no;
        String subject;
        String status;
        String priority;
        String priorityname;
        String createdAt;
        String updatedAt;
        JsonObject serviceDesk;
        JsonObject serviceCatalog;
        JsonObject ticketType;
        JsonObject via;
        /** The requester's evaluation, or null while none was given. */
        JsonObject evaluate;
        /** Null until the requester's account logs in for the first time. */
        User requester;
        List<User> ccs = new ArrayList<>();
        /** Seed only: the account (e-mail, phone or external id) of the requester. */
        transient String requesterAccount;
        /** Seed only: accounts copied on the ticket. */
        transient List<String> ccAccounts = new ArrayList<>();
        /** The requester's organisation when the ticket was raised. */
        transient String group;
        /** True once an agent deleted the ticket (the SDK then shows it as "deleted"). */
        Boolean deleted;
        /** The form's custom fields given at submit: {id, fieldName, name, type, value}. */
        List<JsonObject> ticketCustomFields;
        /** What the SDK sent to submit the ticket ({ticket, formUid}); null for seeded tickets. */
        transient JsonObject submitted;
    }

    /** A help-center section; written as the SDK's topic {id, name, type}. */
    static final class Topic {
        /** Topic types the SDK treats as the forum (ArticleHttp.isQuestion); others are articles. */
        static final Set<String> QUESTION_TYPES = new HashSet<>(Arrays.asList("default", "questions", "deletes"));

        Integer id;
        String name;
        /** "articles", "announcement", "manage", "weixin_joke" (articles) or "questions", "default" (forum). */
        String type;
        String description;
        /** Optional; when set, a call naming another languageType does not see the topic. */
        String languageType;

        boolean isQuestion() {
            return QUESTION_TYPES.contains(type);
        }
    }

    /** A help-center article or forum question; written as the SDK's Article. */
    static final class Article {
        Integer id;
        String title;
        String summary;
        String content;
        String questionFirstImage;
        String createdAt;
        String updatedAt;
        boolean recommended;
        int viewCount;
        Topic topic;
        /** Seed only: the topic's id (the topic object is filled in at load). */
        transient Integer topicId;
    }

    /** A push session the SDK bound to its user (long_connections.json). */
    static final class LongConnection {
        final String channel;
        final String sessionId;
        final String userId;
        final Integer tokenUserId;

        LongConnection(String channel, String sessionId, String userId, Integer tokenUserId) {
            this.channel = channel;
            this.sessionId = sessionId;
            this.userId = userId;
            this.tokenUserId = tokenUserId;
        }
    }

    /** A conversation between a user and the agents; written as the SDK's Chat, its log holds the chat-log rows. */
    static final class Chat {
        final Integer id;
        final User user;
        /** "new" (waiting for an agent), "open", "closed" or "canceled". */
        String status = "new";
        /** The serving agent as the SDK's Engineer {user}, or null while the chat waits. */
        JsonObject engineer;
        Ticket ticket;
        boolean deleted;
        final String createdAt = now();
        String responseAt;
        String closedAt;
        String firstMessage;
        /** The user's evaluation once the chat is closed, or null. */
        JsonObject evaluate;
        final transient List<JsonObject> log = new ArrayList<>();

        Chat(Integer id, User user) {
            this.id = id;
            this.user = user;
        }

        /** True while the chat waits or is served. */
        boolean live() {
            return status.equals("new") || status.equals("open");
        }
    }

    /** The shape of tenant.json (keys not named here stay reachable through {@link #seed}). */
    private static final class Seed {
        String appKey;
        String appSecret;
        JsonObject provider;
        JsonObject channel;
        JsonObject channelConfig;
        JsonObject oemConfig;
        List<JsonObject> forms = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<String> blockedAccounts = new ArrayList<>();
        List<Ticket> tickets = new ArrayList<>();
        List<Topic> topics = new ArrayList<>();
        List<Article> articles = new ArrayList<>();
    }

    // ---- settings (read-only) ----
    final String appKey;
    final String appSecret;
    final JsonObject provider;
    final JsonObject channel;
    final JsonObject channelConfig;
    final JsonObject oemConfig;
    /** The whole tenant.json, for settings the routes above do not name (ticketTypes, robot …). */
    final JsonObject seed;
    private final Map<String, JsonObject> forms = new LinkedHashMap<>();
    /** People the tenant knows before they log in; each becomes a User at its first login. */
    private final List<User> knownPeople;
    private final Set<String> blocked = new HashSet<>();

    // ---- live data ----
    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Ticket> tickets;
    final Map<Integer, Topic> topics = new LinkedHashMap<>();
    final Map<Integer, Article> articles = new LinkedHashMap<>();
    final Map<String, LongConnection> longConnections = new LinkedHashMap<>();
    final Map<Integer, Chat> chats = new LinkedHashMap<>();
    private int nextChatId = 7001;
    private int nextLogId = 90001;
    /** Upload tokens handed out (qiniu_token.json) → the user who asked. */
    final Map<String, Integer> uploadTokens = new LinkedHashMap<>();
    private final Map<String, Integer> loginCodes = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private int nextUserId = 501;

    private TenantState(JsonObject json) {
        Seed s = Json.SEED.fromJson(json, Seed.class);
        this.seed = json;
        this.appKey = s.appKey;
        this.appSecret = s.appSecret;
        this.provider = s.provider;
        this.channel = s.channel;
        this.channelConfig = s.channelConfig;
        this.oemConfig = s.oemConfig;
        this.knownPeople = s.users;
        for (String account : s.blockedAccounts) {
            blocked.add(account.toLowerCase(Locale.ROOT));
        }
        for (JsonObject form : s.forms) {
            optionsAsText(form);
            forms.put(form.get("uid").getAsString(), form);
        }
        this.tickets = s.tickets;
        for (Topic t : s.topics) {
            topics.put(t.id, t);
        }
        for (Article a : s.articles) {
            a.topic = topics.get(a.topicId);
            if (a.topic == null) {
                throw new IllegalStateException("article " + a.id + " names unknown topic " + a.topicId);
            }
            articles.put(a.id, a);
        }
        for (JsonObject rule : seedList("assignRules")) {
            inWorkHours(rule); // fails at load when the rule names unknown work hours
        }
        for (JsonObject answer : robotAnswers()) {
            for (JsonElement id : answer.has("articleIds") ? answer.getAsJsonArray("articleIds") : new JsonArray()) {
                if (!articles.containsKey(id.getAsInt())) {
                    throw new IllegalStateException("robot answer names unknown article " + id);
                }
            }
        }
    }

    /** Reads the seed from the class path, e.g. "/standin/tenant.json" (a leading // comment is fine). */
    static TenantState load(String resource) {
        try (InputStream in = TenantState.class.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException("seed not on the class path: " + resource);
            }
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            return new TenantState(new JsonParser().parse(reader).getAsJsonObject()); // lenient
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    /**
     * The SDK reads CustomField.customFieldOptions as a String holding JSON. tenant.json writes the
     * options as plain JSON for readability; they are served as their JSON text.
     */
    private static void optionsAsText(JsonObject form) {
        if (!form.has("formFields")) {
            return;
        }
        for (JsonElement field : form.getAsJsonArray("formFields")) {
            JsonElement custom = field.getAsJsonObject().get("customField");
            if (custom == null || !custom.isJsonObject()) {
                continue;
            }
            JsonElement options = custom.getAsJsonObject().get("customFieldOptions");
            if (options != null && (options.isJsonArray() || options.isJsonObject())) {
                custom.getAsJsonObject().add("customFieldOptions", new JsonPrimitive(options.toString()));
            }
        }
    }

    // ---- app credentials ----

    void checkApp(String key, String secret) throws ApiError {
        if (key == null || !key.equals(appKey)) {
            throw new ApiError("authorize_error", "unknown app key");
        }
        checkSecret(secret);
    }

    void checkSecret(String secret) throws ApiError {
        if (secret == null || !secret.equals(appSecret)) {
            throw new ApiError("authorize_error", "wrong app secret");
        }
    }

    JsonObject form(String uid) throws ApiError {
        JsonObject form = forms.get(uid);
        if (form == null) {
            throw ApiError.notFound("no form with uid " + uid);
        }
        return form;
    }

    // ---- login: account → one-time code → token ----

    /** Finds or creates the user of an account; empty and blocked accounts are refused. */
    User login(AccountKind kind, String rawAccount) throws ApiError {
        String account = rawAccount == null ? "" : rawAccount.trim();
        if (account.isEmpty()) {
            throw ApiError.business("the account is empty");
        }
        if (blocked.contains(account.toLowerCase(Locale.ROOT))) {
            throw ApiError.business("the account " + account + " is blocked");
        }
        for (User u : users.values()) {
            if (u.has(kind, account)) {
                return u;
            }
        }
        return createUser(kind, account);
    }

    private User createUser(AccountKind kind, String account) {
        User u = new User();
        for (User known : knownPeople) {
            if (known.owns(account)) {
                u = Json.SEED.fromJson(Json.SEED.toJsonTree(known), User.class); // a copy
                break;
            }
        }
        u.id = nextUserId++;
        switch (kind) {
            case EMAIL:
                u.contactEmail = account;
                break;
            case PHONE:
                u.contactMobilePhone = account;
                break;
            default:
                u.externalId = account;
        }
        if (u.name == null) {
            int at = account.indexOf('@');
            u.name = kind == AccountKind.EMAIL && at > 0 ? account.substring(0, at)
                    : kind == AccountKind.PHONE ? "Mobile user " + account.substring(Math.max(0, account.length() - 4))
                    : account;
        }
        if (u.nickname == null) {
            u.nickname = u.name;
        }
        users.put(u.id, u);
        for (Ticket t : tickets) { // seeded tickets wait for their people
            if (t.requester == null && u.owns(t.requesterAccount)) {
                t.requester = u;
            }
            for (String cc : t.ccAccounts) {
                if (u.owns(cc)) {
                    t.ccs.add(u);
                }
            }
        }
        return u;
    }

    String issueCode(User u) {
        String code = "code-" + UUID.randomUUID();
        loginCodes.put(code, u.id);
        return code;
    }

    /** Uses up a login code. */
    User redeemCode(String code) throws ApiError {
        Integer userId = code == null ? null : loginCodes.remove(code);
        if (userId == null) {
            throw new ApiError("invalid_code", "unknown or used login code");
        }
        return users.get(userId);
    }

    String issueToken(User u) {
        String token = "token-" + UUID.randomUUID();
        tokens.put(token, u.id);
        return token;
    }

    User userForToken(String token) throws ApiError {
        Integer userId = token == null ? null : tokens.get(token);
        if (userId == null) {
            throw new ApiError("invalid_token", token == null || token.isEmpty()
                    ? "the _token parameter is missing" : "unknown token");
        }
        return users.get(userId);
    }

    /**
     * Shaped as the upload library parses a token before it sends anything: "accessKey:sign:" + the
     * URL-safe Base64 of a put policy with a scope and a non-zero deadline.
     */
    String issueUploadToken(User u) {
        String policy = "{\"scope\":\"standin\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String token = "standin:" + UUID.randomUUID() + ":"
                + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.put(token, u.id);
        return token;
    }

    // ---- tickets ----

    /** The user's tickets for a list type: "mine", "cc", "group" or "waitEvaluate" (unordered). */
    List<Ticket> queryTickets(User u, String queryType) throws ApiError {
        List<Ticket> out = new ArrayList<>();
        for (Ticket t : tickets) {
            boolean mine = t.requester != null && t.requester.id.equals(u.id);
            boolean keep;
            switch (queryType) {
                case "mine":
                    keep = mine;
                    break;
                case "cc":
                    keep = t.ccs.stream().anyMatch(c -> c.id.equals(u.id));
                    break;
                case "group":
                    keep = u.group != null && u.group.equals(t.group);
                    break;
                case "waitEvaluate":
                    keep = mine && "solved".equals(t.status) && t.evaluate == null;
                    break;
                default:
                    throw ApiError.business("unknown queryType " + queryType);
            }
            if (keep) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- help center ----

    Topic topic(Integer id) throws ApiError {
        Topic t = id == null ? null : topics.get(id);
        if (t == null) {
            throw ApiError.notFound("no topic " + id);
        }
        return t;
    }

    Article article(Integer id) throws ApiError {
        Article a = id == null ? null : articles.get(id);
        if (a == null) {
            throw ApiError.notFound("no article " + id);
        }
        return a;
    }

    /** The user's chat with this id, or a new chat of the user when chatId is null. */
    Chat chat(User u, Integer chatId) throws ApiError {
        if (chatId == null) {
            Chat chat = new Chat(nextChatId++, u);
            chats.put(chat.id, chat);
            return chat;
        }
        Chat chat = chats.get(chatId);
        if (chat == null || !chat.user.id.equals(u.id)) {
            throw ApiError.notFound("no chat " + chatId + " of user " + u.id);
        }
        return chat;
    }

    /** Adds a public row to the chat's log, stamped now, with a uid of its own, and returns it. */
    JsonObject addLog(Chat chat, String type, String content, JsonObject from) {
        JsonObject row = new JsonObject();
        row.addProperty("id", nextLogId++);
        row.addProperty("uid", UUID.randomUUID().toString());
        row.addProperty("chatId", chat.id);
        row.addProperty("type", type);
        row.addProperty("content", content);
        row.addProperty("isPublic", true);
        row.addProperty("createdAt", now());
        row.add("user", from);
        chat.log.add(row);
        return row;
    }

    /** Adds an operation row (type "log", e.g. operate "accept_chat") by an agent. */
    JsonObject addOperation(Chat chat, String operate, String content, JsonObject agent) {
        JsonObject row = addLog(chat, "log", content, agent);
        row.addProperty("operate", operate);
        return row;
    }

    /** The user's chat that waits or is served, or null. */
    Chat liveChat(User u) {
        for (Chat chat : chats.values()) {
            if (chat.user.id.equals(u.id) && chat.live()) {
                return chat;
            }
        }
        return null;
    }

    /** How many waiting chats came before this one (0 = next in line); null when it does not wait. */
    Integer queuePosition(Chat chat) {
        if (!chat.status.equals("new")) {
            return null;
        }
        return (int) chats.values().stream().filter(c -> c.status.equals("new") && c.id < chat.id).count();
    }

    /** The seed's agent with this id (seed "agents"); null → the first, who also speaks in chat_message. */
    JsonObject agent(Integer id) throws ApiError {
        for (JsonObject agent : seedList("agents")) {
            if (id == null || id == agent.get("id").getAsInt()) {
                return agent;
            }
        }
        throw ApiError.notFound("no agent " + id);
    }

    // ---- chat assignment and work hours (seed "assignRules", "workHours") ----

    JsonObject rule(String uid) throws ApiError {
        for (JsonObject rule : seedList("assignRules")) {
            if (rule.get("uid").getAsString().equals(uid)) {
                return rule;
            }
        }
        throw ApiError.notFound("no assign rule " + uid);
    }

    /** The first rule of the channel whose userGroup, if it names one, is the user's. */
    JsonObject matchRule(User u, String channelUid) throws ApiError {
        for (JsonObject rule : seedList("assignRules")) {
            String group = rule.has("userGroup") ? rule.get("userGroup").getAsString() : null;
            if (rule.get("channelUid").getAsString().equals(channelUid) && (group == null || group.equals(u.group))) {
                return rule;
            }
        }
        throw ApiError.notFound("no assign rule for channel " + channelUid + " and user " + u.id);
    }

    /** True when now falls in the rule's work hours {timeZone, days (1 = Monday), from, to ("24:00")}. */
    boolean inWorkHours(JsonObject rule) {
        String uid = rule.get("workHoursUid").getAsString();
        JsonObject hours = seedList("workHours").stream().filter(h -> h.get("uid").getAsString().equals(uid))
                .findFirst().orElseThrow(() -> new IllegalStateException("rule names unknown work hours " + uid));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(hours.get("timeZone").getAsString()));
        int minute = now.getHour() * 60 + now.getMinute();
        boolean today = false;
        for (JsonElement day : hours.getAsJsonArray("days")) {
            today |= day.getAsInt() == now.getDayOfWeek().getValue();
        }
        return today && minutes(hours, "from") <= minute && minute < minutes(hours, "to");
    }

    private static int minutes(JsonObject hours, String key) {
        String[] hm = hours.get(key).getAsString().split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    /** The robot's seeded answers {question, keywords, answer, articleIds} (seed "robotKnowledge"). */
    List<JsonObject> robotAnswers() {
        return list(seed.getAsJsonObject("robotKnowledge"), "answers");
    }

    /** The seed's list under this key (empty when absent). */
    List<JsonObject> seedList(String key) {
        return list(seed, key);
    }

    private static List<JsonObject> list(JsonObject parent, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (parent != null && parent.has(key)) {
            for (JsonElement item : parent.getAsJsonArray(key)) {
                out.add(item.getAsJsonObject());
            }
        }
        return out;
    }

    /** A new ticket of the requester (e.g. from a chat), status "open", numbered after the highest. */
    Ticket addTicket(User requester, String subject) {
        Ticket t = new Ticket();
        t.id = tickets.stream().mapToInt(x -> x.id).max().orElse(1000) + 1;
        t.no = tickets.stream().mapToInt(x -> x.no).max().orElse(1000) + 1;
        t.subject = subject;
        t.status = "open";
        t.priority = "normal";
        t.priorityname = "Normal";
        t.createdAt = now();
        t.updatedAt = t.createdAt;
        t.via = new JsonObject();
        t.via.addProperty("source", "Chat");
        t.requester = requester;
        t.group = requester.group;
        tickets.add(t);
        return t;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
