/*
 * Shows one forum module's conversation box as a paged list and loads each page on a background
 * task. onAttach keeps the host as the selection listener, and onCreate keeps the application
 * context. onActivityCreated reads ARG_MODULE_ID, looks up the session and sets up the list with a
 * spacer header and a loading footer. It then either starts the first load or rebinds rows a
 * finished task already produced. pageIndex, hasMore, loadTask and adapter form the shared paging
 * state. Scrolling to the end fetches the next page, while refresh and a successful new
 * conversation reset the state and reload from page 0. Tapping a row records the conversation in
 * forumState and passes its id to the listener.
 */
package app.forum.browse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.soccer.prediction.betting.tips.app.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import app.core.api.result.AsyncResult;
import app.core.common.BackgroundTask;
import app.core.common.IconTinter;
import app.core.data.forum.ConversationPage;
import app.core.data.forum.ForumConversation;
import app.core.data.forum.ForumSession;
import app.core.util.ColorUtil;
import app.core.util.DateUtil;
import app.core.util.DensityUtil;
import app.core.util.ErrorLogger;

public class ForumConversationBoxFragment extends Fragment {
    /**
     * Implemented by the host activity. onAttach enforces this by casting, so attaching to any
     * other activity throws.
     */
    public interface OnConversationSelectedListener {
        void onConversationSelected(Long moduleId, String conversationId);
    }

    /**
     * Request code for ForumNewConversationActivity, matched again in onActivityResult.
     */
    public static final int REQ_NEW_CONVERSATION = 8;

    public OnConversationSelectedListener listener;

    public long moduleId;
    public ApplicationContext appContext;
    public ConversationLoadTask loadTask;
    public ListView listView;
    /**
     * Index of the last page loaded successfully, and -1 before any. The background task asks for
     * pageIndex + 1 and onPostExecute increments it only on success, so a failed page is requested
     * again with the same number.
     */
    public int pageIndex = -1;
    /**
     * A page returning fewer rows than this is treated as the last page.
     */
    public int pageSize = 20;
    /**
     * Cleared once a short page arrives, which stops scroll loading and removes the footer.
     * Refresh and reload set it back to true.
     */
    public boolean hasMore = true;
    public boolean loading = false;
    /**
     * Loading row kept in a field so it can be removed after the last page and added back on
     * refresh.
     */
    public View footerView;
    public ForumSession session;
    public ConversationAdapter adapter;
    public TextView emptyView;

