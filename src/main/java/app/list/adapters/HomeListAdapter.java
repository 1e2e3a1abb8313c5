/*
 * Renders a mixed home list in a RecyclerView, where each HomeItem's type string selects one of
 * four row kinds: a header, a group title, a search box, or a regular item card with title,
 * optional subtitle, badge and thumbnails. getItemViewType maps the type string to an int,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder branches on the
 * same strings, so these three must stay in step. Text searched or cleared in the search row is
 * forwarded to the HomePresenter. setItems diffs a new list against the current one and replaces
 * the contents in place, while refreshItem rebinds one row after its item changed. Text colours
 * follow the isDark flag fixed at construction, and a tablet resource flag enlarges and bolds item
 * titles.
 */
package app.list.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.core.util.ErrorLogger;
import app.home.HomePresenter;
import app.home.HomePresenter.HomeItem;
import app.core.util.DensityUtil;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.soccer.prediction.betting.tips.app.R;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The backing list is held by reference, and setItems clears and refills it, so it must be
     * mutable. getItemCount treats null as empty, but getItem, getItemViewType, onBindViewHolder
     * and setItems use the list without a null check.
     */
    public List<HomeItem> items;
    public ApplicationContext context;
    /**
     * One shared target size, 150 dp square in pixels, used by every thumbnail request so the
     * pipeline can decode images smaller than their source.
     */
    public ResizeOptions resizeOptions;
    public int itemLayoutId;
    public HomePresenter presenter;
    public int textSizeSp;
    /**
     * isDark picks dark or light text colours for every row kind, and showTabBar picks between the
     * two header layouts.
     */
    public boolean isDark = false, showTabBar = true;

    public HomeListAdapter(ApplicationContext context, HomePresenter presenter, List<HomeItem> items, int itemLayoutId, boolean showTabBar, boolean isDark) {
        this.context = context;
        this.items = items;
        this.itemLayoutId = itemLayoutId;
        this.isDark = isDark;
        this.presenter = presenter;
        this.showTabBar = showTabBar;
        int imageSize = DensityUtil.dpToPx(context, 150);
        this.resizeOptions = new ResizeOptions(imageSize, imageSize);

        // Applied in dip units on bind. It is 13, or 15 on tablets, because 13 * 1.2f = 15.6 and
        // the int cast truncates it.
        textSizeSp = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSizeSp = (int) (textSizeSp * 1.2f);
        }
    }

    /**
     * Throws if the position is out of range.
     */
    public HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Finds the row by equals() and does nothing if the item is absent. The item is passed as a
     * payload, but only the two-argument onBindViewHolder is overridden, and RecyclerView's
     * default three-argument version delegates to it, so the whole row is rebound.
     */
    public void refreshItem(HomeItem item) {
        if (items != null && item != null) {
            int index = items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * "_HEADER" maps to 0, "_GROUP" to 2 and "_SEARCH" to 3. Any other type, including null, maps
     * to 1 and is a regular item card. These numbers must match the branches in
     * onCreateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        HomeItem homeItem = items.get(position);
        String identifier = homeItem.type;
        if (identifier != null && identifier.equals("_HEADER")) return 0;
        if (identifier != null && identifier.equals("_GROUP")) return 2;
        if (identifier != null && identifier.equals("_SEARCH")) return 3;

        return 1;
    }

    public void setItems(List<HomeItem> newItems) {
        // The diff is computed while items still holds the old contents, which is why the list is
        // cleared only afterwards. newItems must not be the same list object as items, or clearing
        // would empty it before the copy.
        HomeDiffCallback diffCallback = new HomeDiffCallback(newItems, items);
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);

        // Replacing the contents in place keeps the same list object that the adapter shares with
        // whoever passed it in.
        items.clear();
        items.addAll(newItems);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeItem homeItem = items.get(position);
        String identifier = homeItem.type;

        // These branches test the same strings as getItemViewType, so each cast below matches the
        // holder that onCreateViewHolder built for that view type.
        if (identifier != null && identifier.equals("_HEADER")) {
            // the header has nothing to bind
        } else if (identifier != null && identifier.equals("_GROUP")) {
            GroupViewHolder viewHolder = (GroupViewHolder) holder;

            viewHolder.titleView.setText(homeItem.title);
            if (this.isDark) {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

        } else if (identifier != null && identifier.equals("_SEARCH")) {

            final SearchViewHolder viewHolder = (SearchViewHolder) holder;

            // Puts the clear icon on the side where the text ends for the layout direction: left
            // for right-to-left, right otherwise.
            if (context.isRtl()) {
                viewHolder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                viewHolder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Both listeners are replaced on every bind, so a recycled search row keeps no earlier
            // listener. The search action sends the trimmed text to the presenter, hides the
            // keyboard and returns true to consume the action. Any other action returns false and
            // is left to default handling.
            viewHolder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        presenter.search(v.getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(viewHolder.searchView.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            viewHolder.searchView.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the field calls search with null rather than with the now-empty
                    // text.
                    presenter.search(null);
                }
            });

            if (this.isDark) {
                viewHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                viewHolder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

        } else {

            ItemViewHolder vHolder = (ItemViewHolder) holder;

            vHolder.titleView.setText(homeItem.title);
            if (this.isDark) {
                vHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                vHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                vHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                vHolder.subtitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            }

            vHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSp);
            // The tablet flag is read from resources on every bind, and on tablets titles are also
            // drawn bold.
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                vHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // An empty or null subtitle removes its view from the layout with GONE, so the title
            // takes the space.
            if (TextUtils.isEmpty(homeItem.subtitle)) {
                vHolder.subtitleView.setVisibility(View.GONE);
            } else {
                vHolder.subtitleView.setVisibility(View.VISIBLE);
                vHolder.subtitleView.setText(homeItem.subtitle);
            }


            // Shows the item's badge text, or hides the badge with hide(false) when there is none.
            if (homeItem.badge == null) {
                vHolder.badgeView.hide(false);
            } else {
                vHolder.badgeView.setBadgeText(homeItem.badge);
            }


            // Selection replaces the badge with a check mark and highlights the background. When
            // the row is not selected, the badge is hidden again only if there is no badge text,
            // so a row rebound from selected to unselected shows either the item's own badge or
            // nothing.
            if (homeItem.selected) {
                vHolder.badgeView.setBadgeText("√");
                vHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                if (homeItem.badge == null) {
                    vHolder.badgeView.hide(false);
                }
                vHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each thumbnail string becomes its own request at the shared resize size. A string
            // that throws while parsing or building is logged and skipped, so the remaining
            // thumbnails still load.
            List<ImageRequest> requestList = new ArrayList<ImageRequest>();
            if (homeItem.thumbs != null && homeItem.thumbs.size() > 0) {
                for (String thumb : homeItem.thumbs) {
                    try {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumb))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(resizeOptions)
                                .build();
                        requestList.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);
            // The thumbnail controller is built and the view made visible only when at least one
            // request was built; otherwise the view is cleared and hidden.
            if (requests.length > 0) {
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                // Requests are tried in list order, and the first one that yields an image is
                // shown.
                controllerBuilder.setFirstAvailableImageRequests(requests, false);
                controllerBuilder.setAutoPlayAnimations(false);
                // Handing over the previous controller lets Fresco reuse it for the recycled row.
                controllerBuilder.setOldController(vHolder.thumbView.getController());
                DraweeController controller = controllerBuilder.build();
                vHolder.thumbView.setController(controller);
                vHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                // Dropping the controller keeps a recycled row from still showing the previous
                // item's thumbnail.
                vHolder.thumbView.setController(null);
                vHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {

            int headerFooterView = R.layout.home_list_header_footer;

            // Without a tab bar, a different header layout is used.
            if (!showTabBar) headerFooterView = R.layout.home_list_header_footer_notabbar;

            View view = LayoutInflater.from(parent.getContext()).inflate(headerFooterView, parent, false);

            return new HeaderViewHolder(view);
        } else if (viewType == 2) {
            View viewGroup = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The group's title tag is tinted with the theme's primary colour once, when the row
            // is inflated, not on each bind.
            viewGroup.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());

            return new GroupViewHolder(viewGroup);
        } else if (viewType == 3) {
            View viewSearch = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(viewSearch);
        } else {

            View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);

            ItemViewHolder holder = new ItemViewHolder(view);

            // Update Theme
            holder.badgeView.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            // These theme badge colours replace the defaults that ItemViewHolder sets from
            // resources.
            holder.badgeView.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return holder;
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.group_title);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchView;

        public SearchViewHolder(View itemView) {
            super(itemView);
            this.searchView = (ClearableEditText) itemView.findViewById(R.id.search_edittext);
        }
    }

    /**
     * The header row has nothing to bind, so no child views are cached.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public MaterialCardView cardView;
        public LinearLayout thumbWrap;
        public SimpleDraweeView thumbView;
        public RelativeLayout rootLayout;
        public q.rorbin.badgeview.Badge badgeView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            this.rootLayout = (RelativeLayout) itemView.findViewById(R.id.home_item_root);
            this.cardView = (MaterialCardView) itemView.findViewById(R.id.card_view);
            this.titleView = (TextView) itemView.findViewById(R.id.home_item_title);
            this.subtitleView = (TextView) itemView.findViewById(R.id.home_item_subtitle);
            this.thumbView = (SimpleDraweeView) itemView.findViewById(R.id.home_item_thumb);
            this.thumbWrap = (LinearLayout) itemView.findViewById(R.id.home_item_thumb_wrap);

            // The badge is created in code and bound to the thumbnail wrapper, so it is drawn over
            // that area. Its resource colours here are defaults that onCreateViewHolder overrides
            // with theme colours.
            q.rorbin.badgeview.QBadgeView textBadge = new q.rorbin.badgeview.QBadgeView(itemView.getContext());
            textBadge.setBadgePadding(0.0F, true);
            textBadge.setBadgeTextSize(17, true);
            textBadge.setBadgeTextColor(itemView.getContext().getResources().getColor(R.color.explore_badge_text_color));
            textBadge.setBadgeBackgroundColor(itemView.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            textBadge.setShowShadow(false);
            textBadge.setGravityOffset(0.0F, 0.0F, true);
            textBadge.bindTarget(this.thumbWrap);

            this.badgeView = textBadge;
        }
    }
}
