/*
 * Runs ForumManager against a test forum server under Robolectric. Each test starts a fresh
 * server, points the app's forum_url preference at it and drives the application's own
 * forumManager. Together the tests cover loading the forum tree, listing topics by mode and page,
 * sign-in, subscriptions, conversations and posting.
 */
package app.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import app.core.api.result.AsyncResult;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumSession;
import app.core.data.forum.ForumTopic;
import app.core.data.forum.ForumUser;

import com.appyet.context.ApplicationContext;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.forum.ForumServer;

/**
 * The forum client against the stub forum server (stubs/forum-server), reached through the
 * "forum_url" setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumManagerTest {
    /**
     * The module id passed to every forum call.
     */
    private static final long FORUM_MODULE = 1;

    private ForumServer server;
    private ForumManager forumManager;

    @Before
    public void setUp() throws Exception {
        server = ForumServer.start(0);
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the URL is in place before any test call reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forum_url", server.getSiteUrl()).commit();
        forumManager = app.forumManager;
    }

    @After
    public void tearDown() {
        // Stopped after each test, since setUp starts a new server every time.
        server.stop();
    }

    @Test
    public void forumsLoadAsAFlatListWithParentIds() throws Exception {
        forumManager.loadConfig(FORUM_MODULE);
        forumManager.loadForums(FORUM_MODULE);

        ForumSession session = forumManager.getSession(FORUM_MODULE);
        assertTrue(session.canSearch());
        // forumId holds the parent forum's id, "0" for a top-level one, so the tree can be rebuilt
        // from the flat list.
        assertEquals("0", forumManager.getForumItem(FORUM_MODULE, "1").forumId);
        assertTrue(forumManager.getForumItem(FORUM_MODULE, "1").leaf);
        ForumItem nested = forumManager.getForumItem(FORUM_MODULE, "1221");
        // A nested forum records its direct parent's id.
        assertEquals("122", nested.forumId);
        assertEquals("Serie A Tips", nested.title);
        assertNotNull(forumManager.getForumItem(FORUM_MODULE, "23").url);
    }

    @Test
    public void topicsComeByModeAndPage() throws Exception {
        // The last argument picks the mode: TOP for sticky topics, ANN for announcements, empty
        // for the normal list. Pages count from 0.
        List<ForumTopic> stickies = forumManager.getTopics(FORUM_MODULE, "11", 0, 20, "TOP");
        List<ForumTopic> announcements = forumManager.getTopics(FORUM_MODULE, "11", 0, 20, "ANN");
        List<ForumTopic> first = forumManager.getTopics(FORUM_MODULE, "11", 0, 20, "");
        List<ForumTopic> second = forumManager.getTopics(FORUM_MODULE, "11", 1, 20, "");

        assertEquals(2, stickies.size());
        assertTrue(stickies.get(0).isSticky);
        assertEquals(2, announcements.size());
        assertTrue(announcements.get(0).isAnnouncement);
        // With 20 per page, page 0 is full and page 1, holding 6, is the last page and only partly
        // filled.
        assertEquals(20, first.size());
        assertEquals(6, second.size());
        assertNotNull(first.get(0).lastPostTime);
        assertEquals("alice", first.get(0).authorName);
    }

    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneSignsIn() throws Exception {
        forumManager.loadConfig(FORUM_MODULE);

        AsyncResult<ForumUser> refused = forumManager.signIn("alice", "wrong");
        // A refused sign-in returns a result with success false and the server's message rather
        // than throwing, and the manager stays unauthenticated.
        assertFalse(refused.success);
        assertEquals("Incorrect password for alice.", refused.message);
        assertFalse(forumManager.isAuthenticated());

        assertTrue(forumManager.signIn("alice", "alice-secret").success);
        // loadUser after the sign-in fills session.user with the server's id and name.
        forumManager.loadUser(FORUM_MODULE);
        ForumSession session = forumManager.getSession(FORUM_MODULE);
        assertTrue(session.isSignedIn());
        assertEquals("1", session.user.userId);
        assertEquals("alice", session.user.userName);
    }

    @Test
    public void aSubscribedTopicIsListedAmongTheSubscribedTopics() throws Exception {
        forumManager.loadConfig(FORUM_MODULE);
        forumManager.signIn("alice", "alice-secret");

        assertTrue(forumManager.subscribeTopic(FORUM_MODULE, "112").success);

        boolean listed = false;
        for (ForumTopic topic : forumManager.getSubscribedTopics(FORUM_MODULE, 0, 20)) {
            // |= keeps the flag once any listed topic matches, so the order on the page doesn't
            // matter.
            listed |= topic.topicId.equals("112") && topic.isSubscribed;
        }
        assertTrue(listed);
    }

    @Test
    public void conversationsNameTheirUsersInBytes() throws Exception {
        forumManager.loadConfig(FORUM_MODULE);
        // Signs in as the second test user, whose conversations are listed.
        forumManager.signIn("bob", "bob-secret");

        AsyncResult<ConversationPage> result = forumManager.getConversations(FORUM_MODULE, 0, 20);

        assertTrue(result.success);
        assertEquals(3, result.data.conversations.size());
        ForumConversation conversation = result.data.conversations.get(0);
        // users maps user ids to maps of each user's fields, and authorId picks the author's
        // entry.
        Map<?, ?> author = (Map<?, ?>) conversation.users.get(conversation.authorId);
        // The username arrives as raw bytes and is decoded as UTF-8 before comparing.
        assertEquals("alice", new String((byte[]) author.get("username"), StandardCharsets.UTF_8));
        assertNotNull(conversation.date);
    }

    @Test
    public void aNewTopicShowsOnTheForumsFirstPage() throws Exception {
        forumManager.loadConfig(FORUM_MODULE);
        forumManager.signIn("alice", "alice-secret");

        // A successful post returns the new topic's id in data.
        AsyncResult<String> posted = forumManager.newTopic(FORUM_MODULE, "11", "Derby day tips", "Both teams to score.");

        assertTrue(posted.success);
        // The newest topic leads page 0 of the normal list, so its id must equal the posted one.
        ForumTopic newest = forumManager.getTopics(FORUM_MODULE, "11", 0, 20, "").get(0);
        assertEquals(posted.data, newest.topicId);
        assertEquals("Derby day tips", newest.title);
    }
}
