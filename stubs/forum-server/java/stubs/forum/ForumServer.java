package stubs.forum;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.ServletWebServer;
import org.apache.xmlrpc.webserver.XmlRpcServlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A STAND-IN for the forum's server, for runs and tests: the real forum can't be had here. It
 * speaks the forum mobile API over XML-RPC (Apache XML-RPC, standard types only: no extensions)
 * on 127.0.0.1, at any path (the app calls site URL + "/xmlrpc"), and keeps its forums, topics,
 * users, subscriptions and conversations in memory, seeded from forum-seed.json (test class
 * path). Start it from a shell with {@code java -cp <test class path> stubs.forum.ForumServer 8765}.
 *
 * <p>Sign-in: every HTTP session gets a cookie "forum_session" (Set-Cookie on its first call);
 * login binds a user to that session, a refused login signs it out.
 *
 * <p>Text that users write (names, titles, contents, messages) travels as base64; ids as strings.
 * Every answer is a struct with "result" (boolean) and "result_text" (base64 message), except
 * get_config. Pages are start and end numbers, both inclusive.
 * <ul>
 * <li>get_config() -> the config: "version", "guest_search", "can_unread"</li>
 * <li>get_forum() -> "forums": tree of {"forum_id", "parent_id" ("0" at the top), "forum_name",
 *     "description", "sub_only", "is_protected", "new_post", "url" (link forums only), "child"}</li>
 * <li>login(user_name, password) -> "user_id", "username", "icon_url"</li>
 * <li>get_user_info() -> the signed-in user: "user_id", "username", "icon_url"</li>
 * <li>get_topic(forum_id, start, end, mode) with mode "TOP" (stickies), "ANN" (announcements) or
 *     "" (normal) -> "topics", "total_topic_num"; a topic is {"forum_id", "topic_id",
 *     "topic_title", "topic_author_id", "topic_author_name", "icon_url", "short_content",
 *     "last_reply_time" (dateTime), "reply_number", "view_number", "new_post", "is_closed",
 *     "is_deleted", "is_subscribed", "can_reply"}</li>
 * <li>get_subscribed_topic(start, end), get_unread_topic(start, end), get_latest_topic(start,
 *     end), search_topic(query, start, end), get_participated_topic(user_name, start, end,
 *     search_id, user_id) -> "topics", "total_topic_num"</li>
 * <li>get_user_topic(user_name, user_id) -> the newest 50 topics the user started, "topics";
 *     get_user_reply_post(user_name, user_id) -> the topics the user replied to, "topics" (with
 *     "post_author_name")</li>
 * <li>get_subscribed_forum() -> "forums" (flat, no "child"), "total_forums_num"</li>
 * <li>subscribe_topic(topic_id), unsubscribe_topic(topic_id) -> result only</li>
 * <li>get_conversations(start, end) -> "list" of {"conv_id", "conv_title", "last_user_id",
 *     "last_conv_time", "participants": {user id: {"user_id", "username", "icon_url"}}},
 *     "conversation_count"</li>
 * <li>new_topic(forum_id, subject, text) -> "topic_id"</li>
 * <li>new_conversation(user_names (array), subject, text) -> "conv_id"</li>
 * </ul>
 */
public class ForumServer {
    private static final String COOKIE = "forum_session";

    private final ServletWebServer webServer;

    private ForumServer(ServletWebServer webServer) {
        this.webServer = webServer;
    }

    /** Starts a server with fresh seed data; port 0 takes a free port. */
    public static ForumServer start(int port) throws Exception {
        ForumStore store;
        try (InputStream in = ForumServer.class.getResourceAsStream("/forum-seed.json")) {
            if (in == null) {
                throw new IOException("forum-seed.json is not on the class path");
            }
            store = ForumStore.load(in);
        }
        ServletWebServer webServer = new ServletWebServer(new SessionServlet(new ForumCalls(store)), port,
                InetAddress.getLoopbackAddress());
        webServer.start();
        return new ForumServer(webServer);
    }

    public int getPort() {
        return webServer.getPort();
    }

    /** The forum's site address, the value for the app's "forum_url" setting. */
    public String getSiteUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + "/forum";
    }

    public void stop() {
        webServer.shutdown();
    }

    public static void main(String[] args) throws Exception {
        ForumServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stub forum server at " + server.getSiteUrl() + " (XML-RPC: " + server.getSiteUrl()
                + "/xmlrpc); users alice / alice-secret and bob / bob-secret");
    }

    /**
     * The XML-RPC servlet, with a session cookie around each call: Apache's WebServer knows no
     * cookies, its servlet container passes the headers through.
     */
    private static class SessionServlet extends XmlRpcServlet {
        private final ForumCalls calls;

        SessionServlet(ForumCalls calls) {
            this.calls = calls;
        }

        @Override
        protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
            return calls;
        }

        @Override
        public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
            String sent = cookie(request.getHeader("Cookie"));
            String session = calls.openSession(sent);
            if (!session.equals(sent)) {
                response.addHeader("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            }
            try {
                super.doPost(request, response);
            } finally {
                calls.closeSession();
            }
        }

        private static String cookie(String header) {
            if (header == null) {
                return null;
            }
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) {
                    return pair[1];
                }
            }
            return null;
        }
    }
}
