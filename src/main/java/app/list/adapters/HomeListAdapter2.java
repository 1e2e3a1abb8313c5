/*
 * Binds home screen items to a RecyclerView as four kinds of row, chosen by the item's type
 * string: header, group title, search box and a default card. getItemViewType maps the string to a
 * view type, onCreateViewHolder inflates and styles the matching layout once per holder, and
 * onBindViewHolder fills it in on every bind, so all three must agree on the mapping. Cards show a
 * title, a badge that becomes a check mark when the item is selected, and a thumbnail taken from
 * the item's URI list. The list is held by reference: replaceItems changes it in place, and
 * refreshItem only asks for one row to be rebound.
 */
package app.list.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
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

import com.soccer.prediction.betting.tips.app.R;

import com.appyet.context.ApplicationContext;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.home.HomeData;

import app.core.util.ErrorLogger;
import app.core.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<HomeData.HomeItem> items;
    public ApplicationContext context;
    public ResizeOptions resizeOptions;
    public int layoutId;
    public int textSize;

    public HomeListAdapter2(ApplicationContext context, HomeData homeData, List<HomeData.HomeItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        // The thumbnail decode size hint is a square of 150dp in pixels. Titles are 13dip, or
        // (int)(13 × 1.2) = 15 on tablets.
        int px = DensityUtil.dpToPx(context, 150.0F);
        resizeOptions = new ResizeOptions(px, px);
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int)(textSize * 1.2f);
        }
    }

    public HomeData.HomeItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Returns the adapter's own list object, so changes made through it reach the adapter without
     * any change notification.
     */
    public List<HomeData.HomeItem> getItems() {
        return items;
    }

    /* Update item */
    public void refreshItem(HomeData.HomeItem item) {
        if (this.items == null || item == null) {
            return;
        }

        // Get index
        int index = this.items.indexOf(item);
        // The row is found with equals and the item is passed as a payload. Only the two-argument
        // onBindViewHolder is overridden, and RecyclerView's default payload variant delegates to
        // it, so the whole row is rebound. A null list, a null item or an item not in the list
        // does nothing.
        if (index >= 0) {
            this.notifyItemChanged(index, item);
        }
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        HomeData.HomeItem item = this.items.get(position);

        // A null type or any unrecognised string falls through to 1, the default card. For
        // example, "_GROUP" gives 2 and any other string gives 1.
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        }
        else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        }
        else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        }
        else {
            return 1;
        }
    }

    public void replaceItems(List<HomeData.HomeItem> items) {
        // The diff is computed before the current contents are replaced, because DiffUtil compares
        // both versions. The new items are then copied into the same list object, which must be
        // non-null and modifiable.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new HomeDiffCallback(items, this.items));
        result.dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        HomeData.HomeItem item = this.items.get(position);
        // The branches test the same type strings as getItemViewType, so each one receives the
        // holder class that onCreateViewHolder created for that type. Changing one mapping without
        // the others breaks the casts below.
        if (item.type != null && item.type.equals("_HEADER"))
        {
            // Header rows have nothing to bind
        }
        else if (item.type != null && item.type.equals("_GROUP"))
        {
            ((HomeGroupViewHolder)holder).titleView.setText(item.title);
        }
        else if (item.type != null && item.type.equals("_SEARCH"))
        {
            final HomeSearchViewHolder searchHolder = (HomeSearchViewHolder)holder;

            // The clear icon goes to the left in right-to-left layouts and to the right otherwise.
            if (context.isRtl()) {
                searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                searchHolder.searchEditText.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Both listeners are set again on every bind and replace any set on the recycled field
            // before.
            searchHolder.searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the keyboard's search action is handled: it hides the soft keyboard and
                    // returns true to consume the action. Other actions return false and get their
                    // default behaviour.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(searchHolder.searchEditText.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            // The clear callback is empty, so clearing the text has no effect outside the field
            // itself.
            searchHolder.searchEditText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                }
            });
        }
        else {
            // Title color, badge text and row background are assigned in every branch, because
            // recycled holders keep whatever the previous item set.
            HomeItemViewHolder itemHolder = (HomeItemViewHolder) holder;
            itemHolder.titleView.setText(item.title);
            if (this.context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
            }
            // The size is in dip, so the 13 or 15 from the constructor scales with screen density.
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            if (item.badgeText == null) {
                itemHolder.badge.hide(false);
            } else {
                itemHolder.badge.setBadgeText(item.badgeText);
            }
            // This runs after the badgeText branch. Selected rows show a check mark; the others
            // keep their badge text, or get an empty string when they have none.
            if (item.selected) {
                itemHolder.badge.setBadgeText("√");
                // A selected row also gets the selected background, and an unselected row is reset
                // to the normal background.
                itemHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                if (item.badgeText == null) {
                    itemHolder.badge.setBadgeText("");
                }
                itemHolder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            List<ImageRequest> remoteRequests = new ArrayList<>();
            if (item.thumbnails != null && item.thumbnails.size() > 0) {
                // Each thumbnail string becomes one request with progressive rendering off and the
                // shared size hint. A string that throws is logged and skipped, so the remaining
                // strings still produce requests.
                for (String thumb : item.thumbnails) {
                    try {
                        // Thumbnail image request
                        ImageRequestBuilder remoteImageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumb));
                        remoteImageRequestBuilder.setProgressiveRenderingEnabled(false);
                        remoteImageRequestBuilder.setResizeOptions(resizeOptions);
                        remoteRequests.add(remoteImageRequestBuilder.build());
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            // Requests keep the order of item.thumbnails. The thumbnail view shows only when at
            // least one request was built; otherwise it is cleared and hidden.
            ImageRequest[] requests = remoteRequests.toArray(new ImageRequest[remoteRequests.size()]);
            if (requests.length > 0) {
                // Fresco shows the first request, in list order, that yields an image. Passing the
                // old controller lets it be reused when the holder is recycled.
                SimpleDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests, false).setAutoPlayAnimations(false).setOldController(itemHolder.thumbView.getController());
                itemHolder.thumbView.setController(controllerBuilder.build());
                itemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.thumbView.setController(null);
                itemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 uses the header/footer layout and type 3 the search layout. Type 2 tints the
        // group's tag view with the theme's primary color once, at creation. Any other type uses
        // the layout passed to the constructor.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
            HomeHeaderViewHolder holder = new HomeHeaderViewHolder(view);
            return holder;
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            view.findViewById(R.id.group_title_tag).setBackgroundColor(this.context.themeManager.getPrimaryColor());
            HomeGroupViewHolder holder = new HomeGroupViewHolder(view);
            return holder;
        }  else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            HomeSearchViewHolder holder = new HomeSearchViewHolder(view);
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            HomeItemViewHolder holder = new HomeItemViewHolder(view);

            // Init badge
            holder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
            holder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());

            return holder;
        }
    }

    public static class HomeItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout rootLayout;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public HomeItemViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.card_view);
            rootLayout = v.findViewById(R.id.home_item_root);
            titleView = v.findViewById(R.id.home_item_title);
            subtitleView = v.findViewById(R.id.home_item_subtitle);
            thumbView = v.findViewById(R.id.home_item_thumb);
            thumbWrap = v.findViewById(R.id.home_item_thumb_wrap);

            // Init badge
            q.rorbin.badgeview.QBadgeView badgeView = new q.rorbin.badgeview.QBadgeView(v.getContext());
            badgeView.setBadgePadding(0.0F, true);
            badgeView.setBadgeTextSize(17.0F, true);
            badgeView.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
            badgeView.setShowShadow(false);
            badgeView.setGravityOffset(0.0F, 0.0F, true);
            badgeView.bindTarget(thumbWrap);
            badge = badgeView;
            badge.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    /**
     * Header rows bind nothing, so this holder keeps no view references.
     */
    public static class HomeHeaderViewHolder extends RecyclerView.ViewHolder {

        public HomeHeaderViewHolder(View v) {
            super(v);
        }

    }

    /**
     * Holds the group row's title so that the bind step can set it without another lookup.
     */
    public static class HomeGroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HomeGroupViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.group_title);
        }

    }

    /**
     * Exposes the search field so that onBindViewHolder can set its clear-icon side and its
     * listeners.
     */
    public static class HomeSearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchEditText;

        public HomeSearchViewHolder(View v) {
            super(v);
            searchEditText = v.findViewById(R.id.search_edittext);
        }

    }
}
