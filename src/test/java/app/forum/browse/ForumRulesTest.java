/*
 * Checks the forum rules that the screens depend on, driving MainActivity against the ForumServer
 * that ForumTestBase starts. It covers: which parent counts as the top level, the reversed order
 * of announcements and stickies, when paging stops or starts again, how failed pages leave rows
 * alone and can be retried, how a refused sign-in is shown, subscription toggling, and which
 * activity results reload a list. Most tests open a screen, trigger a load, then call waitFor
 * until the background task has posted its result, before asserting on the fragment's fields.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.core.common.BackgroundTask;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumTopic;

import com.appyet.activity.forum.ForumSignInActivity;
import com.soccer.prediction.betting.tips.app.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the forum screens rest on: what the top level lists, how the first page is ordered,
 * when paging ends or asks again, what a refused sign-in shows, the subscribe flag, and which
 * results reload a list.
 */
public class ForumRulesTest extends ForumTestBase {
    /**
     * Builds a ForumItem whose forumId is its parent's id, so a list of these describes a tree.
     */
    private static ForumItem forum(String id, String parentId, String title) {
        ForumItem forum = new ForumItem();
        forum.id = id;
        forum.forumId = parentId;
        forum.title = title;
        return forum;
    }

    @Test
    public void topLevelIsTheFirstParentThatIsNoForum() throws Exception {
        // Forum 5 has parent 1, which is a forum, so 1 is not the top. Forum 1 has parent 9, which
        // is no forum, so 9 is the top level. Its children are One and Six, giving 2 rows with Six
        // at index 1.
        app.forumManager.getSession(1).forums = Arrays.asList(forum("5", "1", "Five"), forum("1", "9", "One"),
                forum("6", "9", "Six"));
        openForum();
        assertEquals("9", browse().forumId);
        assertEquals(2, browse().adapter.getCount());
        assertEquals("Six", browse().adapter.getItem(1).title);
    }

    @Test
    public void announcementsThenStickiesTopTheFirstPageInReverseServerOrder() throws Exception {
        ForumTopicFragment list = openPremierLeague();
        // Fetches the announcements (ANN) and stickies (TOP) of forum 11 straight from the
        // manager, to compare against what the list shows.
        List<ForumTopic> announcements = app.forumManager.getTopics(1, "11", 0, 20, "ANN");
        List<ForumTopic> stickies = app.forumManager.getTopics(1, "11", 0, 20, "TOP");
        // The expected order puts the announcements first and reversed, then the stickies
        // reversed, taking two of each.
        assertEquals(announcements.get(1).title, list.adapter.getItem(0).title);
        assertEquals(announcements.get(0).title, list.adapter.getItem(1).title);
        assertEquals(stickies.get(1).title, list.adapter.getItem(2).title);
        assertEquals(stickies.get(0).title, list.adapter.getItem(3).title);
    }

    @Test
    public void aShortPageEndsPaging() throws Exception {
        openForum();
        tap(browse().listView, "Community");
        // The Community level must finish loading before its Tips & Predictions row can be tapped.
        waitFor(() -> browse().selectedForum != null && browse().adapter != null);
        tap(browse().listView, "Tips & Predictions");
        ForumTopicFragment list = loadedTopics();
        // This forum returns fewer topics than a page, so the list sets hasMore false and adds no
        // loading footer.
        assertFalse(list.hasMore);
        assertEquals(0, list.listView.getFooterViewsCount());
        // Scrolling to the end must start no load, so the task after one looper pass is the same
        // object as before.
        BackgroundTask<?, ?, ?> last = list.loadTask;
        list.listView.setSelection(list.listView.getCount() - 1);
        // A condition that is always true runs the looper for one 20 ms step.
        waitFor(() -> true);
        assertSame(last, list.loadTask);
    }

