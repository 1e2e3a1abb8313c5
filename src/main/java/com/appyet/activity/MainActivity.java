/*
 * Runs the app's main screen: a toolbar above R.id.content_frame, which holds either the home
 * fragment or one module fragment at a time. openModule and the forum menu items all go through
 * showModuleFragment, which pushes each fragment onto the back stack. onBackPressed first offers
 * Back to a registered ActivityAction, then pops that stack and calls showHome when the last
 * module entry goes. homeShown and the module manager's current module together decide whether the
 * forum menu group shows. Topics and conversations picked in forum fragments open as links in
 * another app, and the toolbar slides away and back on request.
 */
package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.soccer.prediction.betting.tips.app.R;

import app.core.action.ActivityAction;
import app.core.data.enums.DisplayMode;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumSession;
import app.core.service.ForumHelper;
import app.files.FileListFragment;
import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumBrowseRootFragment;
import app.forum.browse.ForumConversationBoxFragment;
import app.forum.browse.ForumListRootFragment;
import app.forum.browse.ForumTopicFragment;
import app.home.HomeFragment;
import app.media.MediaFolderFragment;

/**
 * The launcher: a toolbar over a content frame that shows the home screen or the open module.
 */
public class MainActivity extends AppCompatActivity implements ForumBrowseFragment.OnForumBrowseListener,
        ForumTopicFragment.OnTopicSelectedListener, ForumConversationBoxFragment.OnConversationSelectedListener,
        ApplicationContext.ToolbarCallbacks {

    public ApplicationContext appContext;
    public Toolbar toolbar;
    public TextView searchBar;
    /**
     * Set by a fragment through setActionHandler so that it gets Back first. It is cleared
     * whenever the content changes, so Back is not sent to a fragment that has been replaced.
     */
    public ActivityAction actionHandler;
    /**
     * Flips as soon as hideToolbar or showToolbar starts, not when the slide ends.
     */
    public boolean toolbarShown = true;
    /**
     * True while the home fragment fills the frame. The forum menu items stay hidden then, even
     * though the last module is still current.
     */
    public boolean homeShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // The activity registers itself with the application for toolbar hide and show notices; a
        // recreated activity registers again here.
        appContext.toolbarCallbacks = this;
        setContentView(R.layout.main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        searchBar = findViewById(R.id.app_bar_search);
        // On a recreation the fragment manager has already restored the content and back stack, so
        // home is shown only on a fresh start.
        if (savedInstanceState == null) {
            showHome();
        }
    }

    /**
     * The home screen; the module opened last stays current, and is marked there.
     */
    public void showHome() {
        homeShown = true;
        // The menu is rebuilt with homeShown already true, so the forum group is hidden.
        invalidateOptionsMenu();
        actionHandler = null;
        getSupportActionBar().setTitle(R.string.app_name);
        searchBar.setVisibility(View.GONE);
        // Home is shown without a back stack entry, so Back on the home screen falls through to
        // super.onBackPressed in onBackPressed.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new HomeFragment(), "HomeFragment").commit();
    }

    /**
     * Opens the module in the content frame; Back returns to the home screen.
     */
    public void openModule(long moduleId) {
        // An id that is not in the module config does nothing.
        Module module = appContext.moduleManager.getModule(moduleId);
        if (module == null) {
            return;
        }
        // The module is made current before its type is checked; the menu and option handlers then
        // act on this module.
        appContext.moduleManager.setCurrentModule(moduleId);
        Fragment fragment;
        // The literal is compared first, so a module with a null type falls through to the final
        // return.
        if ("Forum".equals(module.type)) {
            fragment = new ForumBrowseRootFragment();
        } else if ("LocalMedia".equals(module.type)) {
            fragment = new MediaFolderFragment();
        } else if ("Files".equals(module.type)) {
            fragment = new FileListFragment();
        } else {
            return;
        }
        Bundle args = new Bundle();
        // These fragments read the id under the key ModuleId, while the forum list screens below
        // use ARG_MODULE_ID.
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        showModuleFragment(fragment, module.getName());
    }

    public void showModuleFragment(Fragment fragment, String title) {
        homeShown = false;
        actionHandler = null;
        searchBar.setVisibility(View.GONE);
        // A module screen always starts with the toolbar in place; no end action is given.
        if (!toolbarShown) {
            showToolbar(null);
        }
        getSupportActionBar().setTitle(title);
        // Each module fragment adds one back stack entry. For example, home, then a forum, then
        // its unread list gives a count of 2, and Back unwinds them one at a time.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, "ModuleFragment")
                .addToBackStack(null).commit();
        // Rebuilt after homeShown changes, so the forum items appear for a forum module.
        invalidateOptionsMenu();
    }

    /**
     * Opens one of the forum module's other lists for the same forum module. The lists of the
     * user's own topics and replies need a user, and ask for a sign-in when none is kept.
     */
    public void openForumList(long moduleId, DisplayMode mode, int titleRes) {
        // The forum session for this module; its user is filled only once signed in.
        ForumSession session = appContext.forumManager.getSession(moduleId);
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        args.putSerializable("ARG_DISPLAY_MODE", mode);
        // Only the lists of topics a user started or replied to need a user name; every other mode
        // goes straight to the list.
        if (mode == DisplayMode.StartedBy || mode == DisplayMode.RepliedBy) {
            // Before the user is loaded, the kept user name serves: the list signs in with it.
            String userName = session.isSignedIn() ? session.user.userName : appContext.credentialStore.getUserName(session);
            // With no signed-in user and no kept name, the sign-in screen opens instead. This
            // method does not reopen the list afterwards, so the user picks the menu item again.
            if (userName == null) {
                Intent intent = new Intent(this, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                startActivity(intent);
                return;
            }
            args.putString("ARG_USER_NAME", userName);
            // The user id is known only once signed in; with just a kept name it is passed as
            // null.
            args.putString("ARG_USER_ID", session.isSignedIn() ? session.user.userId : null);
        }
        Fragment fragment = new ForumListRootFragment();
        fragment.setArguments(args);
        showModuleFragment(fragment, getString(titleRes));
    }

    public void openConversationBox(long moduleId) {
        Fragment fragment = new ForumConversationBoxFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_MODULE_ID", moduleId);
        fragment.setArguments(args);
        showModuleFragment(fragment, getString(R.string.forum_conversations));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_option_menu, menu);
        Module module = appContext.moduleManager.getCurrentModule();
        // The forum items show only on a module screen whose current module is a forum. A null
        // current module, meaning none opened yet, hides them.
        menu.setGroupVisible(R.id.menu_group_forum, !homeShown && module != null && "Forum".equals(module.type));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Module module = appContext.moduleManager.getCurrentModule();
        int id = item.getItemId();
        // The toolbar's up arrow runs the same Back handling, including the step back to home.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (module == null) {
            return super.onOptionsItemSelected(item);
        } else if (id == R.id.menu_forum_subscribed) {
            openForumList(module.id, DisplayMode.Subscribed, R.string.forum_subscribed);
        } else if (id == R.id.menu_forum_unread) {
            openForumList(module.id, DisplayMode.Unread, R.string.forum_unread);
        } else if (id == R.id.menu_forum_timeline) {
            openForumList(module.id, DisplayMode.Timeline, R.string.forum_timeline);
        } else if (id == R.id.menu_forum_participated) {
            openForumList(module.id, DisplayMode.Participated, R.string.forum_participated);
        } else if (id == R.id.menu_forum_started_by) {
            openForumList(module.id, DisplayMode.StartedBy, R.string.forum_started_by);
        } else if (id == R.id.menu_forum_replied_by) {
            openForumList(module.id, DisplayMode.RepliedBy, R.string.forum_replied_by);
        } else if (id == R.id.menu_forum_conversations) {
            openConversationBox(module.id);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void setActionHandler(ActivityAction actionHandler) {
        this.actionHandler = actionHandler;
    }

    /**
     * Back first goes up one level inside the fragment that registered an action handler, then
     * back through the opened modules to the home screen.
     */
    @Override
    public void onBackPressed() {
        if (actionHandler != null && actionHandler.onBackPressed()) {
            return;
        }
        // The handler declined Back, so it is dropped before the content changes.
        actionHandler = null;
        // One entry left means the screen above home is the first module opened. It is popped and
        // home is rebuilt so that homeShown, the title and the menu are reset; deeper entries are
        // popped by super.onBackPressed.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            getSupportFragmentManager().popBackStack();
            showHome();
            return;
        }
        super.onBackPressed();
    }

    /**
     * There is no post viewer: a topic opens as its page on the forum's site.
     */
    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from the list item last stored in the shared forum
        // state. With none stored, the link is built with a null title and as a normal topic.
        ForumListItem item = appContext.forumState.selectedItem;
        ForumSession session = appContext.forumManager.getSession(moduleId);
        appContext.openUrl(ForumHelper.buildShareText(session, topicId, item != null ? item.title : null,
                forumId, item != null && item.isAnnouncement));
    }

    @Override
    public void onConversationSelected(Long moduleId, String conversationId) {
        // The conversation's link is built from this module's forum session and opened in another
        // app.
        appContext.openUrl(ForumHelper.buildConversationLink(appContext.forumManager.getSession(moduleId), conversationId));
    }

    public boolean isToolbarShown() {
        return toolbarShown;
    }

    public void hideToolbar(Runnable after) {
        toolbarShown = false;
        View bar = findViewById(R.id.app_bar);
        // Slides the whole app bar up by its own height; after runs when the slide ends.
        bar.animate().translationY(-bar.getHeight()).withEndAction(after).start();
    }

    public void showToolbar(Runnable after) {
        toolbarShown = true;
        // Slides the app bar back to its laid-out place.
        findViewById(R.id.app_bar).animate().translationY(0).withEndAction(after).start();
    }

    @Override
    public void onToolbarHidden() {
        // INVISIBLE rather than GONE keeps the search bar's space in the layout while the toolbar
        // is away.
        searchBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The floating search bar comes back only where search bar mode 2 shows it.
     */
    @Override
    public void onToolbarShown() {
        if (appContext.displaySettings.getSearchBarMode() == 2) {
            searchBar.setVisibility(View.VISIBLE);
        }
    }
}
