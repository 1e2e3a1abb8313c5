/*
 * Turns the screens' forum requests into XML-RPC calls, and the answers into the app's data types.
 * Each public method gets the module's session and client through getSession and client(). It
 * sends the call through call() and reads the answer with the static converters struct, array,
 * text, flag, number and date. List methods throw on a refused call through checked(); the
 * AsyncResult and SubscribeResult methods return the refusal with the server's text instead. The
 * sessions, the subscribed-forum cache, the client and its sign-in flag are shared across threads,
 * so session creation and client replacement are synchronized.
 */
package app.core.service;

import android.content.Context;

import app.core.api.result.AsyncResult;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumSession;
import app.core.data.forum.ForumTopic;
import app.core.data.forum.ForumUser;

import de.timroes.axmlrpc.XMLRPCClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The forum client: it calls the forum's mobile API over XML-RPC (the calls and their structs are
 * listed in the stub server, stubs/forum-server, ForumServer). One ForumSession per module id;
 * one XML-RPC client at a time (initClient), whose cookies keep the sign-in. Pages are numbered
 * from 0.
 */
public class ForumManager {
    // Untyped XML-RPC values are strings (the spec's default; Apache's server writes them so).
    private static final int CLIENT_FLAGS = XMLRPCClient.FLAGS_ENABLE_COOKIES | XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING;

    /**
     * Asked anew at each use, so an address changed in the settings reaches the client at the next
     * call.
     */
    private final ForumUrlProvider urlProvider;
    /**
     * A session is made on first request and never removed; signIn's loop reads the map without
     * the lock.
     */
    private final Map<Long, ForumSession> sessions = new ConcurrentHashMap<>();
    /**
     * Subscribed forums per module, kept until clearSubscribedTopics drops them.
     */
    private final Map<Long, List<ForumItem>> subscribedForums = new ConcurrentHashMap<>();
    /**
     * One client serves every module; asking for a module on another forum replaces it, and its
     * cookies and sign-in go with it.
     */
    private volatile XMLRPCClient client;
    /**
     * Whether the current client is signed in: initClient resets it, signIn sets it, and loadUser
     * clears it when get_user_info is refused.
     */
    private volatile boolean signedIn;
    // The module a sign-in goes to when no client is there yet: the one last asked for.
    private volatile long lastModuleId = -1;

    public ForumManager(Context context, ForumUrlProvider urlProvider) {
        this.urlProvider = urlProvider;
    }

    /**
     * Every call records the module as lastModuleId, so the module last touched through any method
     * is the one that a sign-in with no client goes to. siteUrl is read only when the session is
     * made; initSession refreshes it.
     */
    public ForumSession getSession(long moduleId) {
        // The lock makes the look-up and the put one step, so two threads never make two sessions
        // for one module.
        synchronized (sessions) {
            lastModuleId = moduleId;
            ForumSession session = sessions.get(moduleId);
            if (session == null) {
                session = new ForumSession();
                session.moduleId = moduleId;
                session.siteUrl = urlProvider.getSiteUrl(moduleId);
                sessions.put(moduleId, session);
            }
            return session;
        }
    }

    /** The forum with that id from the loaded forum list, null when unknown or not loaded. */
    public ForumItem getForumItem(long moduleId, String forumId) {
        // getSession makes an empty session for an unknown module, so the result is null until
        // loadForums has run.
        List<ForumItem> forums = getSession(moduleId).forums;
        if (forums != null) {
            for (ForumItem forum : forums) {
                if (forum.id.equals(forumId)) {
                    return forum;
                }
            }
        }
        return null;
    }

    /** Makes sure the module has its session, with the site address as the settings give it now. */
    public void initSession(long moduleId) {
        // The client is left alone: the next call compares the new endpoint with the client's
        // address and replaces the client if they differ.
        getSession(moduleId).siteUrl = urlProvider.getSiteUrl(moduleId);
    }

    public boolean isClientInitialized() {
        return client != null;
    }