    @Test
    public void aReloadAfterTheLastPagePagesAgain() throws Exception {
        ForumTopicFragment list = openPremierLeague();
        list.listView.setSelection(list.listView.getCount() - 1);
        // The first page shows 24 rows and the second brings the total to 30. After that, hasMore
        // is false.
        waitFor(() -> list.adapter.getCount() == 30 && !list.loadingMore);
        assertFalse(list.hasMore);

        // A refresh reloads only the first page (24 rows) and lets scrolling fetch the second page
        // again, even though paging had ended.
        list.onRefresh();
        waitFor(() -> list.adapter.getCount() == 24 && !list.loadingMore);
        list.listView.setSelection(list.listView.getCount() - 1);
        waitFor(() -> list.adapter.getCount() == 30 && !list.loadingMore);
    }

    @Test
    public void aRefreshedBoxPagesAgainAndKeepsItsRowsWhenAPageFails() throws Exception {
        keepAlice();
        app.forumManager.signIn("alice", "alice-secret");
        // With the 3 conversations the box already holds, 20 new ones make 23 rows, more than the
        // 20 that the first page shows.
        for (int i = 0; i < 20; i++) {
            app.forumManager.newConversation(1, Arrays.asList("bob"), "Tip " + i, "Back the draw.");
        }
        openForum();
        ForumConversationBoxFragment box = openBox();
        // The list's last position is the loading footer; clicking it must start no activity.
        box.listView.performItemClick(null, box.listView.getCount() - 1, 0); // the loading footer
        assertNull(nextStarted());
        box.listView.setSelection(box.listView.getCount() - 1);
        waitFor(() -> box.adapter.getCount() == 23 && !box.hasMore);

        // A refresh drops back to the first page of 20 rows.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(20, box.adapter.getCount());
        BackgroundTask<?, ?, ?> firstPage = box.loadTask;
        // The next page is requested from a port where nothing answers, so it fails. The box must
        // stay visible and keep its 20 rows.
        pointAt(deadSite());
        box.listView.setSelection(box.listView.getCount() - 1);
        waitFor(() -> box.loadTask != firstPage && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(View.VISIBLE, box.listView.getVisibility());
        assertEquals(20, box.adapter.getCount());
    }

    @Test
    public void aFailedLaterPageKeepsTheTopicsShown() throws Exception {
        ForumTopicFragment list = openPremierLeague();
        BackgroundTask<?, ?, ?> firstPage = list.loadTask;
        pointAt(deadSite());
        list.listView.setSelection(list.listView.getCount() - 1);
        // Waits for a new load task, the failed second page, to finish.
        waitFor(() -> list.loadTask != firstPage && list.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(View.VISIBLE, list.listView.getVisibility());
        // The 24 first-page topics stay.
        assertEquals(24, list.adapter.getCount());
    }

    @Test
    public void aFailedPageIsAskedAgain() throws Exception {
        openForum();
        tap(browse().listView, "Community");
        waitFor(() -> browse().selectedForum != null && browse().adapter != null);
        pointAt(deadSite());
        tap(browse().listView, "Tips & Predictions");
        // The very first page fails here, so the task finishes with nothing loaded.
        waitFor(() -> topics() != null && topics().loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        ForumTopicFragment list = topics();
        // A page of -1 means that no page has loaded. The empty view and the standard error toast
        // are shown.
        assertEquals(-1, list.page);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());
        assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());

        pointAt(server.getSiteUrl());
        // After pointing back at the working site, a refresh loads page 0 with the forum's 2
        // topics.
        list.onRefresh();
        waitFor(() -> !list.loadingMore);
        assertEquals(0, list.page);
        assertEquals(2, list.adapter.getCount());
    }

    @Test
    public void aRefusedSignInShowsTheServersMessage() throws Exception {
        // A wrong password must keep the sign-in screen open, show the server's own message and
        // store no user name for session 1.
        Activity signIn = send(ForumSignInActivity.class, new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L),
                new int[] {R.id.forum_user_name, R.id.forum_password}, "alice", "wrong");
        assertFalse(signIn.isFinishing());
        assertEquals("Incorrect password for alice.", ((TextView) signIn.findViewById(R.id.forum_message)).getText().toString());
        assertNull(app.credentialStore.getUserName(app.forumManager.getSession(1)));
    }

