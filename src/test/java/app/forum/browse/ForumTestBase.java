/*
 * Shared fixture for the forum tests: it starts a ForumServer before each test, stores its address
 * in the forum_url preference, and stops it afterwards. The tests then drive MainActivity's forum
 * module through these helpers. Forum calls run on real threads and post their results to the main
 * looper, so every helper that triggers a load ends in waitFor. That method keeps advancing the
 * looper until the awaited fragment state appears. The fragment lookups go through the
 * ModuleFragment's child fragment manager, using the tags the screens register.
 */
package app.forum.browse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumListItem;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.soccer.prediction.betting.tips.app.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.forum.ForumServer;

/**
 * Starts the stub forum for each test, with the "forum_url" setting pointing at it, and drives
 * MainActivity's forum module.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    /**
     * A new server is started for every test, and main is only set once a test opens MainActivity.
     */
    public ForumServer server;
    public ApplicationContext app;
    public MainActivity main;

    @Before
    public void startStub() throws Exception {
        server = ForumServer.start(0);
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The address must be stored before any activity builds, so the first load already reads
        // it.
        pointAt(server.getSiteUrl());
    }

    @After
    public void stopStub() {
        server.stop();
    }

    /**
     * Runs the main looper (and its clock) until the condition holds: the forum calls run on
     * real threads and post their results to it.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 10 seconds of real time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass advances the looper's clock by 20 ms, running delayed posts as well as due
            // ones. The 10 ms sleep lets the background threads make progress between passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Points the "forum_url" setting at a forum's site. */
    public void pointAt(String siteUrl) {
        // commit writes synchronously, so the next load reads the new address.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("forum_url", siteUrl).commit();
    }

    /** The stub's site address on a port where nothing answers. */
    public String deadSite() throws IOException {
        // Binding port 0 gets a free port from the system, and closing the socket leaves nothing
        // listening there. The replace relies on the site address containing ":<port>/".
        try (ServerSocket socket = new ServerSocket(0)) {
            return server.getSiteUrl().replace(":" + server.getPort() + "/", ":" + socket.getLocalPort() + "/");
        }
    }

    /** MainActivity with the forum module open and its top level listed. */
    public void openForum() throws InterruptedException {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Module 1 is the forum module whose session is getSession(1).
        main.openModule(1);
        waitFor(() -> browse() != null && browse().adapter != null);
    }

    /** Keeps alice's credentials, as an earlier sign-in did. */
    public void keepAlice() {
        // Stores credentials for session 1 without a network sign-in, so later screens can sign in
        // with them.
        app.credentialStore.save(app.forumManager.getSession(1), "alice", "alice-secret");
    }

    public Fragment module() {
        return main.getSupportFragmentManager().findFragmentByTag("ModuleFragment");
    }

    public ForumBrowseFragment browse() {
        return (ForumBrowseFragment) module().getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
    }

    public ForumTopicFragment topics() {
        return (ForumTopicFragment) module().getChildFragmentManager().findFragmentByTag("ForumTopicFragment");
    }

    /** The topic list once its load has finished. */
    public ForumTopicFragment loadedTopics() throws InterruptedException {
        // Ready means a load task exists and no page is still loading.
        waitFor(() -> topics() != null && topics().loadTask != null && !topics().loadingMore);
        return topics();
    }

    /** The list position of the row with that title (a forum's or a topic's). */
    public static int row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // A row matches on a ForumItem's title, or on a ForumListItem's title or forumName, so
            // forum entries in topic lists match by forum name.
            if (item instanceof ForumItem && title.equals(((ForumItem) item).title)
                    || item instanceof ForumListItem && (title.equals(((ForumListItem) item).title)
                    || title.equals(((ForumListItem) item).forumName))) {
                return i;
            }
        }
        // Fails the test at once when no row has that title.
        throw new AssertionError("no row " + title);
    }

    public static void tap(ListView list, String title) {
        int position = row(list, title);
        // The click passes the row's own item id, as a real tap would.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
    }

    /** Opens a list from MainActivity's forum menu and waits for its first page. */
    public ForumTopicFragment openList(int menuId) throws InterruptedException {
        Fragment before = module();
        shadowOf(main).clickMenuItem(menuId);
        // A menu list replaces the module fragment, so waiting until module() is a different
        // object shows the swap has happened.
        waitFor(() -> module() != before);
        return loadedTopics();
    }

    /** The topics of Football / Premier League. */
    public ForumTopicFragment openPremierLeague() throws InterruptedException {
        openForum();
        tap(browse().listView, "Football");
        // Football's level is ready once it shows its 2 sub-forums and has a selected forum.
        waitFor(() -> browse().adapter != null && browse().adapter.getCount() == 2 && browse().selectedForum != null);
        tap(browse().listView, "Premier League");
        return loadedTopics();
    }

    /** Opens the conversation box from MainActivity's forum menu and waits for its first page. */
    public ForumConversationBoxFragment openBox() throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.menu_forum_conversations);
        waitFor(() -> module() instanceof ForumConversationBoxFragment && ((ForumConversationBoxFragment) module()).adapter != null);
        return (ForumConversationBoxFragment) module();
    }

    /**
     * Long-presses the topic row and picks the context menu item with that title; false when the
     * menu has none.
     */
    public boolean contextItem(ForumTopicFragment list, String rowTitle, int itemTitle) throws InterruptedException {
        int position = row(list.listView, rowTitle);
        // Scrolling the row into view makes getItemViewAt return a view that can be long-pressed.
        list.listView.setSelection(position);
        waitFor(() -> list.getItemViewAt(position) != null);
        list.getItemViewAt(position).performLongClick();
        // The context menu appears as an AlertDialog whose list entries are compared as strings
        // with the item's title.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView menu = dialog.getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (app.getString(itemTitle).equals(String.valueOf(menu.getItemAtPosition(i)))) {
                menu.performItemClick(null, i, i);
                return true;
            }
        }
        // Dismissing the menu when the item is missing leaves no dialog open for later steps.
        dialog.dismiss();
        return false;
    }

    /** Fills a form of a started activity and sends it; the activity is left finished or showing its message. */
    public static <T extends Activity> T send(Class<T> type, Intent intent, int[] fields, String... values) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Fields and values are paired by index, so values needs at least as many entries as
        // fields.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(values[i]);
        }
        activity.findViewById(R.id.forum_submit).performClick();
        // Finishing means the form was accepted, and a visible message means it was refused.
        waitFor(() -> activity.isFinishing() || activity.findViewById(R.id.forum_message).getVisibility() == View.VISIBLE);
        return activity;
    }

    public Intent nextStarted() {
        // Takes the next recorded started intent off the queue, returning null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }
}