    /**
     * A new client for that endpoint, signed out. The smiley address is not needed: nothing here
     * shows post bodies.
     */
    public synchronized void initClient(String forumUrl, String smileyUrl) {
        try {
            // Each client has its own cookie store, so a new client starts without a sign-in
            // cookie.
            client = new XMLRPCClient(new URL(forumUrl), CLIENT_FLAGS);
        } catch (MalformedURLException e) {
            // Turned into an unchecked exception, which then comes out of whatever call needed the
            // client.
            throw new IllegalArgumentException("Not a forum address: " + forumUrl, e);
        }
        signedIn = false;
    }

    public void loadConfig(long moduleId) throws Exception {
        // Stored without checked(): the config struct carries no "result", and ForumSession reads
        // its flags.
        getSession(moduleId).config = call(moduleId, "get_config");
    }

    /** The forum tree as a flat list: each forum's forumId names its parent. */
    public void loadForums(long moduleId) throws Exception {
        Map<String, Object> result = checked(call(moduleId, "get_forum"));
        List<ForumItem> forums = new ArrayList<>();
        // "-1" is the parent of top-level forums: forum 3 with child 5 gives 3 (parent -1), then 5
        // (parent 3).
        addForums(forums, result.get("forums"), "-1");
        getSession(moduleId).forums = forums;
    }

    public void clearSessionCache(long moduleId) {
        ForumSession session = getSession(moduleId);
        // The forums and the client stay; loadConfig and loadUser fill in again what is cleared
        // here.
        session.config = null;
        session.user = null;
    }

    public void clearForumCache(long moduleId) {
        getSession(moduleId).forums = null;
    }

    public boolean isAuthenticated() {
        return client != null && signedIn;
    }

    /**
     * Signs the client in; a refusal comes back unsuccessful with the server's message. Sessions
     * on the same forum take the signed-in user.
     */
    public AsyncResult<ForumUser> signIn(String userName, String password) throws Exception {
        if (userName == null || userName.length() == 0) {
            // An empty name is refused without calling the server and leaves the sign-in state as
            // it was.
            return new AsyncResult<>(false, null, null);
        }
        // The current client is used, whatever its forum; only when there is none is one made for
        // lastModuleId.
        XMLRPCClient current = client != null ? client : client(lastModuleId);
        // Name and password go as UTF-8 bytes, which XML-RPC sends as base64; a null password goes
        // as zero bytes.
        Map<String, Object> result = struct(current.call("login", bytes(userName), bytes(password)));
        // A refusal also marks the client signed out, even when it was signed in before.
        signedIn = succeeded(result);
        if (!signedIn) {
            return new AsyncResult<>(false, text(result.get("result_text")), null);
        }
        ForumUser user = user(result);
        for (ForumSession session : sessions.values()) {
            // Only sessions whose endpoint matches this client's address get the user; sessions of
            // other forums keep theirs.
            if (urlProvider.getForumUrl(session).equals(current.getURL().toString())) {
                session.user = user;
            }
        }
        return new AsyncResult<>(true, text(result.get("result_text")), user);
    }

    /** The session's user: the signed-in one from the server, else a guest (no userId). */
    public void loadUser(long moduleId) throws Exception {
        ForumUser user = new ForumUser();
        // Without a sign-in no call is made, and the session gets a guest.
        if (isAuthenticated()) {
            Map<String, Object> result = call(moduleId, "get_user_info");
            if (succeeded(result)) {
                user = user(result);
            } else {
                // A refused get_user_info marks the client signed out, so the session also ends up
                // with a guest.
                signedIn = false;
            }
        }
        getSession(moduleId).user = user;
    }

