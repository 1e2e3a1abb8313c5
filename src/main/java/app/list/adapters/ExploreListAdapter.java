/*
 * Binds a list of home module items to a RecyclerView. Rows flagged as dividers become
 * header/footer views, and every other row becomes a card with a title, an optional status badge
 * and a thumbnail. getItemViewType derives the view type from isDivider, and onCreateViewHolder
 * uses it to pick the layout and to style each new card once (badge colors, thumbnail rounding).
 * onBindViewHolder then sets the per-item text, badge and image requests on every bind. The item
 * list is held by reference and changed in place by removeItem and replaceItems, which also send
 * the matching change notifications.
 */
package app.list.adapters;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.soccer.prediction.betting.tips.app.R;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.SimpleDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;

import app.home.HomeFragment;

import app.core.util.ErrorLogger;
import app.core.util.DensityUtil;
import app.core.util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<HomeFragment.ModuleItem> items;
    public ApplicationContext context;
    public ResizeOptions resizeOptions;
    public int layoutId;
    public boolean hasTabBar;
    public int textSize;

    public ExploreListAdapter(ApplicationContext context, List<HomeFragment.ModuleItem> items, int layoutId, boolean hasTabBar) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.hasTabBar = hasTabBar;
        // The thumbnail decode size hint is a square of 144dp converted to pixels for this screen,
        // and every image request built in onBindViewHolder shares it.
        int px = DensityUtil.dpToPx(context, 144.0F);
        resizeOptions = new ResizeOptions(px, px);
        // Titles start at 13 and are scaled by 1.2 on tablets, then truncated to int: 13 × 1.2 =
        // 15.6, which becomes 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int)(textSize * 1.2f);
        }
    }

    public HomeFragment.ModuleItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Removes the first element equal to item, since indexOf uses equals, and notifies the
     * adapter. A null list, a null item or an item not in the list changes nothing.
     */
    public void removeItem(HomeFragment.ModuleItem item) {
        if (this.items == null || item == null) {
            return;
        }

        // Get index
        int index = this.items.indexOf(item);
        if (index >= 0) {
            this.items.remove(index);
            // notifyItemRemoved lets RecyclerView animate the removal. The following range change
            // rebinds every row from index onward, because each of those rows has moved down by
            // one position.
            this.notifyItemRemoved(index);
            this.notifyItemRangeChanged(index, this.items.size());
        }
    }

    /**
     * The diff is computed from the incoming list and the current contents before either is
     * changed, because DiffUtil needs both versions. The new items are then copied into the
     * existing list object, so this.items must be non-null and modifiable, and anyone holding that
     * list reference sees the new contents.
     */
    public void replaceItems(List<HomeFragment.ModuleItem> items) {
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ExploreDiffCallback(items, this.items));
        result.dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }

    @Override
    public int getItemCount() {
        return this.items != null ? this.items.size() : 0;
    }

    /**
     * The first and last rows get fixed ids of -1 and -2 when they have no moduleId. Every other
     * position unboxes moduleId, so it must be set there. In a one-item list with a null moduleId,
     * position 0 matches the first check and returns -1.
     */
    @Override
    public long getItemId(int position) {
        if (position == 0 && items.get(position).moduleId == null) {
            return -1;
        }
        if (position == this.items.size() - 1 && items.get(position).moduleId == null) {
            return -2;
        }
        return items.get(position).moduleId;
    }

    /**
     * 0 means a divider row and 1 a regular card. onCreateViewHolder and onBindViewHolder rely on
     * these same two values.
     */
    @Override
    public int getItemViewType(int position) {
        HomeFragment.ModuleItem item = this.items.get(position);

        if (item.isDivider) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        HomeFragment.ModuleItem item = this.items.get(position);
        if (item.isDivider) {
            // Divider rows have nothing to bind
        } else {
            // Divider rows skip all binding. For cards, the title color, badge and thumbnail
            // visibility are set in both branches of each check, because recycled holders would
            // otherwise keep the previous item's state.
            ExploreItemViewHolder itemHolder = (ExploreItemViewHolder) holder;
            itemHolder.titleView.setText(item.title);
            if (this.context.themeManager.isDarkTheme()) {
                itemHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
            } else {
                itemHolder.titleView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
            }
            // The size is in dip units, so the 13 or 15 chosen in the constructor scales with
            // screen density.
            itemHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                itemHolder.titleView.setTypeface(null, Typeface.BOLD);
            }

            if (item.statusLabel == null) {
                itemHolder.badge.hide(false);
            } else {
                itemHolder.badge.setBadgeText(item.statusLabel);
            }

            List<ImageRequest> localRequests = new ArrayList<>();
            List<ImageRequest> allRequests = new ArrayList<>();

            if (!item.isDivider && item.labels != null && item.labels.size() > 0) {
                // Each label string is treated as an image URI. A label that throws while its
                // request is being built is logged and skipped, so the remaining labels still
                // produce requests.
                for (String thumb : item.labels) {
                    try {
                        Uri imageUri = Uri.parse(thumb);
                        // Thumbnail image request
                        ImageRequestBuilder remoteImageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri);
                        // With progressive rendering off, each thumbnail appears only once it is
                        // fully decoded.
                        remoteImageRequestBuilder.setProgressiveRenderingEnabled(false);
                        remoteImageRequestBuilder.setResizeOptions(resizeOptions);

                        ImageRequest request = remoteImageRequestBuilder.build();
                        allRequests.add(request);

                        if (FileUtils.isLocalUri(imageUri)) {
                            localRequests.add(request);
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }
            }

            ImageRequest[] requests = allRequests.toArray(new ImageRequest[allRequests.size()]);
            if (requests.length > 0) {
                // Fresco tries the requests in list order and shows the first one that yields an
                // image, so earlier labels take priority. Passing the holder's current controller
                // lets Fresco reuse it when the holder is recycled.
                SimpleDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests, false).setAutoPlayAnimations(false).setOldController(itemHolder.thumbView.getController());
                itemHolder.thumbView.setController(controllerBuilder.build());
                itemHolder.thumbView.setVisibility(View.VISIBLE);
            } else {
                // When no label produced a request, the thumbnail is hidden entirely rather than
                // left as an empty placeholder.
                itemHolder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Divider rows use the header/footer layout, with a separate variant when there is no tab
        // bar.
        if (viewType == 0) {
            if (hasTabBar) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer, parent, false);
                ExploreHeaderViewHolder holder = new ExploreHeaderViewHolder(view);
                return holder;
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_list_header_footer_notabbar, parent, false);
                ExploreHeaderViewHolder holder = new ExploreHeaderViewHolder(view);
                return holder;
            }
        } else {
            // Styling that does not depend on the item is done here, once per holder, rather than
            // on every bind. A theme or thumbnail-style change therefore reaches only holders
            // created after it.
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            ExploreItemViewHolder holder = new ExploreItemViewHolder(view);

            // Init badge
            holder.badge.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
            holder.badge.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());

            RoundingParams roundingParams;

            // Thumbnail style 1 makes thumbnails circular. Any other value gives corners rounded
            // to 10dp converted to pixels.
            roundingParams = RoundingParams.fromCornersRadius(0.0F);
            if (this.context.displaySettings.getThumbnailStyle() == 1) {
                roundingParams.setRoundAsCircle(true);
            } else {
                roundingParams.setCornersRadius(DensityUtil.dpToPx(context, 10.0F));
            }

            // The overlay color paints the area outside the rounded shape, so it is chosen to
            // match the background of the current theme.
            if (this.context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(this.context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(this.context.getResources().getColor(R.color.card_background_light));
            }

            holder.thumbView.getHierarchy().setRoundingParams(roundingParams);

            return holder;
        }
    }

    public static class ExploreItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public TextView titleView;
        public TextView subtitleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public q.rorbin.badgeview.Badge badge;

        public ExploreItemViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.card_view);
            titleView = v.findViewById(R.id.home_item_title);
            subtitleView = v.findViewById(R.id.home_item_subtitle);
            thumbView = v.findViewById(R.id.home_item_thumb);
            thumbWrap = v.findViewById(R.id.home_item_thumb_wrap);

            // Init badge
            q.rorbin.badgeview.QBadgeView badgeView = new q.rorbin.badgeview.QBadgeView(v.getContext());
            badgeView.setShowShadow(false);
            badgeView.setGravityOffset(0.0F, 0.0F, true);
            badgeView.bindTarget(thumbWrap);
            badge = badgeView;
        }
    }

    /**
     * Divider rows need no view references, so this holder only wraps the inflated header/footer
     * view.
     */
    public static class ExploreHeaderViewHolder extends RecyclerView.ViewHolder {
        public ExploreHeaderViewHolder(View v) {
            super(v);
        }
    }
}
