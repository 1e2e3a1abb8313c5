/*
 * Walks each user-facing forum feature end to end: MainActivity opens module 1, taps and menu
 * clicks drive the ForumBrowseFragment, ForumTopicFragment and ForumConversationBoxFragment, and
 * forms are sent through the activities they start. Every load runs on a background thread against
 * the ForumServer, so each step waits on a fragment field before asserting. Started activities are
 * read from Robolectric's record of started intents, and result codes are fed back into
 * MainActivity by hand.
 */
package app.forum.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import app.core.common.BackgroundTask;
import app.core.data.forum.ForumListItem;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.soccer.prediction.betting.tips.app.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * One test for each thing the forum module does, through MainActivity and the activities it
 * starts, against the stub forum.
 */
public class ForumScreensTest extends ForumTestBase {
    @Test
    public void browseOpensLevelsLinksAndTopicsAndGoesBack() throws Exception {
        openForum();
        // The top level lists two forums.
        assertEquals(2, browse().adapter.getCount());
        // Scrolling up hides the toolbar and makes the search bar INVISIBLE; scrolling down brings
        // the search bar back.
        browse().onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(main.isToolbarShown());
        assertEquals(View.INVISIBLE, main.searchBar.getVisibility());
        browse().onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertEquals(View.VISIBLE, main.searchBar.getVisibility());

        tap(browse().listView, "Community");
        // Community holds 3 rows: a link forum and two forums with topics.
        waitFor(() -> browse().adapter != null && browse().adapter.getCount() == 3);
        tap(browse().listView, "Forum Rules");
        // A link forum starts a view intent for its address instead of opening a level.
        assertEquals("https://www.example.com/forum-rules", nextStarted().getDataString());
        tap(browse().listView, "Off Topic");
        assertEquals("Stadium food ranking", loadedTopics().adapter.getItem(0).title);

        // The first back closes the topic list, the second leaves Community, ending at the top
        // level with Football first.
        main.onBackPressed();
        main.onBackPressed();
        waitFor(() -> topics() == null && browse().selectedForum == null);
        assertEquals("Football", browse().adapter.getItem(0).title);
    }

    @Test
    public void topicsShowDetailsAndLoadTheNextPageOnScroll() throws Exception {
        ForumTopicFragment list = openPremierLeague();
        // The first page holds 24 rows, with announcements at 0 and 1 and stickies from 2 onward.
        assertEquals(24, list.adapter.getCount());
        assertTrue(list.adapter.getItem(0).isAnnouncement && list.adapter.getItem(2).isSticky);
        list.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(main.isToolbarShown());
        // The loading footer is not a topic, so clicking it starts nothing.
        list.listView.performItemClick(null, list.listView.getCount() - 1, 0); // the loading footer
        assertNull(nextStarted());

        list.listView.setSelection(list.listView.getCount() - 1);
        waitFor(() -> list.adapter.getCount() == 30 && !list.loadingMore);
        // row gives a list position and getView takes an adapter position, hence - 1. The deleted
        // topic's title is drawn struck through, and its author and view count are still bound.
        View deleted = list.adapter.getView(row(list.listView, "Villa v Bournemouth preview") - 1, null, list.listView);
        TextView title = deleted.findViewById(R.id.topictitle);
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("alice", ((TextView) deleted.findViewById(R.id.topicauthor)).getText().toString());
        assertEquals("35", ((TextView) deleted.findViewById(R.id.view_num)).getText().toString());
    }

    @Test
    public void otherListsOpenFromTheMenuWithOneSignIn() throws Exception {
        keepAlice();
        openForum();
        ForumTopicFragment subscribed = openList(R.id.menu_forum_subscribed);
        // The subscribed list starts with a Forum-type entry, and topic rows follow it.
        assertEquals(ForumListItem.ItemType.Forum, subscribed.adapter.getItem(0).type);
        assertEquals("Best accumulator of the weekend", subscribed.adapter.getItem(2).title);
        tap(subscribed.listView, "Tips & Predictions");
        waitFor(() -> topics() != subscribed);
        assertEquals("Draw no bet explained", loadedTopics().adapter.getItem(0).title);

        // Each remaining list must open with rows using only the credentials kept by keepAlice;
        // the last one shows alice as its user name.
        int[] menus = {R.id.menu_forum_unread, R.id.menu_forum_timeline, R.id.menu_forum_participated,
                R.id.menu_forum_started_by, R.id.menu_forum_replied_by};
        for (int menu : menus) {
            assertTrue(openList(menu).adapter.getCount() > 0);
        }
        assertEquals("alice", topics().userName);
    }