    /** One page of a forum's topics; mode "TOP" gives the stickies, "ANN" the announcements. */
    public List<ForumTopic> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
        // Start and end are both inclusive: page 2 with pageSize 20 asks for topics 40 to 59.
        int start = page * pageSize;
        List<ForumTopic> topics = topics(checked(call(moduleId, "get_topic", forumId, start, start + pageSize - 1,
                mode != null ? mode : "")));
        for (ForumTopic topic : topics) {
            // These flags come from the mode asked for, not from the server's struct, so topics
            // from a plain list have both set to false.
            topic.isSticky = "TOP".equals(mode);
            topic.isAnnouncement = "ANN".equals(mode);
        }
        return topics;
    }

    public List<ForumTopic> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topicPage(moduleId, "get_subscribed_topic", page, pageSize);
    }

    /** Drops the kept subscriptions, so the next load asks the server again. */
    public void clearSubscribedTopics(long moduleId) {
        // Drops only the forum list that loadSubscribedForums keeps; subscribed topics are fetched
        // anew on each call.
        subscribedForums.remove(moduleId);
    }

    public void loadSubscribedForums(long moduleId) throws Exception {
        // Loads once per module; later calls keep the first list until it is dropped.
        if (!subscribedForums.containsKey(moduleId)) {
            List<ForumItem> forums = new ArrayList<>();
            addForums(forums, checked(call(moduleId, "get_subscribed_forum")).get("forums"), "-1");
            subscribedForums.put(moduleId, forums);
        }
    }

    public List<ForumItem> getSubscribedForums(long moduleId) {
        // null until loadSubscribedForums has run for the module.
        return subscribedForums.get(moduleId);
    }

    /** With no user named, the server takes the signed-in one. */
    public List<ForumTopic> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        int start = page * pageSize;
        // A null name goes as zero bytes and a null id as an empty string.
        return topics(checked(call(moduleId, "get_participated_topic", bytes(userName), start, start + pageSize - 1,
                "", userId != null ? userId : "")));
    }

    public List<ForumTopic> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topicPage(moduleId, "get_unread_topic", page, pageSize);
    }

    public List<ForumTopic> getLatestTopics(long moduleId, int page, int pageSize) throws Exception {
        return topicPage(moduleId, "get_latest_topic", page, pageSize);
    }

    public AsyncResult<List<ForumTopic>> getTopicsStartedBy(long moduleId, String userName, String userId) throws Exception {
        // A refusal comes back as an unsuccessful result with null data, not as an exception.
        return topicResult(call(moduleId, "get_user_topic", bytes(userName), userId != null ? userId : ""));
    }

    public AsyncResult<List<ForumTopic>> getTopicsRepliedBy(long moduleId, String userName, String userId) throws Exception {
        return topicResult(call(moduleId, "get_user_reply_post", bytes(userName), userId != null ? userId : ""));
    }

    /** Topics whose title or text contains the query. */
    public List<ForumTopic> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        int start = page * pageSize;
        return topics(checked(call(moduleId, "search_topic", bytes(query), start, start + pageSize - 1)));
    }

    public ForumHelper.SubscribeResult subscribeTopic(long moduleId, String topicId) throws Exception {
        // Not checked: a refusal is reported through the result's success and message.
        Map<String, Object> result = call(moduleId, "subscribe_topic", topicId);
        return new ForumHelper.SubscribeResult(succeeded(result), text(result.get("result_text")));
    }

    public ForumHelper.SubscribeResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        Map<String, Object> result = call(moduleId, "unsubscribe_topic", topicId);
        return new ForumHelper.SubscribeResult(succeeded(result), text(result.get("result_text")));
    }

    /** The signed-in user's conversations; each one's users map a user id to the server's struct. */
    public AsyncResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        int start = page * pageSize;
        Map<String, Object> result = call(moduleId, "get_conversations", start, start + pageSize - 1);
        if (!succeeded(result)) {
            return new AsyncResult<>(false, text(result.get("result_text")), null);
        }
        ConversationPage conversations = new ConversationPage();
        // The count across all pages, not the size of this page; 0 when the server sends none.
        conversations.totalCount = number(result.get("conversation_count"));
        conversations.conversations = new ArrayList<>();
        for (Object item : array(result.get("list"))) {
            Map<String, Object> struct = struct(item);
            ForumConversation conversation = new ForumConversation();
            conversation.id = text(struct.get("conv_id"));
            conversation.title = text(struct.get("conv_title"));
            conversation.authorId = text(struct.get("last_user_id"));
            // Kept only when the server sends a struct; anything else leaves users null.
            conversation.users = struct.get("participants") instanceof Map ? struct(struct.get("participants")) : null;
            conversation.date = date(struct.get("last_conv_time"));
            conversations.conversations.add(conversation);
        }
        return new AsyncResult<>(true, text(result.get("result_text")), conversations);
    }

    /** Posts a topic; the data is the new topic's id. */
    public AsyncResult<String> newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        Map<String, Object> result = call(moduleId, "new_topic", forumId, bytes(subject), bytes(text));
        // The id is null when the server's answer has no topic_id.
        return new AsyncResult<>(succeeded(result), text(result.get("result_text")), text(result.get("topic_id")));
    }

    /** Starts a conversation with the users named; the data is the new conversation's id. */
    public AsyncResult<String> newConversation(long moduleId, List<String> recipients, String subject, String text) throws Exception {
        Object[] names = new Object[recipients.size()];
        for (int i = 0; i < names.length; i++) {
            // Each name goes as UTF-8 bytes and the whole set as an XML-RPC array; an empty list
            // sends an empty array.
            names[i] = bytes(recipients.get(i));
        }
        Map<String, Object> result = call(moduleId, "new_conversation", names, bytes(subject), bytes(text));
        return new AsyncResult<>(succeeded(result), text(result.get("result_text")), text(result.get("conv_id")));
    }

    /** The client for the module's forum, made anew when there is none or it serves another address. */
    private synchronized XMLRPCClient client(long moduleId) {
        ForumSession session = getSession(moduleId);
        String forumUrl = urlProvider.getForumUrl(session);
        if (client == null || !client.getURL().toString().equals(forumUrl)) {
            initClient(forumUrl, urlProvider.getSmileyUrl(session));
        }
        return client;
    }

    private Map<String, Object> call(long moduleId, String method, Object... params) throws Exception {
        // Every answer must be a struct; anything else throws from struct().
        return struct(client(moduleId).call(method, params));
    }

    private List<ForumTopic> topicPage(long moduleId, String method, int page, int pageSize) throws Exception {
        int start = page * pageSize;
        return topics(checked(call(moduleId, method, start, start + pageSize - 1)));
    }

    /**
     * The topics are read only from a successful result; a refused one keeps null data.
     */
    private static AsyncResult<List<ForumTopic>> topicResult(Map<String, Object> result) {
        boolean success = succeeded(result);
        return new AsyncResult<>(success, text(result.get("result_text")), success ? topics(result) : null);
    }

    /**
     * A missing or non-list "topics" gives an empty list; isSticky and isAnnouncement stay false
     * here.
     */
    private static List<ForumTopic> topics(Map<String, Object> result) {
        List<ForumTopic> topics = new ArrayList<>();
        for (Object item : array(result.get("topics"))) {
            Map<String, Object> struct = struct(item);
            ForumTopic topic = new ForumTopic();
            topic.forumId = text(struct.get("forum_id"));
            topic.topicId = text(struct.get("topic_id"));
            topic.title = text(struct.get("topic_title"));
            topic.isClosed = flag(struct.get("is_closed"));
            topic.isDeleted = flag(struct.get("is_deleted"));
            topic.replyCount = number(struct.get("reply_number"));
            topic.hasNewPost = flag(struct.get("new_post"));
            topic.viewCount = number(struct.get("view_number"));
            topic.authorName = text(struct.get("topic_author_name"));
            topic.authorDisplayName = text(struct.get("topic_author_display_name"));
            topic.posterName = text(struct.get("post_author_name"));
            topic.likeCount = number(struct.get("like_count"));
            topic.lastPostTime = date(struct.get("last_reply_time"));
            topic.postTime = date(struct.get("post_time"));
            topic.shortContent = text(struct.get("short_content"));
            topic.avatarUrl = text(struct.get("icon_url"));
            topic.isSubscribed = flag(struct.get("is_subscribed"));
            topic.canReply = flag(struct.get("can_reply"));
            topic.canDelete = flag(struct.get("can_delete"));
            topic.canStick = flag(struct.get("can_stick"));
            topic.canClose = flag(struct.get("can_close"));
            topic.canMove = flag(struct.get("can_move"));
            topic.canRename = flag(struct.get("can_rename"));
            topic.canApprove = flag(struct.get("can_approve"));
            topics.add(topic);
        }
        return topics;
    }

    /** Adds the forums and, after each, its "child" forums; parentId stands where the server names none. */
    private static void addForums(List<ForumItem> forums, Object list, String parentId) {
        for (Object item : array(list)) {
            Map<String, Object> struct = struct(item);
            ForumItem forum = new ForumItem();
            forum.id = text(struct.get("forum_id"));
            // A parent_id key wins even when its value is null, and the parent id is then null.
            forum.forumId = struct.containsKey("parent_id") ? text(struct.get("parent_id")) : parentId;
            forum.title = text(struct.get("forum_name"));
            forum.leaf = flag(struct.get("sub_only"));
            forum.unread = flag(struct.get("new_post"));
            String url = text(struct.get("url"));
            // An empty url counts as none, so only link forums keep one.
            forum.url = url != null && url.length() > 0 ? url : null;
            forums.add(forum);
            addForums(forums, struct.get("child"), forum.id);
        }
    }

    /**
     * Missing fields stay null; a struct without user_id gives a user that ForumSession counts as
     * signed out.
     */
    private static ForumUser user(Map<String, Object> struct) {
        ForumUser user = new ForumUser();
        user.userId = text(struct.get("user_id"));
        user.userName = text(struct.get("username"));
        user.iconUrl = text(struct.get("icon_url"));
        return user;
    }

    /** A struct without "result" (get_config) counts as a success. */
    private static boolean succeeded(Map<String, Object> result) {
        // When "result" is present, false, 0, or any text other than "1" or "true" counts as a
        // refusal.
        return !result.containsKey("result") || flag(result.get("result"));
    }

    /** The result, or the server's refusal as an exception with its message. */
    private static Map<String, Object> checked(Map<String, Object> result) throws Exception {
        if (!succeeded(result)) {
            String message = text(result.get("result_text"));
            // An empty or missing result_text gets a general message instead.
            throw new Exception(message != null && message.length() > 0 ? message : "The forum refused the call");
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> struct(Object value) {
        // null fails this check too, so a null answer throws.
        if (!(value instanceof Map)) {
            throw new IllegalStateException("The forum answered " + value + " where a struct belongs");
        }
        return (Map<String, Object>) value;
    }

    private static Object[] array(Object value) {
        if (value instanceof Object[]) {
            return (Object[]) value;
        }
        // Anything else, null included, reads as an empty array, so a missing list gives no items.
        return value instanceof List ? ((List<?>) value).toArray() : new Object[0];
    }

    /** Text the server sends as base64 (UTF-8 bytes) or as a string. */
    private static String text(Object value) {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        // Other values go through toString: Integer 42 gives "42"; null stays null.
        return value != null ? value.toString() : null;
    }

    private static byte[] bytes(String text) {
        // null becomes zero bytes, so the server gets an empty value rather than nothing.
        return (text != null ? text : "").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Booleans count as they are and numbers when non-zero (2 is true); text counts only as "1" or
     * "true" in any case ("2" is false); null is false.
     */
    private static boolean flag(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = text(value);
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static int number(Object value) {
        if (value instanceof Number) {
            // Fractions are cut off: 3.7 gives 3.
            return ((Number) value).intValue();
        }
        try {
            // Text is trimmed, so " 12 " gives 12; null, or text that is not an integer, gives 0.
            return value != null ? Integer.parseInt(text(value).trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Date date(Object value) {
        // Only a value the client has already turned into a Date counts; a date sent as text gives
        // null.
        return value instanceof Date ? (Date) value : null;
    }
}