    /**
     * Reads the actionBarSize attribute in pixels, or -1 when it has no value. The typed array is
     * recycled before returning.
     */
    public int getActionBarHeight() {
        TypedValue tv = new TypedValue();
        int[] attrs = new int[]{R.attr.actionBarSize};
        TypedArray typedArray = getActivity().obtainStyledAttributes(tv.data, attrs);
        int actionBarHeight = typedArray.getDimensionPixelSize(0, -1);
        typedArray.recycle();
        return actionBarHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run by this point, so the view exists.
        View view = getView();
        try {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            Bundle extras = getArguments();
            moduleId = extras.getLong("ARG_MODULE_ID");
            // The session must be set before any load starts, because doInBackground and the
            // new-conversation menu item both read it.
            session = appContext.forumManager.getSession(moduleId);

            emptyView = (TextView) view.findViewById(R.id.empty);
            emptyView.setVisibility(View.GONE);
            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
            }

            listView = (ListView) view.findViewById(R.id.list);
            listView.setVisibility(View.GONE);
            {
                // A blank header as tall as the action bar plus 2dp pushes the first row below the
                // bar. Because of it, list positions run one ahead of adapter positions.
                View header = new View(getActivity());
                header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getActionBarHeight() + DensityUtil.dpToPx(appContext, 2.0F)));
                header.setMinimumHeight(getActionBarHeight());
                header.setClickable(true);
                listView.addHeaderView(header);
            }
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The header and the loading footer carry no conversation.
                    if (parent.getItemAtPosition(position) == null) {
                        return;
                    }
                    openConversationAt(position);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last list item, normally the footer, becomes visible.
                    // Example: 20 rows plus header and footer give totalItemCount 22, and this
                    // triggers once firstVisibleItem + visibleItemCount reaches 22.
                    if (hasMore && visibleItemCount > 0 && totalItemCount > 0
                            && (firstVisibleItem + visibleItemCount == totalItemCount)
                            && loading == false) {
                        // A new page starts only after the previous task has finished, so
                        // scrolling cannot run two loads at once. A null loadTask never starts one
                        // from here.
                        if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                            // start page request
                            loadTask = new ConversationLoadTask();
                            loadTask.execute();
                        }
                    }
                }
            });

            // The footer is added only while more pages may exist. onPostExecute removes it after
            // the last page.
            if (hasMore) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                footerView = inflater.inflate(R.layout.footer_loading, listView, false);

                listView.addFooterView(footerView);
            }

            // An existing task means this view is being rebuilt over a fragment that already
            // loaded. If that task has finished, its adapter is bound again instead of reloading.
            // If it is still running, its onPostExecute will bind the rows.
            if (loadTask != null) {
                if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter == null) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else if (adapter.getCount() > 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    } else {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation: fetch page 0.
                loadTask = new ConversationLoadTask();
                {
                    loadTask.execute();
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 1 from ForumNewConversationActivity triggers a reload.
        if (requestCode == REQ_NEW_CONVERSATION) {
            if (resultCode == 1) {
                //reload box
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                pageIndex = -1;
                hasMore = true;
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView);
                }
                loadTask = new ConversationLoadTask();
                {
                    loadTask.execute();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the listener fails here with a message naming it.
            listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Set here so every later callback that uses appContext finds it ready.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newItem = menu.findItem(R.id.menu_new_conversation);

            // tint icon by background color
            if (ColorUtil.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.white);

                newItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newItem, R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                IconTinter.tint(appContext, refreshItem, R.color.grey600);

                newItem.setIcon(R.drawable.pencil_outline);
                IconTinter.tint(appContext, newItem, R.color.grey600);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_conversation_box, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Refresh is ignored while a load is still running. Otherwise it performs the same
                // reset as onActivityResult and fetches page 0.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (adapter != null) {
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                    }
                    pageIndex = -1;
                    hasMore = true;
                    if (listView.getFooterViewsCount() == 0) {
                        listView.addFooterView(footerView);
                    }
                    loadTask = new ConversationLoadTask();
                    loadTask.execute();
                }
                break;

            case R.id.menu_new_conversation:
                // Without a signed-in session, the user is sent to sign in and no result is
                // awaited. Only a signed-in user opens the new-conversation screen, whose result
                // reloads the box.
                if (!session.isSignedIn()) {
                    Intent i = new Intent(appContext, ForumSignInActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    startActivity(i);
                } else {
                    Intent i = new Intent(appContext, ForumNewConversationActivity.class);
                    i.putExtra("ARG_MODULE_ID", moduleId);
                    startActivityForResult(i, REQ_NEW_CONVERSATION);
                }
                break;

            default:
                break;
        }
        return (super.onOptionsItemSelected(item));
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        {
            refreshItem.setEnabled(true);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        setMenuVisibility(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Fetches page pageIndex + 1. On success it appends the rows and updates paging state; on
     * failure it shows a toast, and the empty view when no rows are shown.
     */
    public class ConversationLoadTask extends BackgroundTask<Void, Void, AsyncResult<ConversationPage>> {

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before the fetch. It hides the empty view and shows the
            // progress bar.
            emptyView.setVisibility(View.GONE);
            showProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {

        }

        @Override
        public void onPostExecute(AsyncResult<ConversationPage> result) {

            // make sure fragment is still added...
            if (!isAdded()) {
                return;
            }

            // Any result counts as a success only if it is flagged successful and carries a
            // conversation list. A null result, which comes from an exception in doInBackground,
            // goes to the failure branch.
            if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
                pageIndex++;

                // The first successful page builds the adapter around the returned list, with a
                // dark or light card layout chosen by theme. ArrayAdapter keeps that list as its
                // backing store, so the adapter's conversations field, addAll and clear all act on
                // the same list that getView reads.
                if (adapter == null) {
                    if (appContext.themeManager.isDarkTheme()) {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
                    } else {
                        adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
                    }
                    listView.setAdapter(adapter);
                } else {
                    adapter.addAll(result.data.conversations);
                    // After a reset the adapter may exist without being bound to the list, so it
                    // is bound again here.
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                }

                // if conversation count is less than PageSize, it means this is the last page
                if (result.data.conversations.size() < pageSize) {
                    hasMore = false;
                }
                // if no more, remove loadmore
                if (!hasMore) {
                    listView.removeFooterView(footerView);
                }
                // if has items, display them
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

                // After the first page, the selection moves to the first row below the spacer
                // header.
                if (pageIndex == 0) {
                    listView.setSelectionAfterHeaderView();
                }

                loading = false;
                fadeOutProgress();
            } else {
                // Pages already shown stay; the empty view shows only when there are none.
                if (adapter == null || adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

                String errorMessage;
                // Falls back to the standard message when there is no result or its message is
                // empty.
                if (result == null || result.message == null || result.message.length() <= 0) {
                    errorMessage = getString(R.string.standard_error_message);
                } else {
                    errorMessage = result.message;
                }

                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
            }
            fadeOutProgress();
        }

        @Override
        public AsyncResult<ConversationPage> doInBackground(Void... params) {
            try {
                // Page numbers start at 0, because pageIndex starts at -1.
                int pageNumber = pageIndex + 1;
                // With no user loaded, the kept credentials sign in first, as the topic lists do:
                // the box is the signed-in user's.
                if (session.user == null) {
                    if (!appContext.forumManager.isAuthenticated()) {
                        appContext.forumManager.signIn(appContext.credentialStore.getUserName(session),
                                appContext.credentialStore.getPassword(session));
                    }
                    // Loads the user for this module whether or not a sign-in was needed.
                    appContext.forumManager.loadUser(moduleId);
                }
                return appContext.forumManager.getConversations(moduleId, pageNumber, pageSize);
            } catch (Exception ex) {
                // Failures are logged, and returning null sends onPostExecute to its error branch.
                ErrorLogger.log(ex);
            }
            return null;
        }

    }

    /**
     * Converts a list position to an adapter index by skipping the header row. Example: the first
     * conversation sits at list position 1 and is adapter item 0. The conversation is stored in
     * forumState before the listener is told, so the receiver can read it there.
     */
    public final void openConversationAt(int position) {
        ForumConversation conversation = adapter.getItem(position - 1);

        appContext.forumState.currentConversation = conversation;

        listener.onConversationSelected(moduleId, conversation.id);
    }

    public final void showProgress() {
        try {
            // Errors, such as having no view, are only logged.
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void fadeOutProgress() {
        try {
            // Skipped when the view is gone. Otherwise the bar fades out and
            // ProgressHidingListener hides it when the animation ends.
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);

                Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOutAnimation.setAnimationListener(new ProgressHidingListener(progress));
                progress.startAnimation(fadeOutAnimation);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Sets the progress bar to GONE when the fade-out ends. Without this, the bar would reappear
     * at full opacity after the animation.
     */
    public class ProgressHidingListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public ProgressHidingListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        public void onAnimationRepeat(Animation animation) {

        }

        public void onAnimationStart(Animation animation) {

        }
    }

    /**
     * Binds conversation cards using the theme-specific layout passed in. It caches child views in
     * a view holder stored on each row.
     */
    public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
        public ApplicationContext appContext;

        public List<ForumConversation> conversations;
        public LayoutInflater inflater;
        public int layoutResId;

        public ConversationAdapter(Context context, int resourceId, List<ForumConversation> objects, int layoutResourceId) {
            super(context, resourceId, objects);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.conversations = objects;
            this.layoutResId = layoutResourceId;
            inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ConversationViewHolder holder = null;
            try {
                // A new row is inflated and its holder cached in the tag. A recycled row reuses
                // the holder already stored there.
                if (convertView == null) {
                    convertView = inflater.inflate(layoutResId, null, false);

                    holder = new ConversationViewHolder();

                    holder.authorView = (TextView) convertView.findViewById(R.id.conversationauthor);
                    holder.timeView = (TextView) convertView.findViewById(R.id.conversationtime);
                    holder.titleView = (TextView) convertView.findViewById(R.id.conversationtitle);
                    holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);

                    holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.usericon);

                    convertView.setTag(holder);
                } else {
                    holder = (ConversationViewHolder) convertView.getTag();
                }

                final ForumConversation conversation = conversations.get(position);

                // user (avatar and name)
                String author = null;
                // users maps author ids to maps holding an "icon_url" string and a "username" byte
                // array. The name is decoded with the platform default charset. When no name is
                // found, the author id is shown instead.
                if (conversation.users != null) {
                    String iconUrl = null;
                    String userName = null;
                    if (conversation.users.containsKey(conversation.authorId)) {
                        HashMap userMap = (HashMap) conversation.users.get(conversation.authorId);
                        if (userMap.containsKey("icon_url")) {
                            iconUrl = (String) userMap.get("icon_url");
                        }
                        if (userMap.containsKey("username")) {
                            userName = new String((byte[]) userMap.get("username"));
                            author = userName;
                        }
                    }

                    if (iconUrl != null && iconUrl.length() > 0) {
                        Uri uri = Uri.parse(iconUrl);
                        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder().setUri(uri);
                        builder.setAutoPlayAnimations(true);
                        // Passing the old controller lets a recycled row reuse its image
                        // controller.
                        builder.setOldController(holder.avatarView.getController());
                        DraweeController controller = builder.build();
                        holder.avatarView.setController(controller);
                    } else {
                        // Without an icon URL, the theme's default avatar is shown, which also
                        // replaces the image a recycled row had.
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.avatarView.setImageResource(R.drawable.default_avatar_light);
                        }
                    }
                } else {
                    holder.avatarView.setImageResource(appContext.themeManager.isDarkTheme()
                            ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
                }
                if (author == null) {
                    author = conversation.authorId;
                }
                holder.authorView.setText(author);

                // Timestamp
                if (conversation.date != null) {
                    holder.timeView.setVisibility(View.VISIBLE);
                    // Conversations from today show only a time, and older ones show a date, both
                    // in the device time zone.
                    if (DateUtil.isSameDay(conversation.date, new Date())) {
                        holder.timeView.setText(DateUtil.formatTime(appContext, conversation.date, TimeZone.getDefault()));
                    } else {
                        holder.timeView.setText(DateUtil.formatDate(appContext, conversation.date, TimeZone.getDefault()));
                    }
                } else {
                    // A missing date still sets empty text, so a recycled row does not keep the
                    // previous date.
                    holder.timeView.setVisibility(View.VISIBLE);
                    holder.timeView.setText("");
                }

                // Style
                if (appContext.themeManager.isDarkTheme()) {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                } else {
                    holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                }

                // title
                String titleContent = null;
                if (conversation.title != null && conversation.title.length() > 0) {
                    titleContent = conversation.title;
                }
                // The title row is hidden when the title is null or empty.
                if (titleContent != null && titleContent.length() > 0) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.titleView.setText(titleContent);
                } else {
                    holder.titleView.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                // Any binding error is logged, and the partly bound row is still returned.
                ErrorLogger.log(ex);
            }
            return convertView;
        }
    }

    /**
     * Holds a card's child views, found once per inflated row.
     */
    public class ConversationViewHolder {
        public TextView titleView;
        public TextView shortContentView;
        public TextView authorView;
        public TextView timeView;
        public SimpleDraweeView avatarView;
    }
}
