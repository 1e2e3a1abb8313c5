/*
 * Shows one forum module's topic list and loads it page by page in a background task, choosing the
 * server request from the display mode passed in the arguments (browse a forum, subscribed,
 * participated, unread, latest, started by, replied by, search). onActivityCreated reads the
 * arguments, builds the list with an optional spacer header and a loading footer, and starts the
 * first LoadTopicsTask. Later loads come from scrolling to the bottom, pull-to-refresh, the
 * refresh menu item, and a result code of 1 from the new-topic screen. The fields page, hasMore,
 * loadingMore, loadTask, adapter and headerCount are shared by the task, the scroll listener and
 * the click handlers. Each task's onPostExecute turns topics and forums into ForumListItem rows
 * that TopicAdapter draws, and tapping a topic hands it to the hosting activity through
 * OnTopicSelectedListener.
 */
package app.forum.browse;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.clans.fab.FloatingActionButton;
import com.soccer.prediction.betting.tips.app.R;

import app.core.common.BackgroundTask;
import app.core.common.ColorAlpha;
import app.core.common.IconTinter;
import app.core.data.enums.DisplayMode;
import app.core.data.enums.TrackingEvent;
import app.core.api.result.AsyncResult;
import app.core.data.forum.ForumItem;
import app.core.data.forum.ForumListItem;
import app.core.data.forum.ForumSession;
import app.core.data.forum.ForumTopic;
import app.core.service.ForumHelper;
import app.core.util.ColorUtil;
import app.core.util.DateUtil;
import app.core.util.DensityUtil;
import app.core.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener,
		SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
	public MultiSwipeRefreshLayout swipeRefresh;
	public ApplicationContext appContext;
	/**
	 * Set in onAttach from the hosting activity; openTopic reports each tapped topic through it.
	 */
	public OnTopicSelectedListener listener;
	public ObservableListView listView;
	/**
	 * Looked up by moduleId in onActivityCreated. Its signed-in state gates search, subscribing
	 * and new topics, and doInBackground loads the config and user when they are missing from it.
	 */
	public ForumSession session;
	public long moduleId;
	public String forumId;
	public String searchQuery;
	public String userName;
	public String userId;
	/**
	 * Read from ARG_DISPLAY_MODE. It picks which forumManager call LoadTopicsTask makes, and
	 * whether the new-topic menu item and the floating button appear.
	 */
	public DisplayMode displayMode;
	public TopicAdapter adapter;
	/**
	 * Latest page load. The refresh and scroll paths start a new task only when this is null or
	 * FINISHED, so those paths never start a second load while one is running.
	 */
	public LoadTopicsTask loadTask;
	public SearchView searchView;
	public FloatingActionButton fab;
	public TextView emptyView;
	/**
	 * onRefresh posts to this handler to stop the pull-to-refresh spinner one second after the
	 * gesture.
	 */
	public final Handler handler = new Handler();

	public View headerView;
	/**
	 * Inflated in onActivityCreated while hasMore is true. It is removed when the last page
	 * arrives and re-added by the reload paths when the list has no footer.
	 */
	public View footerView;
	public MenuItem searchMenuItem = null;
	/**
	 * True until a page brings fewer than pageSize topics, or a StartedBy or RepliedBy load (which
	 * fetches everything in one call) finishes. The scroll listener only loads more while it is
	 * true.
	 */
	public boolean hasMore = true;
	/**
	 * Set in onPreExecute and cleared once onPostExecute has shown a page or an error. The scroll
	 * listener checks it so that reaching the bottom repeatedly does not queue overlapping loads.
	 */
	public boolean loadingMore = false;
	/**
	 * Index of the last page shown, with -1 meaning none. doInBackground requests page + 1, and
	 * onPostExecute advances this only after a successful load, so a failed page is requested
	 * again. For example, after the first success page is 0 and the next request asks for page 1.
	 */
	public int page = -1;
	/**
	 * Requested page size. A page with fewer topics than this ends paging; for example, 13 topics
	 * on page 0 sets hasMore to false.
	 */
	public int pageSize = 20;
	/**
	 * Set in onCreateOptionsMenu when displayMode is Browse. It decides whether the floating
	 * new-topic button is shown and whether scroll gestures hide and show it.
	 */
	public boolean browseMode = false;
	/**
	 * Number of header views added to the list, either 0 or 1. Click and context menu handlers
	 * subtract it to turn list positions into adapter positions.
	 */
	public int headerCount;

	/**
	 * Must be implemented by the hosting activity; onAttach throws when it is not.
	 */
	public interface OnTopicSelectedListener {
		public void onTopicSelected(Long moduleId, String forumId,
				String topicId);
	}

	/**
	 * Casts the host to the listener. The rethrown ClassCastException names the activity, so a
	 * wrong host fails when the fragment attaches rather than on the first tap.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnTopicSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnTopicSelectedListener");
		}
	}

	/**
	 * Resolves the theme's actionBarSize attribute to pixels, or -1 when it does not resolve. The
	 * TypedArray is recycled after its single read. The result sizes the list's spacer header and
	 * offsets the refresh spinner.
	 */
	public int getActionBarHeight() {
		TypedValue tv = new TypedValue();
		int height = 0;
		// Calculate ActionBar height
		int[] attrs = new int[] { R.attr.actionBarSize };
		TypedArray ta = getActivity().obtainStyledAttributes(tv.data, attrs);
		height = ta.getDimensionPixelSize(0, -1);
		ta.recycle();
		return height;
	}

	/**
	 * Requests options-menu callbacks and keeps a MainActivity reference only when hosted by one.
	 * The scroll callbacks use that reference to hide and show the toolbar.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		if (getActivity() instanceof MainActivity) {
			mainActivity = (MainActivity) getActivity();
		}
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	/**
	 * Maps a list position, counted with the header, to the row currently on screen by offsetting
	 * from the first visible position. For example, with position 5 first visible, index 7 gives
	 * child 2. Positions scrolled off screen return null because their views have been recycled.
	 */
	public final View getItemViewAt(int index) {
		try {
			final int firstListItemPosition = listView.getFirstVisiblePosition();
			final int lastListItemPosition = listView.getLastVisiblePosition();
			if (index < firstListItemPosition
					|| index > lastListItemPosition)
				return null;
			return listView.getChildAt(index - firstListItemPosition);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * info.position counts the header row, so headerCount is subtracted to reach the adapter item.
	 * The subscribe entry is hidden for signed-out sessions. Any exception, such as one from a
	 * position with no adapter item, is logged, and the menu keeps whatever was added before it.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			ForumListItem item = adapter.getItem(info.position - headerCount);
			if (item.title != null)
				menu.setHeaderTitle(item.title);
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.forum_topic_context_menu, menu);

			MenuItem subscribeItem = menu
					.findItem(R.id.menu_toggle_subscribe);

			if (!session.isSignedIn()) {
				subscribeItem.setVisible(false);
			}

		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}

	/**
	 * Context item selections are offered to each fragment of the activity in turn, so only the
	 * fragment the user can see acts. Other fragments return false and the event passes on.
	 * Positions are converted to adapter indexes before toggleSubscribe and shareTopic run. The
	 * three jump entries are consumed without any action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			try {

				if (item.getItemId() == R.id.menu_toggle_subscribe) {
					toggleSubscribe(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_share) {
					shareTopic(info.position - headerCount);
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_original_post) {
					// Do nothing
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
					// Do nothing
					return true;
				} else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
					// Do nothing
					return true;
				} else {
					return super.onContextItemSelected(item);
				}

			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
			return super.onContextItemSelected(item);
		}
		return false;
	}

	/**
	 * The search item appears when the session is signed in or allows searching, and only under
	 * MainActivity, where its SearchView is wired by setupSearchView. This method also sets
	 * browseMode and shows or hides the floating button to match. The subscribe entry is always
	 * hidden in this menu.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.forum_topic_option_menu, menu);

		try {
			searchMenuItem = menu.findItem(R.id.menu_search);
			if(appContext.displaySettings.getSearchBarMode() == 1)
			{
				searchMenuItem.setVisible(true);
			}
			if (!session.isSignedIn() && !session.canSearch()) {
				searchMenuItem.setVisible(false);
			}
			else {
				searchMenuItem.setVisible(true);
				if (getActivity() instanceof MainActivity) {

					searchView = (SearchView) searchMenuItem.getActionView();
					setupSearchView();
					searchMenuItem.setVisible(true);
				} else {
					searchMenuItem.setVisible(false);
				}
			}
			MenuItem refresh = menu.findItem(R.id.menu_refresh);
			MenuItem newTopic = menu.findItem(R.id.menu_new_thread);
			newTopic.setVisible(displayMode == DisplayMode.Browse);
			browseMode = displayMode == DisplayMode.Browse;
			if (browseMode) {
				fab.show(false);
			} else {
				fab.hide(false);
			}
			// A white contrast colour means the action bar background is dark, so the refresh,
			// new-topic and search icons are tinted white. Otherwise they are tinted grey600.
			if (ColorUtil.getContrastColor(appContext.themeManager.getThemeConfig().ActionBarBgColor) == Color.WHITE) {
				refresh.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refresh, R.color.white);
				newTopic.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newTopic, R.color.white);
				searchMenuItem.setIcon(R.drawable.magnify);
				IconTinter.tint(appContext, searchMenuItem, R.color.white);
			} else {
				refresh.setIcon(R.drawable.refresh);
				IconTinter.tint(appContext, refresh, R.color.grey600);
				newTopic.setIcon(R.drawable.pencil_outline);
				IconTinter.tint(appContext, newTopic, R.color.grey600);
				searchMenuItem.setIcon(R.drawable.magnify);
				IconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}

			MenuItem subscribe = menu.findItem(R.id.menu_toggle_subscribe);
			subscribe.setVisible(false);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Only inflates the layout; the views are wired later in onViewCreated and onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.forum_topic_card, null);
		return v;
	}

	/**
	 * New topic sends signed-out users to the sign-in screen. Otherwise it opens the new-topic
	 * screen with request code 4, which onActivityResult matches. Refresh performs the same reset
	 * as onRefresh: clear rows, hide both views so the progress bar is the only thing visible,
	 * restart from page -1, and start a new load. The superclass result is returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_new_thread) {
			if (!session.isSignedIn()) {
				Intent intent = new Intent(appContext,
						ForumSignInActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(appContext,
						ForumNewTopicActivity.class);
				intent.putExtra("ARG_MODULE_ID", moduleId);
				intent.putExtra("ARG_FORUM_ID", forumId);
				startActivityForResult(intent, 4);
			}
		} else if (itemId == R.id.menu_refresh) {
			if (loadTask == null
					|| loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				if (displayMode == DisplayMode.Subscribed)// remove cached topics
				{
					appContext.forumManager.clearSubscribedTopics(moduleId);
				}
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				hasMore = true;
				// The footer is re-added only when the last page removed it; adding it again when
				// present would show two loading rows.
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView);
				}
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Re-enables refresh each time the menu is prepared, whatever state it was left in.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById. Forum rows
	 * fill only forumIcon and forumItemTitle, and topic rows fill the rest. Because the two row
	 * kinds use separate view types, a holder is only reused for its own kind.
	 */
	public class ViewHolder {
		public TextView topicTitle;
		public TextView topicAuthor;
		public TextView replyCount;
		public ImageView replyIcon;
		public ImageView breakerOne;
		public TextView likeCount;
		public ImageView likeIcon;
		public ImageView breakerTwo;
		public TextView viewCount;
		public ImageView viewIcon;
		public ImageView breakerThree;
		public ImageView subscribeIcon;
		public SimpleDraweeView avatar;
		public TextView shortContent;
		public TextView topicTime;
		public ImageView stickyIcon;
		public ImageView announceIcon;
		public ImageView closeIcon;
		public RelativeLayout forumTitleLayout;
		public ImageView forumIcon;
		public TextView forumItemTitle;
		public TextView forumTitle;
	}

	/**
	 * Finds the progress bar in the fragment's view. Before the view exists or after it is gone,
	 * getView is null and the failure is logged.
	 */
	public final void showProgress() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(
					R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * A view animation only changes how the bar is drawn, so without this listener the bar would
	 * reappear at full opacity when the fade ends. Setting GONE at the end keeps it hidden.
	 */
	public class ProgressFadeListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressFadeListener(ProgressBar progressBar) {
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

	/**
	 * The getView check covers task callbacks that arrive after the view has been destroyed.
	 */
	public final void fadeOutProgress() {
		try {

			if (getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView()
						.findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new ProgressFadeListener(
						progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Loads one page. doInBackground stores its results in the fields below, and onPostExecute
	 * reads them to build rows. A fresh instance is created for every load, so the fields never
	 * carry over between pages.
	 */
	public class LoadTopicsTask extends
			BackgroundTask<Void, Void, Boolean> {
		/**
		 * Only the StartedBy and RepliedBy branches change this, taking it from the server's
		 * AsyncResult. When it is false, onPostExecute shows the server message instead of the
		 * rows.
		 */
		public boolean success = true;
		public String errorMessage;
		public List<ForumTopic> topics;
		public List<ForumTopic> stickyTopics;
		public List<ForumTopic> announcements;
		public List<ForumItem> forums;

		/**
		 * The progress bar is shown only when no rows are displayed; while paging, the footer row
		 * shows the loading state.
		 */
		@Override
		public void onPreExecute() {
			loadingMore = true;

			if (adapter == null || adapter.getCount() == 0) {
				showProgress();
			}
		}

		/**
		 * Requests page + 1 without changing page. The config is loaded when missing. When the
		 * user is missing, the task signs in with the stored credentials if not already
		 * authenticated, then loads the user. The branch for the current display mode then fetches
		 * topics.
		 */
		@Override
		public Boolean doInBackground(Void... params) {
			try {
				int aPage = page + 1;
				if (session.config == null) {
					appContext.forumManager.loadConfig(moduleId);
				}
				if (session.user == null) {
					if (!appContext.forumManager.isAuthenticated()) {
						String name = appContext.credentialStore
								.getUserName(session);
						String password = appContext.credentialStore
								.getPassword(session);
						appContext.forumManager.signIn(name, password);
					}
					appContext.forumManager.loadUser(moduleId);
				}

				if (displayMode == DisplayMode.Browse) {
					// The first page of a browsed forum also fetches the "TOP" and "ANN" lists
					// with the same page size. Later pages fetch only regular topics.
					if (aPage == 0) {
						stickyTopics = appContext.forumManager.getTopics(moduleId,
								forumId, aPage, pageSize, "TOP");
						announcements = appContext.forumManager
								.getTopics(moduleId, forumId, aPage, pageSize,
										"ANN");
					}
					topics = appContext.forumManager.getTopics(moduleId, forumId,
							aPage, pageSize, "");

				} else if (displayMode == DisplayMode.Subscribed) {
					topics = appContext.forumManager
							.getSubscribedTopics(moduleId, aPage, pageSize);
					// The first page of subscribed topics also loads the subscribed forums, which
					// onPostExecute lists above the topics.
					if (aPage == 0) {
						appContext.forumManager.loadSubscribedForums(moduleId);
						forums = appContext.forumManager.getSubscribedForums(moduleId);
					}
				} else if (displayMode == DisplayMode.Participated) {
					topics = appContext.forumManager.getParticipatedTopics(moduleId, aPage,
							pageSize, userName, userId);
				} else if (displayMode == DisplayMode.Unread) {
					topics = appContext.forumManager.getUnreadTopics(moduleId, aPage,
							pageSize);
				} else if (displayMode == DisplayMode.Timeline) {
					topics = appContext.forumManager.getLatestTopics(moduleId, aPage,
							pageSize);
				} else if (displayMode == DisplayMode.StartedBy) {
					// StartedBy and RepliedBy return every topic in one AsyncResult, so paging is
					// switched off. A failed result flows into onPostExecute through success and
					// errorMessage.
					AsyncResult result = appContext.forumManager
							.getTopicsStartedBy(moduleId, userName, userId);
					if (result != null) {
						topics = (List<ForumTopic>) result.data;
						success = result.success;
						errorMessage = result.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.RepliedBy) {
					AsyncResult result = appContext.forumManager
							.getTopicsRepliedBy(moduleId, userName, userId);
					if (result != null) {
						topics = (List<ForumTopic>) result.data;
						success = result.success;
						errorMessage = result.message;
					}
					hasMore = false;
				} else if (displayMode == DisplayMode.Search) {
					topics = appContext.forumManager.searchTopics(moduleId, aPage,
							pageSize, searchQuery);
				}
			} catch (Exception e) {
				// Returning false makes onPostExecute show the generic error message.
				ErrorLogger.logException(e);
				return false;
			}
			return true;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(Boolean result) {
			try {
				// The fragment may be detached by the time the load finishes. Touching its views
				// or resources then would fail, so nothing is done.
				if (!isAdded())
					return;
				if (!success) {
					if (!TextUtils.isEmpty(errorMessage)) {
						Toast.makeText(appContext, errorMessage,
								Toast.LENGTH_LONG).show();
					}
					// Rows from earlier pages stay visible after a failure; the empty view appears
					// only when nothing was loaded before.
					if (adapter != null && adapter.getCount() > 0) {
						emptyView.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
					}
					loadingMore = false;
					fadeOutProgress();
					return;
				}

				// false means doInBackground threw. A generic error is shown, and the list is
				// hidden only when no earlier pages are shown, so scrolling asks for the page again.
				if (result == null || !result) {
					Toast.makeText(getActivity(),
							getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					loadingMore = false;
					fadeOutProgress();
					return;
				}

				if (result) {
					// Neither list came back, so the empty view is shown. loadingMore is not reset
					// on this path.
					if (topics == null

					&& forums == null) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						fadeOutProgress();
						return;
					}
					// Forums without topics still produce rows, so a null topic list becomes empty
					// instead of ending the load.
					if (topics == null)
						topics = new ArrayList<ForumTopic>();
					// Page advances only here, on success; for example, the first success moves it
					// from -1 to 0.
					page += 1;

					// Stickies and then announcements are each inserted at index 0, skipping
					// deleted ones. Stickies S1, S2 and announcements A1, A2 therefore give A2,
					// A1, S2, S1 ahead of the regular topics. These rows count toward
					// topics.size() in the paging check below.
					if (page == 0) {
						// add sticky topics first
						if (stickyTopics != null && stickyTopics.size() > 0) {
							for (ForumTopic ft : stickyTopics) {
								if (ft.isDeleted)
									continue;
								ft.isSticky = true; // sticky
								topics.add(0, ft);
							}
						}

						// then add announcements if any
						if (announcements != null
								&& announcements.size() > 0) {
							for (ForumTopic ft : announcements) {
								if (ft.isDeleted)
									continue;
								ft.isAnnouncement = true; // announcement
								topics.add(0, ft);
							}
						}
					}

					// Forum rows go before topic rows. Only the first page of the Subscribed mode
					// sets forums.
					List<ForumListItem> insertItems = new ArrayList<ForumListItem>();

					if (forums != null && forums.size() > 0) {
						for (ForumItem info : forums) {
							ForumListItem item = new ForumListItem();
							item.type = ForumListItem.ItemType.Forum;
							item.forumId = info.id;
							item.forumName = info.title;
							item.hasNewPost = info.unread;
							insertItems.add(item);
						}
					}

					for (ForumTopic topic : topics) {
						ForumListItem item = new ForumListItem();
						item.type = ForumListItem.ItemType.Topic;
						item.forumId = topic.forumId;
						item.topicId = topic.topicId;
						item.title = topic.title;
						item.isSticky = topic.isSticky;
						item.isAnnouncement = topic.isAnnouncement;
						item.isClosed = topic.isClosed;
						item.isDeleted = topic.isDeleted;
						item.replyCount = topic.replyCount;
						item.hasNewPost = topic.hasNewPost;
						item.viewCount = topic.viewCount;
						item.authorName = topic.authorName;
						item.authorDisplayName = topic.authorDisplayName;
						item.posterName = topic.posterName;
						item.likeCount = topic.likeCount;
						item.lastPostTime = topic.lastPostTime;
						item.postTime = topic.postTime;
						item.shortContent = topic.shortContent;
						item.avatarUrl = topic.avatarUrl;
						item.isSubscribed = topic.isSubscribed;
						item.canReply = topic.canReply;
						item.canDelete = topic.canDelete;
						item.canStick = topic.canStick;
						item.canClose = topic.canClose;
						item.canMove = topic.canMove;
						item.canRename = topic.canRename;
						item.canApprove = topic.canApprove;
						insertItems.add(item);
					}

					// The first successful page creates the adapter with the dark or light row
					// layout, and insertItems becomes its backing list. Later pages are appended
					// with addAll. setAdapter runs again if the list has lost its adapter.
					if (adapter == null) {
						if (appContext.themeManager.isDarkTheme()) {
							adapter = new TopicAdapter(appContext,
									R.layout.forum_topic, insertItems,
									R.layout.forum_topic_item_card_dark);
						} else {
							adapter = new TopicAdapter(appContext,
									R.layout.forum_topic, insertItems,
									R.layout.forum_topic_item_card_light);
						}
						listView.setAdapter(adapter);
					} else {
						adapter.addAll(insertItems);
						if (listView.getAdapter() == null) {
							listView.setAdapter(adapter);
						}
					}
					// Counts inserted stickies and announcements. On page 0, 15 regular topics
					// plus 3 stickies give 18, which is below 20 and ends paging. 18 regular
					// topics plus 3 stickies give 21, which keeps paging on.
					if (topics.size() < pageSize) {
						hasMore = false;
					}
					// no more pages, remove the loading footer
					if (!hasMore) {
						listView.removeFooterView(footerView);
					}

					if (adapter == null || adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}

					if (page == 0) {
						// After the first page, the list scrolls to the first row below the spacer
						// header.
						listView.setSelectionAfterHeaderView();
					}
					loadingMore = false;
					fadeOutProgress();
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}
	}

	/**
	 * Flips the subscription of the topic at one adapter index (header already subtracted).
	 * toggleSubscribe has already updated the row's icon before this task runs.
	 */
	public class ToggleSubscribeTask extends
			BackgroundTask<Void, Void, ForumHelper.SubscribeResult> {
		public int position;
		public ForumListItem item;

		public ToggleSubscribeTask(int position) {
			this.position = position;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			showProgress();
			try {
				item = adapter.getItem(position);
				if (item == null || item.type != ForumListItem.ItemType.Topic) {
					cancel(false);
					return;
				}
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
		}

		@Override
		public ForumHelper.SubscribeResult doInBackground(
				Void... params) {
			try {
				// The item's subscribed flag is flipped before the server call; onPostExecute
				// restores it if the call fails.
				if (item.isSubscribed)// already subscribed, now do unsubscribe
				{
					item.isSubscribed = false;
					return appContext.forumManager
							.unsubscribeTopic(moduleId, item.topicId);
				} else {
					item.isSubscribed = true;
					return appContext.forumManager
							.subscribeTopic(moduleId, item.topicId);
				}
			} catch (Exception e) {
				ErrorLogger.logException(e);
			}
			return null;
		}

		@Override
		public void onPostExecute(ForumHelper.SubscribeResult result) {
			fadeOutProgress();

			if (result == null || !result.success) {
				item.isSubscribed = !item.isSubscribed;
				adapter.notifyDataSetChanged();

				if (result != null && !TextUtils.isEmpty(result.message)) {
					Toast.makeText(getActivity(), result.message,
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(),
							getString(R.string.standard_error_message),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Draws two kinds of rows, forums and topics, keyed by the ordinal of ForumListItem.ItemType.
	 * getViewTypeCount returns 2, and every view type must stay below it, so a third ItemType
	 * would also require raising that count.
	 */
	public class TopicAdapter extends ArrayAdapter<ForumListItem> {
		public ApplicationContext appContext;
		public int itemLayout;
		public LayoutInflater inflater;

		@Override
		public int getItemViewType(int position) {
			// Reads through the fragment's adapter field. The field is assigned before setAdapter,
			// so by the time the list asks for views it refers to this instance.
			return adapter.getItem(position).type.ordinal();
		}

		@Override
		public int getViewTypeCount() {

			return 2;
		}

		/**
		 * itemLayout is the topic row layout chosen for the theme. The layout passed to
		 * ArrayAdapter is not used for drawing because getView is overridden. The inflater comes
		 * from the application context.
		 */
		public TopicAdapter(Context context, int textViewResourceId,
				List<ForumListItem> items, int itemLayout) {
			super(context, textViewResourceId, items);
			appContext = (ApplicationContext) context
					.getApplicationContext();
			this.itemLayout = itemLayout;
			inflater = (LayoutInflater) appContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Recycled views arrive only for the same view type, so each branch can trust the
		 * ViewHolder in the tag. Every field set in one branch is set on both paths of its
		 * conditions, so a recycled row never keeps another item's state.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (getItemViewType(position) == ForumListItem.ItemType.Forum
					.ordinal()) {
				try {
					ViewHolder holder = null;
					if (convertView == null) {
						if (appContext.themeManager.isDarkTheme()) {
							convertView = inflater.inflate(
									R.layout.forum_browse_item_card_dark, null,
									false);
						} else {
							convertView = inflater.inflate(
									R.layout.forum_browse_item_card_light,
									null, false);
						}

						holder = new ViewHolder();
						holder.forumIcon = (ImageView) convertView
								.findViewById(R.id.icon);
						holder.forumItemTitle = (TextView) convertView
								.findViewById(R.id.title);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumListItem entity = adapter
							.getItem(position);

					holder.forumItemTitle.setText(entity.forumName);

					if (appContext.themeManager.isDarkTheme()) {

						// Read forums are dimmed with the footer colour only when the session
						// tracks new posts and is signed in. Otherwise titles use the normal title
						// colour, since read state is unknown.
						if (session.tracksNewPosts() && session.isSignedIn() && !entity.hasNewPost) {
							holder.forumItemTitle
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_footer));
							holder.forumIcon
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_footer));
						} else {
							holder.forumItemTitle
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_title));
							holder.forumIcon
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_dark_title));
						}
					} else {

						if (session.tracksNewPosts() && session.isSignedIn() && !entity.hasNewPost) {
							holder.forumItemTitle
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_footer));
							holder.forumIcon
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_light_footer));
						} else {
							holder.forumItemTitle
									.setTextColor(appContext
											.getResources()
											.getColor(
													R.color.theme_light_title));
							holder.forumIcon
									.setColorFilter(appContext
											.getResources()
											.getColor(
													R.color.theme_light_title));
						}
					}

				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			} else {// topics
				try {
					ViewHolder holder = null;
					if (convertView == null) {
						convertView = inflater.inflate(itemLayout, null, false);

						holder = new ViewHolder();
						holder.topicTitle = (TextView) convertView
								.findViewById(R.id.topictitle);
						holder.replyCount = (TextView) convertView
								.findViewById(R.id.reply_num);
						holder.replyIcon = (ImageView) convertView
								.findViewById(R.id.reply_icon);
						holder.breakerOne = (ImageView) convertView
								.findViewById(R.id.breaker);
						holder.likeCount = (TextView) convertView
								.findViewById(R.id.like_num);
						holder.likeIcon = (ImageView) convertView
								.findViewById(R.id.like_icon);
						holder.breakerTwo = (ImageView) convertView
								.findViewById(R.id.breaker3);
						holder.viewCount = (TextView) convertView
								.findViewById(R.id.view_num);
						holder.viewIcon = (ImageView) convertView
								.findViewById(R.id.view_icon);
						holder.breakerThree = (ImageView) convertView
								.findViewById(R.id.breaker2);
						holder.subscribeIcon = (ImageView) convertView
								.findViewById(R.id.subscribe_icon);
						holder.topicAuthor = (TextView) convertView
								.findViewById(R.id.topicauthor);
						holder.shortContent = (TextView) convertView
								.findViewById(R.id.shortcontent);
						holder.topicTime = (TextView) convertView
								.findViewById(R.id.topictime);
						holder.avatar = (SimpleDraweeView) convertView
								.findViewById(R.id.usericon);
						holder.stickyIcon = (ImageView) convertView
								.findViewById(R.id.topic_sticky);
						holder.announceIcon = (ImageView) convertView
								.findViewById(R.id.topic_ann);
						holder.closeIcon = (ImageView) convertView
								.findViewById(R.id.close);
						holder.forumTitleLayout = (RelativeLayout) convertView
								.findViewById(R.id.forumtitle_lay);
						holder.forumTitle = (TextView) convertView
								.findViewById(R.id.forumtitle);
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}

					ForumListItem entity = adapter
							.getItem(position);
					if (appContext.themeManager.isDarkTheme()) {
						if (session.tracksNewPosts() && session.isSignedIn() && !entity.hasNewPost) {
							holder.topicTitle.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_dark_footer));
						} else {
							holder.topicTitle.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_dark_title));
						}
					} else {
						if (session.tracksNewPosts() && session.isSignedIn() && !entity.hasNewPost) {
							holder.topicTitle.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_light_footer));
						} else {
							holder.topicTitle.setTextColor(appContext
									.getResources().getColor(
											R.color.theme_light_title));
						}
					}
					// The strike-through flag is cleared as well as set, because a recycled row
					// might otherwise keep it from a deleted topic.
					if (entity.isDeleted) {
						holder.topicTitle.setPaintFlags(holder.topicTitle
								.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
					} else {
						holder.topicTitle.setPaintFlags(holder.topicTitle
								.getPaintFlags()
								& (~Paint.STRIKE_THRU_TEXT_FLAG));
					}
					holder.topicTitle.setText(entity.title);
					if (appContext.themeManager.isDarkTheme()) {
						holder.topicAuthor.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.replyCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.viewCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.likeCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.topicTime.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
						holder.shortContent.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_dark_footer));
					} else {
						holder.topicAuthor.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.replyCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.likeCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.viewCount.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.topicTime.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
						holder.shortContent.setTextColor(appContext
								.getResources().getColor(
										R.color.theme_light_footer));
					}

					// The first non-null name among authorName, authorDisplayName and posterName
					// is shown, or an empty string when all are null.
					String author = entity.authorName;
					if (author == null)
						author = entity.authorDisplayName;
					if (author == null)
						author = entity.posterName;
					if (author == null) {
						holder.topicAuthor.setText("");
					} else {
						holder.topicAuthor.setText(author);
					}
					// Views, replies and likes are hidden when zero. The like count also hides its
					// own separator, breakerTwo.
					if (entity.viewCount > 0) {
						holder.viewCount.setText(String.valueOf(entity.viewCount));
						holder.viewCount.setVisibility(View.VISIBLE);
						holder.viewIcon.setVisibility(View.VISIBLE);
					} else {
						holder.viewCount.setVisibility(View.GONE);
						holder.viewIcon.setVisibility(View.GONE);
					}
					if (entity.replyCount > 0) {
						holder.replyCount.setText(String.valueOf(entity.replyCount));
						holder.replyCount.setVisibility(View.VISIBLE);
						holder.replyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.replyCount.setVisibility(View.GONE);
						holder.replyIcon.setVisibility(View.GONE);
					}

					if (entity.likeCount > 0) {
						holder.likeCount.setText(String.valueOf(entity.likeCount));
						holder.likeCount.setVisibility(View.VISIBLE);
						holder.likeIcon.setVisibility(View.VISIBLE);
						holder.breakerTwo.setVisibility(View.VISIBLE);
					} else {
						holder.likeCount.setVisibility(View.GONE);
						holder.likeIcon.setVisibility(View.GONE);
						holder.breakerTwo.setVisibility(View.GONE);
					}

					// The last post time is preferred over the creation time. Dates from today
					// show only the time and other dates show date and time, both in the device
					// time zone.
					Date entryDate = entity.lastPostTime;
					if (entryDate == null)
						entryDate = entity.postTime;
					if (entryDate != null) {
						holder.topicTime.setVisibility(View.VISIBLE);
						if (DateUtil.isSameDay(entryDate,
								new Date())) {
							holder.topicTime.setText(DateUtil
									.formatTime(appContext,
											entryDate, TimeZone
													.getDefault()));
						} else {
							holder.topicTime.setText(DateUtil
									.formatDateTime(appContext,
											entryDate, TimeZone
													.getDefault()));
						}
					} else {
						// The time field stays visible even without a date, so it still counts in
						// the separator logic below.
						holder.topicTime.setVisibility(View.VISIBLE);
						holder.topicTime.setText("");
					}

					if (entity.shortContent != null && entity.shortContent.length() > 0) {
						holder.shortContent.setText(entity.shortContent);
						holder.shortContent.setVisibility(View.VISIBLE);
					} else {
						holder.shortContent.setVisibility(View.GONE);
					}

					// A non-empty avatar URL is loaded into the image view; otherwise the theme's
					// default avatar is shown.
					if (entity.avatarUrl != null && entity.avatarUrl.length() > 0) {
						Uri uri = Uri.parse(entity.avatarUrl);
						holder.avatar.setImageURI(uri);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.avatar
									.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatar
									.setImageResource(R.drawable.default_avatar_light);
						}
					}

					if (entity.isClosed) {
						holder.closeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.closeIcon.setVisibility(View.GONE);
					}

					if (entity.isSticky) {
						holder.stickyIcon.setVisibility(View.VISIBLE);
					} else {
						holder.stickyIcon.setVisibility(View.GONE);
					}

					if (entity.isAnnouncement) {
						holder.announceIcon.setVisibility(View.VISIBLE);
					} else {
						holder.announceIcon.setVisibility(View.GONE);
					}

					// Separators depend on how many of replies, views and time are visible. With
					// all three, both separators show. With exactly replies and views, only
					// breakerOne shows. With any other pair, only breakerThree shows. With one or
					// none, neither shows. For example, 5 replies, 0 views and a time gives a
					// count of 2 and shows breakerThree.
					holder.breakerOne.setVisibility(View.GONE);
					holder.breakerThree.setVisibility(View.GONE);
					int textViewCount = 0;
					if (holder.replyCount.getVisibility() == View.VISIBLE) {
						textViewCount += 1;
					}
					if (holder.viewCount.getVisibility() == View.VISIBLE) {
						textViewCount += 1;
					}
					if (holder.topicTime.getVisibility() == View.VISIBLE) {
						textViewCount += 1;
					}

					if (textViewCount == 3) {
						holder.breakerOne.setVisibility(View.VISIBLE);
						holder.breakerThree.setVisibility(View.VISIBLE);
					} else if (textViewCount == 2) {
						if (holder.replyCount.getVisibility() == View.VISIBLE
								&& holder.viewCount.getVisibility() == View.VISIBLE
								&& holder.topicTime.getVisibility() == View.GONE) {
							holder.breakerOne.setVisibility(View.VISIBLE);
							holder.breakerThree.setVisibility(View.GONE);
						} else {
							holder.breakerOne.setVisibility(View.GONE);
							holder.breakerThree.setVisibility(View.VISIBLE);
						}
					}

					if (entity.isSubscribed) {
						holder.subscribeIcon.setVisibility(View.VISIBLE);
					} else {
						holder.subscribeIcon.setVisibility(View.GONE);
					}

				} catch (Exception ex) {
					ErrorLogger.logException(ex);
				}
			}
			return convertView;
		}
	}

	/**
	 * Replaces the parent fragment's child content with either a topic list or a forum browser for
	 * forumId, adding it to the back stack. An unknown forum returns without navigating. The topic
	 * list is chosen when the node is not a leaf and no session.forums entry has its id, or when
	 * currentForumId is the same reference as forumId. The two fragments take different argument
	 * keys (ARG_ prefixed versus ForumId and ModuleId). commitAllowingStateLoss lets the commit
	 * proceed after the state has been saved.
	 */
	public void navigateToForum(Long moduleId, String forumId,
			String currentForumId) {
		try {
			ForumSession session = appContext.forumManager
					.getSession(moduleId);
			ForumItem node = appContext.forumManager
					.getForumItem(moduleId, forumId);
			if (node == null)
				return;
			boolean hasChild = false;
			if (!node.leaf) {
				for (ForumItem child : session.forums) {
					if (child.forumId.equals(forumId)) {
						hasChild = true;
						break;
					}
				}
			}
			if ((!node.leaf && !hasChild) || currentForumId == forumId) {
				ForumTopicFragment forumTopicfragment = new ForumTopicFragment();
				Bundle tArgs = new Bundle();
				tArgs.putString("ARG_FORUM_ID", forumId);
				tArgs.putLong("ARG_MODULE_ID", moduleId);
				tArgs.putSerializable("ARG_DISPLAY_MODE",
						DisplayMode.Browse);
				forumTopicfragment.setArguments(tArgs);

				FragmentTransaction transaction = getParentFragment()
						.getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.forum_topic_root_frame,
						forumTopicfragment, "ForumTopicFragment");
				transaction.addToBackStack("ForumTopicFragment");
				// fragment open transition
				transaction
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			} else {
				ForumBrowseFragment forumfragment = new ForumBrowseFragment();
				Bundle bArgs = new Bundle();
				bArgs.putString("ForumId", forumId);
				bArgs.putLong("ModuleId", moduleId);
				forumfragment.setArguments(bArgs);

				FragmentTransaction transaction = getParentFragment()
						.getChildFragmentManager().beginTransaction();
				transaction.replace(R.id.forum_browse_root_frame,
						forumfragment, "ForumBrowseFragment");
				transaction.addToBackStack("ForumBrowseFragment");
				// fragment open transition
				transaction
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.commitAllowingStateLoss();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * position is an adapter index. The literal "-1" is passed as the current forum id.
	 */
	public final void openForum(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			navigateToForum(moduleId, item.forumId, "-1");
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * Non-topic rows are ignored. The tapped item is left in appContext.forumState.selectedItem
	 * before the host is told its ids.
	 */
	public final void openTopic(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			if (item == null)
				return;
			else if (item.type != ForumListItem.ItemType.Topic)
				return;
			appContext.forumState.selectedItem = item;
			listener.onTopicSelected(moduleId, item.forumId, item.topicId);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	/**
	 * position is an adapter index, so headerCount is added back to find the on-screen row, whose
	 * subscribe icon is flipped at once before the server call. If the row is off screen,
	 * getItemViewAt returns null, the lookup throws, the exception is logged and no task starts.
	 */
	public final void toggleSubscribe(int position) {
		try {
			ForumListItem item = adapter.getItem(position);
			if (item.isSubscribed) {
				ImageView imageView = getItemViewAt(
						position + headerCount).findViewById(R.id.subscribe_icon);
				imageView.setVisibility(View.GONE);
			} else {
				ImageView imageView = getItemViewAt(
						position + headerCount).findViewById(R.id.subscribe_icon);
				imageView.setVisibility(View.VISIBLE);
			}

			ToggleSubscribeTask updateTask = new ToggleSubscribeTask(
					position);
			updateTask.execute();
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error e) {
			ErrorLogger.logError(e);
		}

	}

	/**
	 * The refresh spinner is pushed below the action bar and a 50 dp search bar. With a 112 px
	 * action bar at density 2.0, 112 + 100 = 212 px is added to both margins. The empty view is
	 * swipeable too, so a pull still works when no rows are shown.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		int searchBarHeight = 50;
		int barsHeight = getActionBarHeight() + DensityUtil.dpToPx(getContext(), searchBarHeight);
		swipeRefresh.setProgressViewOffset(false, startMargin + barsHeight, endMargin + barsHeight);
		swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);
		if (appContext.themeManager.isDarkTheme()) {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
		} else {
			swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
		}
	}

	/**
	 * Everything depends on getArguments being non-null; otherwise the failure is logged and the
	 * list is never set up. Under ForumSearchActivity or MainActivity, a spacer header keeps the
	 * first row clear of the bars, and headerCount becomes 1 for the position arithmetic
	 * elsewhere. The spacer is the action bar height plus 54 dp under MainActivity, or plus 4 dp
	 * under search.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Bundle args = getArguments();
			moduleId = args.getLong("ARG_MODULE_ID");
			userName = args.getString("ARG_USER_NAME");
			userId = args.getString("ARG_USER_ID");
			searchQuery = args.getString("ARG_SEARCH_QUERY");
			appContext.moduleManager.setCurrentModule(moduleId);

			session = appContext.forumManager
					.getSession(moduleId);
			displayMode = (DisplayMode) args
					.getSerializable("ARG_DISPLAY_MODE");

			if (args.containsKey("ARG_FORUM_ID")) {
				forumId = args.getString("ARG_FORUM_ID");
			}

			View vFragment = getView();

			emptyView = (TextView) vFragment.findViewById(R.id.empty);

			listView = (ObservableListView) vFragment.findViewById(R.id.list);
			headerCount = 0;
			if (getActivity() instanceof ForumSearchActivity
					|| getActivity() instanceof MainActivity) {
				// header margin since search bar in activity
				headerCount = 1;
				int headerMargin = 0;
				headerMargin = (getActivity() instanceof MainActivity) ? 50 : 0;
				headerView = new View(getActivity());
				headerView.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, getActionBarHeight()
						+ DensityUtil.dpToPx(
						appContext, headerMargin + 4)));
				headerView.setMinimumHeight(getActionBarHeight());
				headerView.setClickable(true);
				listView.addHeaderView(headerView);
			}
			listView.setScrollViewCallbacks(this);
			fab = (FloatingActionButton) vFragment
					.findViewById(R.id.float_action_button);
			// Theme colours are parsed as strings. An unparsable value only leaves the button's
			// default colours.
			try {
				fab.setColorNormal(Color.parseColor(appContext.themeManager
						.getThemeConfig().FloatActionButtonBgColor));
				fab.setColorPressed(ColorAlpha.withAlpha(Color.parseColor(appContext.themeManager
						.getThemeConfig().FloatActionButtonBgColor), 0.2));
			} catch (Exception ex) {
				ErrorLogger.logException(ex);
			}
			// Uses browseMode's current value; onCreateOptionsMenu shows or hides the button again
			// when it sets the flag.
			if (browseMode) {
				fab.setVisibility(View.VISIBLE);
				fab.show(false);
			} else {
				fab.setVisibility(View.GONE);
				fab.hide(false);
			}
			// Matches the new-thread menu item: signed-out users go to sign-in, and others open
			// the new-topic screen with request code 4.
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!session.isSignedIn()) {
						Intent intent = new Intent(appContext,
								ForumSignInActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						startActivity(intent);
					} else {
						Intent intent = new Intent(appContext,
								ForumNewTopicActivity.class);
						intent.putExtra("ARG_MODULE_ID", moduleId);
						intent.putExtra("ARG_FORUM_ID", forumId);
						ForumTopicFragment.this.startActivityForResult(intent,
								4);
					}
				}
			});

			// Both views start hidden, so only the progress bar shows until the first load decides
			// between the list and the empty view.
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			registerForContextMenu(listView);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(
						R.color.main_text_light));
			}

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ForumListItem requestedItem = (ForumListItem) parent
							.getItemAtPosition(position);
					// The header and the loading footer carry no item.
					if (requestedItem == null)
						return;
					if (requestedItem.type == ForumListItem.ItemType.Forum) {
						// List positions include the header, so headerCount is subtracted to get
						// the adapter index used by openForum and openTopic.
						openForum(position - headerCount);
					} else {
						openTopic(position - headerCount);
					}
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view,
						int firstVisibleItemPosition, int visibleItemCount,
						int totalItemCount) {
					// Loading starts when the last row, counting header and footer, becomes
					// visible. For example, a header, 20 topics and a footer give 22 rows, and
					// first 15 plus 7 visible equals 22, which triggers the next page. A task must
					// already exist, so this never starts the first load.
					if (hasMore) {
						// when list is scrolled to bottom, load
						if (visibleItemCount > 0
								&& totalItemCount > 0
								&& ((firstVisibleItemPosition + visibleItemCount == totalItemCount))) {
							if (!loadingMore) {
								if (loadTask != null
										&& loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
									loadTask = new LoadTopicsTask();
									loadTask.execute();
								}
							}
						}
					}
				}
			});
			// if there's more, add footer
			if (hasMore) {
				// When the fragment's view is rebuilt after the last page, hasMore is false and no
				// footer is added.
				footerView = LayoutInflater.from(getActivity()).inflate(
						R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}
			// The fragment instance can outlive its view, keeping loadTask and adapter. If a load
			// is still running, its onPostExecute fills the new list. Otherwise the kept adapter,
			// possibly null, is attached to the new list, and the list or the empty view is shown
			// depending on whether rows exist.
			if (loadTask != null) { // check if already background threading
									// running

				if (loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
					return;
				}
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

			} else {// if no task ever running

				loadTask = new LoadTopicsTask();
				// execute
				loadTask.execute();
			}

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		appContext.analyticsTracker.track(TrackingEvent.FeedArticleView);
		// The activity's search bar, when present, expands the search action item on tap. It is
		// shown only in search bar mode 2.
		TextView searchBar = (TextView) getActivity().findViewById(
				R.id.app_bar_search);
		if (searchBar != null) {
			searchBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searchMenuItem.expandActionView();
				}
			});
			if (appContext.displaySettings.getSearchBarMode() == 2) {
				searchBar.setVisibility(View.VISIBLE);
			} else {
				searchBar.setVisibility(View.GONE);
			}
		}
		setMenuVisibility(true);

	}

	/**
	 * The spinner is stopped after a fixed second, regardless of the load; the list's own progress
	 * indicators cover the rest. The reset runs only when no load is running: rows are cleared,
	 * paging restarts at -1 and the footer comes back.
	 */
	@Override
	public void onRefresh() {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		if (loadTask == null
				|| loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
			if (displayMode == DisplayMode.Subscribed)// remove cached topics
			{
				appContext.forumManager.clearSubscribedTopics(moduleId);
			}
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
			}
			page = -1;
			hasMore = true;
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView);
			}
			loadTask = new LoadTopicsTask();
			loadTask.execute();

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 4 is the new-topic screen. A result code of 1 reloads from the first page,
		// without checking for a running load, so the new topic appears.
		if (requestCode == 4) {
			if (resultCode == 1) {
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				page = -1;
				hasMore = true;
				if (listView.getFooterViewsCount() == 0) {
					listView.addFooterView(footerView);
				}
				loadTask = new LoadTopicsTask();
				loadTask.execute();
			}
		}
	}

	/**
	 * Searchable info comes from the current activity's component. Submitting a query goes to
	 * onQueryTextSubmit and closing goes to onClose.
	 */
	public final void setupSearchView() {
		try {
			searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
			searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
			searchView.setIconifiedByDefault(true);
			searchView.setQueryHint(getString(R.string.search));

			SearchManager searchManager = (SearchManager) appContext
					.getSystemService(Context.SEARCH_SERVICE);
			if (null != searchManager) {
				SearchableInfo searchableInfo = searchManager
						.getSearchableInfo(getActivity().getComponentName());
				searchView.setSearchableInfo(searchableInfo);
			}
			searchView.setOnQueryTextListener(this);
			searchView.setOnCloseListener(this);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Opens ForumSearchActivity with the module and query, then collapses the search item.
		// Returning true tells SearchView the query is handled, so it launches no search intent of
		// its own.
		Intent intent = new Intent(appContext, ForumSearchActivity.class);
		intent.putExtra("ARG_MODULE_ID", moduleId);
		intent.putExtra("ARG_SEARCH_QUERY", query);
		startActivity(intent);
		if (null != searchMenuItem && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	@Override
	public boolean onClose() {
		// Returning false keeps SearchView's default close behaviour of clearing and iconifying
		// the field.
		return false;
	}

	// SLIDE UP and SLIDE DOWN here
	public MainActivity mainActivity;

	@Override
	public void onDownMotionEvent() {

	}

	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState) {
		if (scrollState == ScrollState.UP) {
			//hide action button while scrolling up
			if (browseMode && !fab.isHidden()) {
				fab.hide(true);
			}
		} else if (scrollState == ScrollState.DOWN) {
			if (browseMode && fab.isHidden()) {
				fab.show(true);
			}
		}
		if (null != mainActivity) {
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
	}


	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

	}

	/**
	 * Ignores missing and forum rows. For a topic, it sends a plain-text ACTION_SEND through a
	 * chooser, with the title as subject and the title, a blank line and the link from
	 * ForumHelper.buildShareText as text.
	 */
	public final void shareTopic(int position) {

		try {
			ForumListItem item = adapter.getItem(position);
			if (item == null)
				return;
			else if (item.type != ForumListItem.ItemType.Topic)
				return;

			String mobileLink = ForumHelper.buildShareText(
					session, item.topicId, item.title, item.forumId, item.isAnnouncement);

			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_SUBJECT, item.title);
			share.putExtra(
					Intent.EXTRA_TEXT,
					item.title + "\n\n" + mobileLink);
			share.setType("text/plain");
			startActivity(Intent.createChooser(
					share, getString(R.string.share)));

		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		} catch (Error e) {
			ErrorLogger.logError(e);
		}
	}

}
