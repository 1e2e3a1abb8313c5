/*
 * Shows one level of a module's forum tree as a list and opens either a deeper level or a topic
 * list when a row is tapped. Arguments supply the module id and, for nested levels, the id of the
 * parent forum. A LoadForumsTask fills the shared ForumSession through the application's forum
 * manager on first use or after a refresh, then builds the rows from session.forums. Its results
 * go to an inner ArrayAdapter. The fragment also drives the action bar: it sets the title and
 * search menu, and hides or shows the toolbar as the list scrolls.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.soccer.prediction.betting.tips.app.R;

import app.core.data.enums.DisplayMode;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumSession;
import app.core.support.AppText;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.util.ColorUtil;
import app.core.util.DensityUtil;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own listener for SearchView queries and close, swipe-to-refresh, and list scroll
 * callbacks. The host must be a MainActivity whose application object is an ApplicationContext.
 */
public class ForumBrowseFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    public MainActivity mainActivity;
    public ApplicationContext appContext;
    public ForumBrowseAdapter adapter;
    public ObservableListView listView;
    public TextView emptyView;
    public SearchView searchView;
    public MenuItem searchMenuItem = null;
    /**
     * Kept across view re-creation so that onActivityCreated can tell a first visit from a return
     * to a fragment whose load already ran.
     */
    public LoadForumsTask loadTask;
    public MultiSwipeRefreshLayout swipeRefresh;
    public View headerView;
    public Module module;
    public long moduleId;
    /**
     * Row list for the adapter; each load clears it and refills it rather than replacing it.
     */
    public List<ForumItem> topics;
    public int selectedPosition;
    /**
     * "-1" is the default parent id for the top level when no ForumId argument is given;
     * onPostExecute may replace it with the detected root id.
     */
    public String forumId = "-1";
    public ForumSession forum;
    /**
     * The forum whose children this level shows, or null at the top level; when not a leaf it is
     * also shown as the first row.
     */
    public ForumItem selectedForum = null;
    /**
     * Used only to delay hiding the swipe-refresh spinner.
     */
    public final Handler handler = new Handler();

    public interface OnForumBrowseListener {
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, or -1 if the attribute can't be
     * resolved; callers add this to their own offsets.
     */
    public int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] attrs = new int[]{ R.attr.actionBarSize };
        TypedArray a = getActivity().obtainStyledAttributes(typedValue.data, attrs);
        int actionBarSize = a.getDimensionPixelSize(0, -1);
        a.recycle();

        return actionBarSize;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The interface declares no methods, so this cast only checks that the host declares it; a
        // host that doesn't fails at attach time with a descriptive ClassCastException.
        try {
            OnForumBrowseListener nwListener = (OnForumBrowseListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnForumBrowseListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Both casts fail if the fragment is hosted elsewhere; later code relies on mainActivity
        // for toolbar control and on appContext for every manager.
        mainActivity = ((MainActivity) getActivity());
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout params are not applied from a
        // container.
        return inflater.inflate(R.layout.forum_browse, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        // Set the color scheme for the SwipeRefreshLayout
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_blue_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        // Child views from which swipe to refresh can start
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
        // The start and end margins come from dimension resources and are added to the toolbar
        // height below, so the refresh spinner appears beneath the toolbar and not under it.
        int mSwipeRefreshProgressBarStartMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_start_margin);
        int mSwipeRefreshProgressBarEndMargin = getResources().getDimensionPixelSize(
                R.dimen.swipe_refresh_progress_bar_end_margin);
        // Action bar height plus 50dp; with a 56dp action bar at density 2 this gives 112 + 100 =
        // 212px before the margins are added.
        int actionBarHeight = getActionBarSize() + DensityUtil.dpToPx(getContext(), 50.0F);
        swipeRefresh.setProgressViewOffset(false, actionBarHeight + mSwipeRefreshProgressBarStartMargin, actionBarHeight + mSwipeRefreshProgressBarEndMargin);
        // The refresh layout is opaque, so it needs the theme's background color to match the rest
        // of the screen.
        if (appContext.themeManager.isDarkTheme())
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        else
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            // getArguments() must be non-null; a missing bundle throws here and the whole setup is
            // skipped by the catch below, which only logs.
            moduleId = args.getLong("ModuleId");
            module = appContext.moduleManager.getModule(moduleId);
            forum = appContext.forumManager.getSession(moduleId);

            // A ForumId argument means this is a nested level; the matching item gives the title
            // and the first row.
            if (args.containsKey("ForumId")) {
                forumId = args.getString("ForumId");
                selectedForum = appContext.forumManager.getForumItem(moduleId, forumId);
            } else {
                forumId = "-1";
                selectedForum = null;
            }

            View view = getView();
            listView = (ObservableListView) view.findViewById(R.id.list);
            // Spacer so the first row starts below the action bar
            headerView = new View(getActivity());
            // The spacer is the action bar height plus 54dp, so the first real row is not hidden
            // behind the toolbar and tabs; its height shifts every click position by one.
            headerView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getActionBarSize() + DensityUtil.dpToPx(appContext, 54)));
            headerView.setMinimumHeight(getActionBarSize());
            headerView.setClickable(true);
            listView.addHeaderView(headerView);
            // Both the list and the empty view start hidden; only the load result or the cached
            // adapter decides which one becomes visible.
            listView.setVisibility(View.GONE);
            listView.setScrollViewCallbacks(this);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The header view takes position 0
                    selectedPosition = position - 1;
                    // The corrected index is passed on so that adapter.getItem matches the tapped
                    // row.
                    openTopic(selectedPosition);
                }
            });

            // On a return from the back stack the instance keeps its task and adapter, so a
            // finished load is reattached without refetching; a task still running is left alone
            // and its onPostExecute will bind the list.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    // A null adapter here means the finished load failed before it could build
                    // one, so the empty view is shown.
                    if (adapter != null) {
                        if (adapter.getCount() > 0) {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // The first creation of this fragment starts the load; the task's pre-execute step
                // shows the progress bar.
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }

            setUserVisibleHint(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search bar mode 1 asks for the search item, but the forum capability check right
            // after sets the final visibility.
            if (appContext.displaySettings.getSearchBarMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            // A SearchView is wired only when the forum allows search or the user is signed in;
            // otherwise searchView stays null.
            if ((forum.canSearch() || forum.isSignedIn())) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
            } else {
                searchMenuItem.setVisible(false);
            }

            // Icons are white on dark action bars and grey on light ones, based on which contrast
            // color the bar's background calls for.
            if (ColorUtil.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A running load is left to finish: nothing is cleared under it.
        if (item.getItemId() == R.id.menu_refresh
                && (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)) {
            // Clear cached forum session data
            appContext.forumManager.clearSessionCache(moduleId);

            // Clear cached forum list data
            appContext.forumManager.clearForumCache(moduleId);

            // Force reload of the forum list
            forum.forums = null;

            // A new task object is needed for each run, because a background task instance can be
            // executed only once.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        }

        // The refresh branch does not consume the event, so the superclass result is returned and
        // other handlers still see the item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);

            // Update ActionBar Title
            updateActionBarTitle();

            // Set Action Bar SearchView Button
            final TextView searchBar = (TextView) getActivity().findViewById(R.id.app_bar_search);
            // The custom search bar in the activity layout forwards taps to the menu's search
            // item, expanding the same SearchView that onCreateOptionsMenu set up.
            searchBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchMenuItem.expandActionView();
                }
            });
            // Mode 2 shows this separate bar; any other mode hides it.
            if (appContext.displaySettings.getSearchBarMode() == 2) {
                searchBar.setVisibility(View.VISIBLE);
            } else {
                searchBar.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Decides whether tapping forum id `forum` opens its topic list or another browse level, given
     * `baseForum`, which is the parent id of the current level. Nothing happens if the id is not
     * found in the module.
     */
    public void openForum(Long moduleId, String forum, String baseForum) {
        ForumSession fs = appContext.forumManager.getSession(moduleId);
        ForumItem currentCategory = appContext.forumManager.getForumItem(moduleId, forum);
        if (currentCategory == null)
            return;

        // isCategory becomes true only for a non-leaf item that at least one other item names as
        // its parent, meaning the item really has children to browse.
        Boolean isCategory = false;
        if (!currentCategory.leaf) {

            for (ForumItem t : fs.forums) {
                if (t.forumId.equals(forum)) {
                    isCategory = true;
                    break;
                }
            }
        }

        // Opens topics when a non-leaf item has no children, or when the tapped id equals the
        // current parent id. That second case is the selected forum's own first row, so tapping it
        // at level "7" passes forum "7" and base "7" and shows the topics of forum 7.
        if ((!currentCategory.leaf && !isCategory)
                || baseForum == forum || (baseForum != null && baseForum.equals(forum))) {
            // Open topic list
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            args.putString("ARG_FORUM_ID", forum);
            args.putLong("ARG_MODULE_ID", moduleId);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
            fragment.setArguments(args);

            // Both branches replace the root frame in the parent fragment's child manager, and the
            // back stack entry returns to this list; getParentFragment() must be non-null.
            FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
            trans.addToBackStack("ForumTopicFragment");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commit();

        } else {
            // Open Category List
            Fragment fragment = new ForumBrowseFragment();
            // A nested browse level uses the same "ForumId" and "ModuleId" keys that
            // onActivityCreated reads, unlike the ARG_ keys the topic fragment receives.
            Bundle args = new Bundle();
            args.putString("ForumId", forum);
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);

            FragmentManager fragmentManager = getParentFragment().getChildFragmentManager();
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
            trans.addToBackStack("ForumBrowseFragment");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.commit();
        }
    }

    /**
     * Runs the network load off the main thread and binds the rows on completion. It reads and
     * writes fragment fields (forum, forumId, topics, adapter), so it works only while attached to
     * this fragment.
     */
    public class LoadForumsTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // Data already in the session is reused; refresh sets forums to null to force this
                // branch.
                if (forum.forums == null || forum.forums.size() == 0) {
                    appContext.forumManager.initSession(moduleId);
                    // The client is set up once with the forum and smiley URLs, and configuration
                    // is fetched only when the session has none, before the forum list is loaded.
                    if (forum.config == null) {
                        if (!(appContext.forumManager.isClientInitialized())) {
                            String forumUrl = appContext.forumUrlProvider.getForumUrl(forum);
                            String smileyUrl = appContext.forumUrlProvider.getSmileyUrl(forum);
                            appContext.forumManager.initClient(forumUrl, smileyUrl);
                        }
                        appContext.forumManager.loadConfig(moduleId);
                    }

                    appContext.forumManager.loadForums(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                // Any failure while initialising or loading becomes false, which onPostExecute
                // turns into the empty view and an error toast.
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // The Boolean is checked for null before unboxing.
            if (result != null && result) {
                try {
                    // Get Topic List
                    if (topics == null) {
                        // The same list instance is reused on later loads.
                        topics = new ArrayList<ForumItem>();
                    } else {
                        topics.clear();
                    }

                    // The selected category goes first, so its own row can open its topic list, as
                    // handled in openForum.
                    if (selectedForum != null && !selectedForum.leaf)
                        topics.add(selectedForum);

                    // Rows at this level are the items whose parent id (forumId) equals the
                    // current level's id.
                    for (ForumItem t : forum.forums) {
                        if (t.forumId.equals(forumId)) {
                            topics.add(t);
                        }
                    }

                    // Nothing found at the default level: use the first parent id that matches no item's own id as the root
                    if (forumId.equals("-1") && forum.forums.size() > 0 && topics.size() == 0) {
                        // Example: items A(id "1", parent "0") and B(id "2", parent "1"). No item
                        // has parent "-1", and A's parent "0" is no item's id, so forumId becomes
                        // "0" and the rows are [A]. Only the first such parent found is used.
                        Boolean hasParent = false;
                        for (ForumItem t : forum.forums) {
                            hasParent = false;

                            for (ForumItem a : forum.forums) {
                                if (t.forumId.equals(a.id)) {
                                    hasParent = true;
                                    break;
                                }
                            }
                            if (!hasParent) {
                                forumId = t.forumId;

                                for (ForumItem a : forum.forums) {
                                    if (a.forumId.equals(forumId)) {
                                        topics.add(a);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // A new adapter wraps the refilled list on every load; the list resource
                    // argument is passed as ArrayAdapter's default resource, while rows use
                    // forum_browse_item.
                    adapter = new ForumBrowseAdapter(appContext, R.layout.forum_browse, topics, R.layout.forum_browse_item);
                    listView.setAdapter(adapter);

                    // Exactly one of the list and the empty view is visible after a load.
                    if(adapter == null || adapter.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    }
                    // The menu may have been built before the config arrived: build it again, so
                    // that search shows where the forum allows it.
                    getActivity().invalidateOptionsMenu();
                } catch (Exception e) {
                    // A failure while building rows, such as session.forums still being null, ends
                    // the same way as a failed load.
                    emptyView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(),
                            getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            } else {
                emptyView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Toast.makeText(getActivity(),
                        getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }

            // Called on every outcome, so the progress bar started in onPreExecute always fades
            // out.
            fadeOutProgressBar();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    /**
     * Inner class so that getView can read the fragment's forum session to decide how read rows
     * are colored.
     */
    public class ForumBrowseAdapter extends ArrayAdapter<ForumItem> {
        public ApplicationContext appContext;
        public List<ForumItem> topics;
        public LayoutInflater inflater;
        public int layoutResId;

        public ForumBrowseAdapter(Context context, int textViewResourceId,
                                  List<ForumItem> topics, int layoutResId) {
            // The same list object is kept both by the superclass, for getCount and getItem, and
            // in the topics field used by getView.
            super(context, textViewResourceId, topics);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.topics = topics;
            this.layoutResId = layoutResId;

            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            try {
                // Inflate a new row if one isn't recylced
                if (row == null) {
                    // Views are looked up once per inflated row and stored in the tag; recycled
                    // rows reuse the holder.
                    row = inflater.inflate(layoutResId, null, false);

                    // Create the viewholder to store our subviews for direct access
                    holder = new ViewHolder();
                    holder.iconView = (ImageView) row.findViewById(R.id.icon);
                    holder.titleView = (TextView) row.findViewById(R.id.title);
                    row.setTag(holder);
                } else {
                    holder = (ViewHolder) row.getTag();
                }

                // Get this topic and build the various elements
                ForumItem topic = topics.get(position);

                holder.titleView.setText(topic.title);
                if (appContext.themeManager.isDarkTheme()) {
                    // Rows are dimmed to the footer color only when the forum tracks new posts,
                    // the user is signed in, and the item is not unread; all other cases use the
                    // full title color.
                    if (forum.tracksNewPosts() && forum.isSignedIn() && !topic.unread) {
                        holder.titleView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                        holder.iconView.setColorFilter(appContext.getResources()
                                .getColor(R.color.theme_dark_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_dark_title));
                        holder.iconView.setColorFilter(appContext.getResources()
                                .getColor(R.color.theme_dark_title));
                    }
                } else {
                    if (forum.tracksNewPosts() && forum.isSignedIn() && !topic.unread) {
                        holder.titleView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                        holder.iconView.setColorFilter(appContext.getResources()
                                .getColor(R.color.theme_light_footer));
                    } else {
                        holder.titleView.setTextColor(appContext.getResources()
                                .getColor(R.color.theme_light_title));
                        holder.iconView.setColorFilter(appContext.getResources()
                                .getColor(R.color.theme_light_title));
                    }
                }
            } catch (Exception ex) {
                // On failure the row is still returned, possibly with stale text or colors from a
                // recycled view.
                ErrorLogger.log(ex);
            }

            return row;
        }
    }

    /**
     * Caches a row's title and icon views so getView avoids repeated findViewById calls.
     */
    public class ViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }

    /**
     * Searches are handled by a separate activity keyed by module id. Returning true tells the
     * SearchView the query was handled, so it does not launch its own search intent.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        startActivity(intent);
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false lets the SearchView clear and collapse itself as usual.
        return false;
    }

    /**
     * Requires searchView to be non-null; any error, including a null view, is only logged.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                // Searchable configuration comes from the hosting activity's component, if it
                // declares one.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Uses the module name at the top level and the selected forum's title at nested levels,
     * colored to contrast with the action bar background.
     */
    public void updateActionBarTitle() {
        try {
            SpannableString title;
            if (selectedForum == null)
                title = new SpannableString(AppText.toDisplayText(appContext, module.getName()));
            else
                title = new SpannableString(AppText.toDisplayText(appContext, selectedForum.title));
            // The span covers the full title, from 0 to its length.
            title.setSpan(new ForegroundColorSpan(ColorUtil.getContrastColor(Color.parseColor(appContext.themeManager.getThemeConfig().ActionBarBgColor))), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception ex) {
            // Exceptions without a message are dropped silently and not logged.
            if (ex != null && ex.getMessage() != null)
                ErrorLogger.log(ex);
        }
    }

    /**
     * The fade animation only changes how the bar is drawn, so the bar is set to GONE when the
     * animation ends; otherwise it would reappear once the animation finished.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    public final void fadeOutProgressBar() {
        try {
            // The view may already be gone when a load finishes after the fragment left the
            // screen; then no fade is started.
            if (getView() != null) {
                final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new FadeOutListener(progressBar));

                progressBar.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // getView() returns null before the view exists, and the resulting exception is only
            // logged.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    /**
     * Hides the toolbar on an upward scroll and shows it on a downward one. Each call acts only
     * when the toolbar is not already in that state, and the app-wide callbacks are notified with
     * it.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isToolbarShown()) {
                mainActivity.hideToolbar(null);
                appContext.toolbarCallbacks.onToolbarHidden();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isToolbarShown()) {
                mainActivity.showToolbar(null);
                appContext.toolbarCallbacks.onToolbarShown();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Delay the refresh progress bar hide
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        try {
            // A running load is left to finish: nothing is cleared under it.
            if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                return;
            }
            // Clear cached forum session data
            appContext.forumManager.clearSessionCache(moduleId);

            // Clear cached forum list data
            appContext.forumManager.clearForumCache(moduleId);

            // Force reload of the forum list
            forum.forums = null;

            // A new load starts only when an earlier task exists and has finished.
            if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                loadTask = new LoadForumsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * `selectedPosition` is an adapter index with the header already subtracted; getItem throws on
     * an out-of-range index before the try block.
     */
    public final void openTopic(int selectedPosition) {
        ForumItem topic = adapter.getItem(selectedPosition);

        try {
            // Items that carry a valid URL are opened as links; all others are browsed within the
            // module, with forumId as the base for the category check in openForum.
            if (topic.url != null && topic.url.length() > 0 && URLUtil.isValidUrl(topic.url)) {
                appContext.openUrl(topic.url);
            } else {
                openForum(moduleId, topic.id, forumId);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