    @Test
    public void searchShowsOnceTheForumAnswersAndListsTheMatches() throws Exception {
        pointAt(deadSite());
        // A fresh MainActivity is built instead of calling openForum, which would wait for an
        // adapter that a failing forum never fills.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openModule(1);
        waitFor(() -> browse() != null && browse().loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        // The search view is only created once the forum has answered, so it stays null after the
        // failed load.
        assertEquals(null, browse().searchView);
        pointAt(server.getSiteUrl());
        // A refresh against the working site fills the list and sets up the search view.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> browse().adapter != null && browse().searchView != null);

        assertEquals(View.VISIBLE, main.searchBar.getVisibility());
        // Tapping the search bar expands the search menu item's action view.
        main.searchBar.performClick();
        assertTrue(browse().searchMenuItem.isActionViewExpanded());
        browse().searchView.setQuery("Arsenal", true);
        // Submitting the query starts ForumSearchActivity; it is built from that started intent.
        ForumSearchActivity search = Robolectric.buildActivity(ForumSearchActivity.class, nextStarted()).setup().get();
        waitFor(() -> ((ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment")).adapter != null);
        ForumTopicFragment found = (ForumTopicFragment) search.getSupportFragmentManager().findFragmentByTag("ForumTopicFragment");
        assertEquals(2, found.adapter.getCount());
        tap(found.listView, "Man United v Arsenal preview");
        // A found topic opens as a view intent for site/forum/<forum id>/topic/<topic id>.
        assertEquals(server.getSiteUrl() + "/forum/11/topic/129", nextStarted().getDataString());
    }

    @Test
    public void topicRowSharesItsLinkAndOffersNoSubscribeToGuests() throws Exception {
        ForumTopicFragment list = openPremierLeague();
        // A guest's context menu has no subscribe toggle but does have share.
        assertFalse(contextItem(list, "Newcastle v Palace preview", R.string.forum_toggle_subscribe));
        assertTrue(contextItem(list, "Newcastle v Palace preview", R.string.share));
        // The share intent wraps the real send intent in EXTRA_INTENT. The text is the title, a
        // blank line, then the topic's address.
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Newcastle v Palace preview\n\n" + server.getSiteUrl() + "/forum/11/topic/116",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void writingSignsInFirstAndKeepsTheCredentials() throws Exception {
        ForumTopicFragment list = openPremierLeague();
        // With no stored credentials, the new-topic button starts the sign-in screen first.
        list.fab.performClick();
        Activity signIn = send(ForumSignInActivity.class, nextStarted(),
                new int[] {R.id.forum_user_name, R.id.forum_password}, "alice", "alice-secret");
        // A good sign-in finishes with RESULT_OK, signs the fragment's session in and stores the
        // user name.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertTrue(list.session.isSignedIn());
        assertEquals("alice", app.credentialStore.getUserName(list.session));
    }

    @Test
    public void newTopicIsPostedAndListedAfterTheReload() throws Exception {
        keepAlice();
        ForumTopicFragment list = openPremierLeague();
        list.fab.performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Activity post = send(ForumNewTopicActivity.class, started.intent,
                new int[] {R.id.forum_subject, R.id.forum_body}, "Derby day tips", "Back the draw.");
        // The new-topic screen finishes with result code 1, which MainActivity is then given by
        // hand.
        assertEquals(1, shadowOf(post).getResultCode());
        shadowOf(main).receiveResult(started.intent, 1, null);
        waitFor(() -> list.adapter.getCount() == 24 && !list.loadingMore);
        // The reload keeps a first page of 24 rows. The new topic comes at index 4, after two
        // announcements and two stickies.
        assertEquals("Derby day tips", list.adapter.getItem(4).title);
    }

    @Test
    public void conversationBoxListsAndRefreshes() throws Exception {
        keepAlice();
        openForum();
        ForumConversationBoxFragment box = openBox();
        // The box starts with 3 conversations, newest first, and the first one was started by
        // alice.
        assertEquals(3, box.adapter.getCount());
        View row = box.adapter.getView(0, null, box.listView);
        assertEquals("Welcome bob", ((TextView) row.findViewById(R.id.conversationtitle)).getText().toString());
        assertEquals("alice", ((TextView) row.findViewById(R.id.conversationauthor)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        assertEquals(3, box.adapter.getCount());
    }

    @Test
    public void newConversationIsSentAndTheBoxReloads() throws Exception {
        keepAlice();
        openForum();
        ForumConversationBoxFragment box = openBox();
        shadowOf(main).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        Activity write = send(ForumNewConversationActivity.class, started.intent,
                new int[] {R.id.forum_recipients, R.id.forum_subject, R.id.forum_body}, "bob, ", "Cup final", "Who wins?");
        assertEquals(1, shadowOf(write).getResultCode());
        shadowOf(main).receiveResult(started.intent, 1, null);
        // Result code 1 reloads the box, which grows to 4 rows with the new conversation first.
        waitFor(() -> box.adapter.getCount() == 4);
        assertEquals("Cup final", box.adapter.getItem(0).title);
    }

    @Test
    public void topicsAndConversationsOpenAsTheirPages() throws Exception {
        keepAlice();
        ForumTopicFragment list = openPremierLeague();
        tap(list.listView, "Newcastle v Palace preview");
        assertEquals(server.getSiteUrl() + "/forum/11/topic/116", nextStarted().getDataString());

        ForumConversationBoxFragment box = openBox();
        // List position 1 is adapter item 0, one row after the header; it opens as
        // site/conversation/<id>.
        box.listView.performItemClick(null, 1, 0);
        assertEquals(server.getSiteUrl() + "/conversation/" + box.adapter.getItem(0).id, nextStarted().getDataString());
    }
}
