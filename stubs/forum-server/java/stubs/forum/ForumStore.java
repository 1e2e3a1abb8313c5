/*
 * Reads the whole seed stream as UTF-8 JSON and fills the public maps and lists in a fixed order:
 * config entries, users keyed by id, the forum tree, topics, per-user subscriptions and
 * conversations. Subscriptions come after users because each one looks up its user by id. The
 * forum tree is read recursively, with top forums getting parent id "0", and every forum is also
 * entered in the flat id map in the order met. Later calls find a user by id first and otherwise
 * by case-insensitive name, find a topic by scanning the list, hand out ids counting up from 1001,
 * and sort a copy of the topics newest first.
 */
package stubs.forum;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The stub forum's data, kept in memory: forums, topics, users with their subscriptions, and
 * conversations, seeded from forum-seed.json. Nothing is written back to the file.
 */
public class ForumStore {
    public static class Forum {
        public String id;
        public String parentId;
        public String name;
        public String description;
        public boolean subOnly;
        public boolean isProtected;
        public String url;
        public List<Forum> children = new ArrayList<>();
    }

    public static class Topic {
        public String id;
        public String forumId;
        public String title;
        public String content;
        public String authorId;
        /** "ANN" (announcement), "TOP" (sticky) or "" (normal). */
        public String kind;
        /** The time of the last post. */
        public Date date;
        public int replies;
        public int views;
        public Set<String> repliers = new HashSet<>();
        public boolean deleted;
        public boolean closed;
        public boolean newPost;
    }

    public static class User {
        public String id;
        public String name;
        public String password;
        public String iconUrl;
        public Set<String> topicSubscriptions = new HashSet<>();
        public Set<String> forumSubscriptions = new HashSet<>();
    }

    public static class Conversation {
        public String id;
        public String title;
        public String text;
        public String lastUserId;
        public Date date;
        public List<String> participants = new ArrayList<>();
    }

    public Map<String, Object> config = new HashMap<>();
    public List<Forum> rootForums = new ArrayList<>();
    public Map<String, Forum> forums = new LinkedHashMap<>();
    public List<Topic> topics = new ArrayList<>();
    public Map<String, User> users = new LinkedHashMap<>();
    public List<Conversation> conversations = new ArrayList<>();
    private int nextId = 1000;

    public static ForumStore load(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        JSONObject seed = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        ForumStore store = new ForumStore();

        JSONObject config = seed.getJSONObject("config");
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            store.config.put(key, config.get(key));
        }
        JSONArray users = seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject json = users.getJSONObject(i);
            User user = new User();
            user.id = json.getString("id");
            user.name = json.getString("name");
            user.password = json.getString("password");
            user.iconUrl = json.optString("icon_url", "");
            store.users.put(user.id, user);
        }
        store.rootForums = store.readForums(seed.getJSONArray("forums"), "0");
        JSONArray topics = seed.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            JSONObject json = topics.getJSONObject(i);
            Topic topic = new Topic();
            topic.id = json.getString("id");
            topic.forumId = json.getString("forum_id");
            topic.title = json.getString("title");
            topic.content = json.getString("content");
            topic.authorId = json.getString("author_id");
            topic.kind = json.optString("kind", "");
            topic.date = parseDate(json.getString("date"));
            topic.replies = json.optInt("replies");
            topic.views = json.optInt("views");
            topic.repliers.addAll(strings(json.optJSONArray("repliers")));
            topic.deleted = json.optBoolean("deleted");
            topic.closed = json.optBoolean("closed");
            topic.newPost = json.optBoolean("new_post");
            store.topics.add(topic);
        }
        JSONArray subscriptions = seed.getJSONArray("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            JSONObject json = subscriptions.getJSONObject(i);
            User user = store.users.get(json.getString("user_id"));
            user.topicSubscriptions.addAll(strings(json.optJSONArray("topics")));
            user.forumSubscriptions.addAll(strings(json.optJSONArray("forums")));
        }
        JSONArray conversations = seed.getJSONArray("conversations");
        for (int i = 0; i < conversations.length(); i++) {
            JSONObject json = conversations.getJSONObject(i);
            Conversation conversation = new Conversation();
            conversation.id = json.getString("id");
            conversation.title = json.getString("title");
            conversation.text = json.getString("text");
            conversation.lastUserId = json.getString("last_user_id");
            conversation.date = parseDate(json.getString("date"));
            conversation.participants.addAll(strings(json.getJSONArray("participants")));
            store.conversations.add(conversation);
        }
        return store;
    }

    private List<Forum> readForums(JSONArray list, String parentId) throws Exception {
        List<Forum> result = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject json = list.getJSONObject(i);
            Forum forum = new Forum();
            forum.id = json.getString("id");
            forum.parentId = parentId;
            forum.name = json.getString("name");
            forum.description = json.optString("description", "");
            forum.subOnly = json.optBoolean("sub_only");
            forum.isProtected = json.optBoolean("is_protected");
            forum.url = json.optString("url", "");
            forums.put(forum.id, forum);
            result.add(forum);
            forum.children = readForums(json.optJSONArray("child"), forum.id);
        }
        return result;
    }

    private static List<String> strings(JSONArray list) throws Exception {
        List<String> result = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            result.add(list.getString(i));
        }
        return result;
    }

    private static Date parseDate(String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(text);
    }

    public User findUser(String id, String name) {
        if (id != null && users.containsKey(id)) {
            return users.get(id);
        }
        for (User user : users.values()) {
            if (user.name.equalsIgnoreCase(name)) {
                return user;
            }
        }
        return null;
    }

    public Topic findTopic(String id) {
        for (Topic topic : topics) {
            if (topic.id.equals(id)) {
                return topic;
            }
        }
        return null;
    }

    public String newId() {
        return String.valueOf(++nextId);
    }

    /** The newest first. */
    public static List<Topic> byDate(List<Topic> topics) {
        List<Topic> sorted = new ArrayList<>(topics);
        Collections.sort(sorted, new Comparator<Topic>() {
            public int compare(Topic a, Topic b) {
                return b.date.compareTo(a.date);
            }
        });
        return sorted;
    }
}
