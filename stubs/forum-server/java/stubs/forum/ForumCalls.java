package stubs.forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The stub forum's XML-RPC methods (listed in ForumServer), answered from a ForumStore. The
 * signed-in user belongs to the HTTP session that the calling thread serves (see ForumServer).
 */
public class ForumCalls implements XmlRpcHandlerMapping {
    private static final List<String> METHODS = Arrays.asList("get_config", "get_forum", "login",
            "get_user_info", "get_topic", "get_subscribed_topic", "get_subscribed_forum",
            "subscribe_topic", "unsubscribe_topic", "get_participated_topic", "get_unread_topic",
            "get_latest_topic", "search_topic", "get_user_topic", "get_user_reply_post",
            "get_conversations", "new_topic", "new_conversation");

    private final ForumStore store;
    /** Session id -> signed-in user id ("" while signed out). */
    private final Map<String, String> sessions = new HashMap<>();
    private final ThreadLocal<String> currentSession = new ThreadLocal<>();

    public ForumCalls(ForumStore store) {
        this.store = store;
    }

    /**
     * The session of the request this thread serves: the one named, if known, else a new one.
     */
    public synchronized String openSession(String sessionId) {
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionId, "");
        }
        currentSession.set(sessionId);
        return sessionId;
    }

    public void closeSession() {
        currentSession.remove();
    }

    public XmlRpcHandler getHandler(final String name) throws XmlRpcNoSuchHandlerException {
        if (!METHODS.contains(name)) {
            throw new XmlRpcNoSuchHandlerException("No such method: " + name);
        }
        return new XmlRpcHandler() {
            public Object execute(XmlRpcRequest request) throws XmlRpcException {
                Object[] params = new Object[request.getParameterCount()];
                for (int i = 0; i < params.length; i++) {
                    params[i] = request.getParameter(i);
                }
                synchronized (ForumCalls.this) {
                    return call(name, params);
                }
            }
        };
    }

    private Object call(String name, Object[] p) {
        ForumStore.User user = store.users.get(sessions.get(currentSession.get()));
        switch (name) {
            case "get_config":
                return new HashMap<>(store.config);
            case "get_forum":
                return ok("forums", forumTree(store.rootForums, user));
            case "login":
                return login(text(p, 0), text(p, 1));
            case "get_user_info":
                return user == null ? failed("You are not signed in.") : userStruct(ok(), user);
            case "get_topic":
                return topicPage(forumTopics(text(p, 0), text(p, 3)), number(p, 1), number(p, 2), user);
            case "get_subscribed_topic":
                return user == null ? failed("Sign in to see your subscriptions.")
                        : topicPage(subscribedTopics(user), number(p, 0), number(p, 1), user);
            case "get_subscribed_forum":
                return user == null ? failed("Sign in to see your subscriptions.") : subscribedForums(user);
            case "subscribe_topic":
                return subscribe(user, text(p, 0), true);
            case "unsubscribe_topic":
                return subscribe(user, text(p, 0), false);
            case "get_participated_topic":
                return userTopics(who(p, 0, 4, user), user, number(p, 1), number(p, 2), true);
            case "get_unread_topic":
                return user == null ? failed("Sign in to see unread topics.")
                        : topicPage(unreadTopics(), number(p, 0), number(p, 1), user);
            case "get_latest_topic":
                return topicPage(latestTopics(), number(p, 0), number(p, 1), user);
            case "search_topic":
                return search(text(p, 0), number(p, 1), number(p, 2), user);
            case "get_user_topic":
                return userTopics(who(p, 0, 1, user), user, 0, 49, false);
            case "get_user_reply_post":
                return userReplies(who(p, 0, 1, user), user);
            case "get_conversations":
                return user == null ? failed("Sign in to read your conversations.")
                        : conversations(user, number(p, 0), number(p, 1));
            case "new_topic":
                return newTopic(user, text(p, 0), text(p, 1), text(p, 2));
            default:
                return newConversation(user, p.length > 0 ? (Object[]) p[0] : new Object[0], text(p, 1), text(p, 2));
        }
    }

    private Map<String, Object> login(String name, String password) {
        String session = currentSession.get();
        sessions.put(session, "");
        ForumStore.User user = store.findUser(null, name);
        if (user == null) {
            return failed("There is no user named " + name + ".");
        }
        if (!user.password.equals(password)) {
            return failed("Incorrect password for " + user.name + ".");
        }
        sessions.put(session, user.id);
        return userStruct(ok(), user);
    }

    private List<Object> forumTree(List<ForumStore.Forum> forums, ForumStore.User user) {
        List<Object> list = new ArrayList<>();
        for (ForumStore.Forum forum : forums) {
            Map<String, Object> struct = forumStruct(forum, user);
            if (!forum.children.isEmpty()) {
                struct.put("child", forumTree(forum.children, user));
            }
            list.add(struct);
        }
        return list;
    }

    private Map<String, Object> forumStruct(ForumStore.Forum forum, ForumStore.User user) {
        Map<String, Object> struct = new HashMap<>();
        struct.put("forum_id", forum.id);
        struct.put("parent_id", forum.parentId);
        struct.put("forum_name", bytes(forum.name));
        struct.put("description", bytes(forum.description));
        struct.put("sub_only", forum.subOnly);
        struct.put("is_protected", forum.isProtected);
        boolean newPost = false;
        for (ForumStore.Topic topic : store.topics) {
            newPost |= user != null && topic.forumId.equals(forum.id) && topic.newPost;
        }
        struct.put("new_post", newPost);
        if (forum.url.length() > 0) {
            struct.put("url", forum.url);
        }
        return struct;
    }

    private List<ForumStore.Topic> forumTopics(String forumId, String mode) {
        String kind = "TOP".equals(mode) || "ANN".equals(mode) ? mode : "";
        List<ForumStore.Topic> list = new ArrayList<>();
        for (ForumStore.Topic topic : store.topics) {
            if (topic.forumId.equals(forumId) && topic.kind.equals(kind)) {
                list.add(topic);
            }
        }
        return ForumStore.byDate(list);
    }

    private List<ForumStore.Topic> subscribedTopics(ForumStore.User user) {
        List<ForumStore.Topic> list = new ArrayList<>();
        for (ForumStore.Topic topic : store.topics) {
            if (user.topicSubscriptions.contains(topic.id) && !topic.deleted) {
                list.add(topic);
            }
        }
        return ForumStore.byDate(list);
    }

    private List<ForumStore.Topic> unreadTopics() {
        List<ForumStore.Topic> list = new ArrayList<>();
        for (ForumStore.Topic topic : store.topics) {
            // Unread is one newPost flag on the topic, shared by every signed-in user, and nothing
            // in these calls ever clears it. A real forum server tracks read state per user.
            if (topic.newPost && !topic.deleted) {
                list.add(topic);
            }
        }
        return ForumStore.byDate(list);
    }

    private List<ForumStore.Topic> latestTopics() {
        List<ForumStore.Topic> list = new ArrayList<>();
        for (ForumStore.Topic topic : store.topics) {
            if (!topic.deleted && !topic.kind.equals("ANN")) {
                list.add(topic);
            }
        }
        return ForumStore.byDate(list);
    }

    private Map<String, Object> subscribedForums(ForumStore.User user) {
        List<Object> list = new ArrayList<>();
        for (ForumStore.Forum forum : store.forums.values()) {
            if (user.forumSubscriptions.contains(forum.id)) {
                list.add(forumStruct(forum, user));
            }
        }
        Map<String, Object> result = ok("forums", list);
        result.put("total_forums_num", list.size());
        return result;
    }

    private Map<String, Object> subscribe(ForumStore.User user, String topicId, boolean subscribe) {
        if (user == null) {
            return failed("Sign in to subscribe to topics.");
        }
        if (store.findTopic(topicId) == null) {
            return failed("There is no topic " + topicId + ".");
        }
        if (subscribe) {
            user.topicSubscriptions.add(topicId);
        } else {
            user.topicSubscriptions.remove(topicId);
        }
        return ok();
    }

    private Map<String, Object> search(String query, int start, int end, ForumStore.User user) {
        if (user == null && !Boolean.TRUE.equals(store.config.get("guest_search"))) {
            return failed("Sign in to search.");
        }
        String needle = query.toLowerCase();
        List<ForumStore.Topic> list = new ArrayList<>();
        for (ForumStore.Topic topic : store.topics) {
            if (!topic.deleted && needle.length() > 0 && (topic.title.toLowerCase().contains(needle)
                    || topic.content.toLowerCase().contains(needle))) {
                list.add(topic);
            }
        }
        return topicPage(ForumStore.byDate(list), start, end, user);
    }

    /**
     * The user that a call names by name or id; with neither given, the signed-in one.
     */
    private ForumStore.User who(Object[] p, int nameIndex, int idIndex, ForumStore.User user) {
        String name = text(p, nameIndex);
        String id = text(p, idIndex);
        return name.length() == 0 && id.length() == 0 ? user : store.findUser(id, name);
    }

    /**
     * The topics that a user started (and, when participated, also those they replied to).
     */
    private Map<String, Object> userTopics(ForumStore.User who, ForumStore.User user, int start, int end, boolean participated) {
        if (who == null) {
            return failed("There is no such user.");
        }
        List<ForumStore.Topic> list = new ArrayList<>();
        for (ForumStore.Topic topic : store.topics) {
            if (!topic.deleted && (topic.authorId.equals(who.id) || participated && topic.repliers.contains(who.id))) {
                list.add(topic);
            }
        }
        return topicPage(ForumStore.byDate(list), start, end, user);
    }

    private Map<String, Object> userReplies(ForumStore.User who, ForumStore.User user) {
        if (who == null) {
            return failed("There is no such user.");
        }
        List<ForumStore.Topic> replied = new ArrayList<>();
        for (ForumStore.Topic topic : store.topics) {
            if (!topic.deleted && topic.repliers.contains(who.id)) {
                replied.add(topic);
            }
        }
        List<Object> list = new ArrayList<>();
        // One entry per topic the user replied in, built from the topic itself with the user's
        // name added, rather than one per reply post; the reply's own text and time never appear.
        for (ForumStore.Topic topic : ForumStore.byDate(replied)) {
            Map<String, Object> struct = topicStruct(topic, user);
            struct.put("post_author_name", bytes(who.name));
            list.add(struct);
        }
        return ok("topics", list);
    }

    private Map<String, Object> topicPage(List<ForumStore.Topic> topics, int start, int end, ForumStore.User user) {
        List<Object> list = new ArrayList<>();
        for (ForumStore.Topic topic : page(topics, start, end)) {
            list.add(topicStruct(topic, user));
        }
        Map<String, Object> result = ok("topics", list);
        result.put("total_topic_num", topics.size());
        return result;
    }

    private Map<String, Object> topicStruct(ForumStore.Topic topic, ForumStore.User user) {
        ForumStore.User author = store.users.get(topic.authorId);
        Map<String, Object> struct = new HashMap<>();
        struct.put("forum_id", topic.forumId);
        struct.put("topic_id", topic.id);
        struct.put("topic_title", bytes(topic.title));
        struct.put("topic_author_id", topic.authorId);
        struct.put("topic_author_name", bytes(author.name));
        struct.put("icon_url", author.iconUrl);
        struct.put("short_content", bytes(topic.content.length() > 100 ? topic.content.substring(0, 100) : topic.content));
        struct.put("last_reply_time", topic.date);
        struct.put("reply_number", topic.replies);
        struct.put("view_number", topic.views);
        struct.put("new_post", user != null && topic.newPost);
        struct.put("is_closed", topic.closed);
        struct.put("is_deleted", topic.deleted);
        struct.put("is_subscribed", user != null && user.topicSubscriptions.contains(topic.id));
        struct.put("can_reply", user != null && !topic.closed);
        return struct;
    }

    private Map<String, Object> conversations(ForumStore.User user, int start, int end) {
        List<ForumStore.Conversation> mine = new ArrayList<>();
        for (ForumStore.Conversation conversation : store.conversations) {
            if (conversation.participants.contains(user.id)) {
                mine.add(0, conversation);
            }
        }
        List<Object> list = new ArrayList<>();
        for (ForumStore.Conversation conversation : page(mine, start, end)) {
            Map<String, Object> participants = new HashMap<>();
            for (String id : conversation.participants) {
                participants.put(id, userStruct(new HashMap<String, Object>(), store.users.get(id)));
            }
            Map<String, Object> struct = new HashMap<>();
            struct.put("conv_id", conversation.id);
            struct.put("conv_title", bytes(conversation.title));
            struct.put("last_user_id", conversation.lastUserId);
            struct.put("last_conv_time", conversation.date);
            struct.put("participants", participants);
            list.add(struct);
        }
        Map<String, Object> result = ok("list", list);
        result.put("conversation_count", mine.size());
        return result;
    }

    private Map<String, Object> newTopic(ForumStore.User user, String forumId, String subject, String text) {
        if (user == null) {
            return failed("Sign in to post.");
        }
        ForumStore.Forum forum = store.forums.get(forumId);
        if (forum == null || forum.subOnly || forum.url.length() > 0) {
            return failed("Topics can't be posted in this forum.");
        }
        if (subject.trim().length() == 0) {
            return failed("The subject is empty.");
        }
        ForumStore.Topic topic = new ForumStore.Topic();
        topic.id = store.newId();
        topic.forumId = forumId;
        topic.title = subject;
        topic.content = text;
        topic.authorId = user.id;
        topic.kind = "";
        topic.date = new Date();
        store.topics.add(topic);
        Map<String, Object> result = ok();
        result.put("topic_id", topic.id);
        return result;
    }

    private Map<String, Object> newConversation(ForumStore.User user, Object[] names, String subject, String text) {
        if (user == null) {
            return failed("Sign in to write a message.");
        }
        ForumStore.Conversation conversation = new ForumStore.Conversation();
        conversation.participants.add(user.id);
        for (Object name : names) {
            ForumStore.User recipient = store.findUser(null, text(new Object[] {name}, 0));
            if (recipient == null) {
                return failed("There is no user named " + text(new Object[] {name}, 0) + ".");
            }
            if (!conversation.participants.contains(recipient.id)) {
                conversation.participants.add(recipient.id);
            }
        }
        if (conversation.participants.size() < 2) {
            return failed("Name at least one recipient.");
        }
        conversation.id = store.newId();
        conversation.title = subject;
        conversation.text = text;
        conversation.lastUserId = user.id;
        conversation.date = new Date();
        store.conversations.add(conversation);
        Map<String, Object> result = ok();
        result.put("conv_id", conversation.id);
        return result;
    }

    private static Map<String, Object> userStruct(Map<String, Object> struct, ForumStore.User user) {
        struct.put("user_id", user.id);
        struct.put("username", bytes(user.name));
        struct.put("icon_url", user.iconUrl);
        return struct;
    }

    private static <T> List<T> page(List<T> list, int start, int end) {
        if (start < 0 || start >= list.size() || end < start) {
            return Collections.emptyList();
        }
        return list.subList(start, Math.min(end + 1, list.size()));
    }

    private static Map<String, Object> ok() {
        Map<String, Object> result = new HashMap<>();
        result.put("result", true);
        result.put("result_text", bytes(""));
        return result;
    }

    private static Map<String, Object> ok(String key, Object value) {
        Map<String, Object> result = ok();
        result.put(key, value);
        return result;
    }

    private static Map<String, Object> failed(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("result", false);
        result.put("result_text", bytes(message));
        return result;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A parameter sent as base64 or as a string; "" when missing. */
    private static String text(Object[] params, int index) {
        Object value = index < params.length ? params[index] : null;
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? "" : value.toString();
    }

    private static int number(Object[] params, int index) {
        Object value = index < params.length ? params[index] : null;
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(text(params, index));
    }
}
