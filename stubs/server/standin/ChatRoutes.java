// Stand-in for the SDK's cloud server: chat routes (assignment, work hours, robot, messages, log, queue, evaluation).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import standin.TenantState.Article;
import standin.TenantState.Chat;
import standin.TenantState.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Routes behind the SDK's ChatHttp. The seeded assign rules ("assignRules": channel, optional user
 * group, handler "robot" or "agents", work hours) decide where a new chat goes. Until a chat
 * exists the SDK sends the user's text to preChatMessage: the robot answers it from
 * "robotKnowledge" and the help center, while with agents (or a transfer keyword of a robot rule)
 * it opens a waiting chat; a user with a live chat always writes into that one. Rows the SDK
 * shows as the robot's carry replyMessage, with "{{guide_menu}}" before a menu and
 * "{{article_list}}" before articles.
 */
final class ChatRoutes {
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList("what", "when", "where", "which",
            "with", "have", "does", "this", "that", "there", "your", "from", "about", "please", "hello", "thanks"));

    private ChatRoutes() {
    }

    static void register(Router r, TenantState s) {
        // {userId, channelUid} → the uid of the first rule of the channel that fits the user
        r.user("POST", "/api2/TalkApi.matchChatAssignRule", c -> {
            sameUser(c, c.integer("userId"));
            return s.matchRule(c.user, c.need("channelUid")).get("uid").getAsString();
        });

        // {ruleUid, channelUid, userId} → the rule's welcome row in its work hours, else its offline row
        r.user("POST", "/api2/TalkApi.checkWorkTime", c -> {
            sameUser(c, c.integer("userId"));
            JsonObject rule = rule(s, c);
            if (!s.inWorkHours(rule)) {
                return offline(s, rule);
            }
            JsonObject row = reply(s, rule, text(rule, "onlineGuideWelcome"), true);
            if (robot(rule)) {
                row.add("menu", menu(s.robotAnswers()));
            } else {
                row.addProperty("turnReply", text(rule, "onlineGuideReply"));
            }
            return row;
        });

        r.user("POST", "/api2/OpenRobotApi.findRobotById", c -> s.seed.getAsJsonObject("robot"));
        r.user("POST", "/api2/OpenChatEvaluateConfigApi.findEvaluateConfig",
                c -> s.seed.getAsJsonObject("chatEvaluateConfig"));

        // ChatRobotReply {userId, channelUid, messageUid, message, source, ruleUid} → the robot's
        // answer, the offline row, or the queue row of the chat the message opened (with chatId)
        r.user("POST", "/api2/TalkApi.preChatMessage", c -> {
            sameUser(c, c.integer("userId"));
            JsonObject rule = rule(s, c);
            String message = c.need("message").trim();
            if (message.isEmpty()) {
                throw ApiError.business("the message is empty");
            }
            if (!s.inWorkHours(rule)) {
                return offline(s, rule);
            }
            Chat chat = s.liveChat(c.user);
            if (chat == null && robot(rule) && !mentions(normal(message), strings(rule, "transferKeywords"))) {
                return robotAnswer(s, rule, message);
            }
            if (chat == null) {
                chat = s.chat(c.user, null);
            }
            userRow(s, chat, c.user, c.str("messageUid"), "text", message);
            JsonObject row = new JsonObject();
            row.addProperty("type", "log");
            row.addProperty("operate", "line_up");
            row.addProperty("replyMessage", text(rule, "onlineGuideReply"));
            row.addProperty("online", true);
            row.addProperty("isWorktime", true);
            row.addProperty("chatId", chat.id);
            Integer position = s.queuePosition(chat);
            row.addProperty("queueCount", position == null ? 0 : position);
            row.addProperty("createdAt", TenantState.now());
            return row;
        });

        // {userId, chatId, chatLog} → stored in the live chat's log as the user's row (once per uid)
        r.user("POST", "/api2/TalkApi.sendChatMessage", c -> {
            sameUser(c, c.integer("userId"));
            Chat chat = chat(c, s);
            if (!chat.live()) {
                throw ApiError.business("chat " + chat.id + " is " + chat.status);
            }
            JsonObject log = c.obj("chatLog");
            if (log == null) {
                throw ApiError.business("missing \"chatLog\"");
            }
            String type = str(log, "type") == null ? "text" : str(log, "type");
            String content = str(log, "content");
            switch (type) {
                case "text":
                case "html":
                    if (content == null || content.trim().isEmpty()) {
                        throw ApiError.business("a message of type " + type + " needs content");
                    }
                    break;
                case "image":
                case "video":
                case "audio":
                case "file":
                    if (!log.has("attachment") || !log.get("attachment").isJsonObject()) {
                        throw ApiError.business("a message of type " + type + " needs an attachment");
                    }
                    break;
                case "location":
                    if (str(log, "msgLatitude") == null || str(log, "msgLongitude") == null) {
                        throw ApiError.business("a location message needs msgLatitude and msgLongitude");
                    }
                    break;
                default:
                    throw ApiError.business("a user cannot send a \"" + type + "\" message");
            }
            JsonObject row = userRow(s, chat, c.user, str(log, "uid"), type, content);
            for (String key : new String[] {"attachment", "msgAddress", "msgLatitude", "msgLongitude"}) {
                if (log.has(key) && !log.get(key).isJsonNull() && !row.has(key)) {
                    row.add(key, log.get(key).deepCopy());
                }
            }
            return null;
        });

        // ?include_fields=status,ticket.id,ticket.status,id,deleted
        r.user("GET", "/api/v1/chats/{chatId}.json", c -> {
            Chat chat = s.chat(c.user, id(c.pathVar("chatId")));
            return Json.project(Json.OUT.toJsonTree(chat), c.query("include_fields"));
        });

        // {page, chatId, sort: asc | desc, lastId?} → the chat's rows by id, only those after lastId when given
        r.user("POST", "/api2/ChatLogApi.listChatLog", c -> {
            Chat chat = chat(c, s);
            Integer lastId = c.integer("lastId");
            String sort = c.str("sort") == null ? "asc" : c.str("sort").toLowerCase(Locale.ROOT);
            if (!sort.equals("asc") && !sort.equals("desc")) {
                throw ApiError.business("unknown sort " + c.str("sort"));
            }
            Comparator<JsonObject> byId = Comparator.comparingInt(row -> row.get("id").getAsInt());
            List<JsonObject> rows = chat.log.stream()
                    .filter(row -> lastId == null || row.get("id").getAsInt() > lastId)
                    .sorted(sort.equals("asc") ? byId : byId.reversed())
                    .collect(Collectors.toList());
            return Paging.from(c, 9999, null).apply(rows);
        });

        // {chatId} → how many waiting chats are ahead (0 = next); no result when the chat does not wait
        r.user("POST", "/api2/TalkApi.refreshWaitingQueue", c -> s.queuePosition(chat(c, s)));

        // {chatId, userId, chatEvaluation: Evaluate} → stored once, for a closed chat of the user
        r.user("POST", "/api2/TalkApi.chatEvaluation", c -> {
            sameUser(c, c.integer("userId"));
            Chat chat = chat(c, s);
            JsonObject evaluation = c.obj("chatEvaluation");
            if (evaluation == null) {
                throw ApiError.business("missing \"chatEvaluation\"");
            }
            JsonObject config = s.seed.getAsJsonObject("chatEvaluateConfig");
            if (config == null || !config.has("open") || !config.get("open").getAsBoolean()) {
                throw ApiError.business("chat evaluation is turned off");
            }
            if (!chat.status.equals("closed")) {
                throw ApiError.business("chat " + chat.id + " is " + chat.status + ", not closed");
            }
            if (chat.evaluate != null) {
                throw ApiError.business("chat " + chat.id + " is already evaluated");
            }
            chat.evaluate = evaluation.deepCopy();
            chat.evaluate.add("evaluator", Json.OUT.toJsonTree(c.user));
            return null;
        });
    }

    /**
     * The robot's answer: the seeded answer whose question is the message, else the one with the most
     * keywords in it (a menu on a tie), else help-center articles holding its words, else the miss reply.
     */
    private static JsonObject robotAnswer(TenantState s, JsonObject rule, String message) {
        String text = normal(message);
        List<JsonObject> answers = s.robotAnswers();
        List<JsonObject> best = answers.stream().filter(a -> normal(a.get("question").getAsString()).equals(text))
                .collect(Collectors.toList());
        if (best.isEmpty()) {
            int top = 1;
            for (JsonObject a : answers) {
                int score = (int) strings(a, "keywords").stream().filter(k -> mentions(text, k)).count();
                if (score > top) {
                    top = score;
                    best.clear();
                }
                if (score == top) {
                    best.add(a);
                }
            }
        }
        JsonObject robot = s.seed.getAsJsonObject("robot");
        if (best.size() > 1) {
            String menuReply = s.seed.getAsJsonObject("robotKnowledge").get("menuReply").getAsString();
            JsonObject row = reply(s, rule, menuReply, true);
            row.add("menu", menu(best));
            return row;
        }
        if (best.size() == 1) {
            List<Article> articles = strings(best.get(0), "articleIds").stream()
                    .map(id -> s.articles.get(Integer.valueOf(id))).collect(Collectors.toList());
            return withArticles(reply(s, rule, best.get(0).get("answer").getAsString(), true), articles);
        }
        List<String> words = Arrays.stream(text.split(" "))
                .filter(w -> w.length() >= 4 && !STOP_WORDS.contains(w)).collect(Collectors.toList());
        List<Article> found = s.articles.values().stream()
                .filter(a -> words.stream().anyMatch(w -> mentions(normal(a.title + " " + a.summary), w)))
                .sorted(Comparator.comparingInt((Article a) -> -a.viewCount)).limit(3).collect(Collectors.toList());
        return found.isEmpty() ? reply(s, rule, robot.get("missKnowledgeReply").getAsString(), true)
                : withArticles(reply(s, rule, robot.get("knowledgeReply").getAsString(), true), found);
    }

    /** The rule's offline row: its offline texts, with the recommended help-center articles. */
    private static JsonObject offline(TenantState s, JsonObject rule) {
        List<Article> recommended = s.articles.values().stream().filter(a -> a.recommended && !a.topic.isQuestion())
                .collect(Collectors.toList());
        return withArticles(reply(s, rule, text(rule, "offlineWelcome") + " " + text(rule, "offlineAutomaticReply"),
                false), recommended);
    }

    /** A row the SDK shows as the robot's; robot rules add the robot and, with transfer keywords, its turnReply. */
    private static JsonObject reply(TenantState s, JsonObject rule, String replyMessage, boolean inHours) {
        JsonObject row = new JsonObject();
        row.addProperty("type", "robot");
        row.addProperty("replyMessage", replyMessage);
        row.addProperty("isPublic", true);
        row.addProperty("online", inHours);
        row.addProperty("isWorktime", inHours);
        row.addProperty("robot", robot(rule));
        row.addProperty("createdAt", TenantState.now());
        if (robot(rule)) {
            row.add("sysRobot", s.seed.getAsJsonObject("robot"));
            if (inHours && !strings(rule, "transferKeywords").isEmpty()) {
                row.addProperty("turnReply", s.seed.getAsJsonObject("robot").get("turnReply").getAsString());
            }
        }
        return row;
    }

    private static JsonObject withArticles(JsonObject row, List<Article> articles) {
        if (!articles.isEmpty()) {
            row.addProperty("replyMessage", row.get("replyMessage").getAsString() + "{{article_list}}");
            row.add("articleList", Json.OUT.toJsonTree(articles));
        }
        return row;
    }

    /** Menu items as the SDK sends them back: the text in 【】 becomes the user's next message. */
    private static JsonArray menu(List<JsonObject> answers) {
        JsonArray menu = new JsonArray();
        answers.forEach(a -> menu.add("【" + a.get("question").getAsString() + "】"));
        return menu;
    }

    /** Adds the user's row to the chat, or returns the row already sent with this uid (a retry). */
    private static JsonObject userRow(TenantState s, Chat chat, User u, String uid, String type, String content) {
        for (JsonObject row : chat.log) {
            if (uid != null && row.has("uid") && row.get("uid").getAsString().equals(uid)) {
                return row;
            }
        }
        JsonObject row = s.addLog(chat, type, content, Json.OUT.toJsonTree(u).getAsJsonObject());
        if (uid != null) {
            row.addProperty("uid", uid);
        }
        if (chat.firstMessage == null && content != null) {
            chat.firstMessage = content;
        }
        return row;
    }

    /** The body's chatId, a chat of the caller. */
    private static Chat chat(Call c, TenantState s) throws ApiError {
        c.need("chatId");
        return s.chat(c.user, c.integer("chatId"));
    }

    private static Integer id(String text) throws ApiError {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            throw ApiError.notFound("no chat " + text);
        }
    }

    /** The named rule; it must be of the channel (when given) and, when it names a user group, the caller's. */
    private static JsonObject rule(TenantState s, Call c) throws ApiError {
        String uid = c.need("ruleUid");
        String channelUid = c.str("channelUid");
        JsonObject rule = s.rule(uid);
        if (channelUid != null && !channelUid.equals(rule.get("channelUid").getAsString())) {
            throw ApiError.business("assign rule " + uid + " is not for channel " + channelUid);
        }
        if (rule.has("userGroup") && !rule.get("userGroup").getAsString().equals(c.user.group)) {
            throw ApiError.business("assign rule " + uid + " is not for user " + c.user.id);
        }
        return rule;
    }

    /** A userId in the body must be the token's user (0 or absent: not given). */
    private static void sameUser(Call c, Integer userId) throws ApiError {
        if (userId != null && userId != 0 && !userId.equals(c.user.id)) {
            throw new ApiError("permission_denied", "userId " + userId + " is not the caller (" + c.user.id + ")");
        }
    }

    private static boolean robot(JsonObject rule) {
        return rule.get("handler").getAsString().equals("robot");
    }

    private static String text(JsonObject rule, String key) {
        return rule.has(key) ? rule.get(key).getAsString() : "";
    }

    private static String str(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static List<String> strings(JsonObject o, String key) {
        JsonArray array = o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
        List<String> out = new ArrayList<>();
        array.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    /** Lower case, words split by single spaces, no punctuation. */
    private static String normal(String text) {
        return text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** True when a normalised text holds any of the phrases at the start of a word ("refund" in "refunds"). */
    private static boolean mentions(String normalText, List<String> phrases) {
        return phrases.stream().anyMatch(p -> mentions(normalText, p));
    }

    private static boolean mentions(String normalText, String phrase) {
        return !normal(phrase).isEmpty() && (" " + normalText).contains(" " + normal(phrase));
    }
}