    /**
     * Looks up the topic id in the server's subscribed list. The checked exception is wrapped in
     * AssertionError so the method can run inside a waitFor lambda.
     */
    private boolean subscribed(String topicId) {
        try {
            for (ForumTopic topic : app.forumManager.getSubscribedTopics(1, 0, 20)) {
                if (topic.topicId.equals(topicId)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void subscribeFlipsTheFlagTheIconAndTheServersList() throws Exception {
        keepAlice();
        ForumTopicFragment list = openPremierLeague();
        // Only with stored credentials does the context menu offer the subscribe toggle (guests
        // see none).
        assertTrue(contextItem(list, "Newcastle v Palace preview", R.string.forum_toggle_subscribe));
        int position = row(list.listView, "Newcastle v Palace preview");
        assertEquals(View.VISIBLE, list.getItemViewAt(position).findViewById(R.id.subscribe_icon).getVisibility());
        // The server's list changes after a background call, so it is polled.
        waitFor(() -> subscribed("116"));
        // List positions run one ahead of adapter positions, because the list has one row before
        // the adapter's, hence position - 1.
        assertTrue(list.adapter.getItem(position - 1).isSubscribed);

        // A second toggle unsubscribes, clearing both the server entry and the row's flag.
        assertTrue(contextItem(list, "Newcastle v Palace preview", R.string.forum_toggle_subscribe));
        waitFor(() -> !subscribed("116"));
        assertFalse(list.adapter.getItem(position - 1).isSubscribed);
    }

    @Test
    public void screensClosedWithoutPostingReloadNothing() throws Exception {
        keepAlice();
        ForumTopicFragment list = openPremierLeague();
        list.fab.performClick();
        ShadowActivity.IntentForResult newTopic = shadowOf(main).getNextStartedActivityForResult();
        BackgroundTask<?, ?, ?> topicsLoad = list.loadTask;
        // A cancelled new-topic screen must leave the current load task in place, meaning no
        // reload.
        shadowOf(main).receiveResult(newTopic.intent, Activity.RESULT_CANCELED, null);
        assertSame(topicsLoad, list.loadTask);

        ForumConversationBoxFragment box = openBox();
        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult newConversation = shadowOf(main).getNextStartedActivityForResult();
        BackgroundTask<?, ?, ?> boxLoad = box.loadTask;
        // RESULT_OK (-1) is not the code 1 that ForumScreensTest shows triggering a reload, so the
        // box keeps its task.
        shadowOf(main).receiveResult(newConversation.intent, Activity.RESULT_OK, null);
        assertSame(boxLoad, box.loadTask);
    }

    @Test
    public void aSubscribedParentForumOpensItsSubForumsAndBrowsingGoesOn() throws Exception {
        keepAlice();
        openForum();
        ForumTopicFragment subscribed = openList(R.id.menu_forum_subscribed);
        // The subscribed list also holds forums; tapping a parent forum opens a browse level with
        // its sub-forums.
        tap(subscribed.listView, "European Leagues");
        waitFor(() -> browse() != null && browse().adapter != null);
        assertEquals("La Liga", browse().adapter.getItem(0).title);
        tap(browse().listView, "La Liga");
        // Tapping a sub-forum replaces the subscribed list with a new topic list.
        waitFor(() -> topics() != subscribed);
        assertEquals("El Clasico tips", loadedTopics().adapter.getItem(0).title);
        // Back returns to the same subscribed list fragment, not a new one.
        main.onBackPressed();
        waitFor(() -> topics() == subscribed);
    }
}
