/*
 * Turns a list of HomeModels.ListItem entries into RecyclerView rows of three kinds: headers with
 * nothing to bind, group rows with a title, and regular rows with a title, a selection badge and a
 * thumbnail loaded through Fresco. getItemViewType picks a view type from item.type.
 * onCreateViewHolder builds the matching holder for that type, and onBindViewHolder casts to it.
 * The adapter reads its rows from the items list, and updateItems rewrites that same list in place
 * after RecyclerView has been told what changed.
 */
package app.list.adapters;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.soccer.prediction.betting.tips.app.R;

import app.core.util.ErrorLogger;
import app.home.HomeModels;
import app.core.util.DensityUtil;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list object, kept as is: updateItems clears and refills it, so it must be
     * mutable, and every outside reference to it sees the new contents.
     */
    public List<HomeModels.ListItem> items;
    public int itemLayoutRes;
    public ApplicationContext context;
    /**
     * Square decode bound of 150 dp, converted to pixels once in the constructor and reused by
     * every thumbnail request that onBindViewHolder builds.
     */
    public ResizeOptions resizeOptions;
    /**
     * Title size in dp, applied with COMPLEX_UNIT_DIP on each bind of a regular row.
     */
    public int textSize;

    public HomeListAdapter3(ApplicationContext context, List<HomeModels.ListItem> items, int itemLayoutRes) {
        super();

        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;

        int size = DensityUtil.dpToPx(context, 150.0F);
        this.resizeOptions = new ResizeOptions(size, size);

        this.textSize = 13;

        // The compound assignment casts back to int, so on tablets 13 * 1.2 = 15.6 becomes 15.
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            this.textSize *= 1.2f;
        }
    }

    public HomeModels.ListItem getItem(int position) {
        return this.items.get(position);
    }

    public List<HomeModels.ListItem> getItems() {
        return items;
    }

    /**
     * Finds the row with indexOf, so this depends on ListItem.equals, and only the first match is
     * refreshed. Null items and items not in the list are ignored. The item is sent as a payload,
     * but only the two-argument onBindViewHolder is overridden, and RecyclerView's default
     * three-argument version calls it, so the whole row is rebound.
     */
    public void refreshItem(HomeModels.ListItem item) {
        if (this.items != null && item != null) {
            int index = this.items.indexOf(item);
            if (index >= 0) {
                notifyItemChanged(index, item);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (this.items != null)
            return this.items.size();
        return 0;
    }

    /**
     * Maps item.type to the numbers that onCreateViewHolder switches on: "_HEADER" gives 0,
     * "_GROUP" gives 2, and anything else, including a null type, gives 1.
     */
    @Override
    public int getItemViewType(int position) {
        HomeModels.ListItem item = this.items.get(position);

        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else {
            return 1;
        }
    }

    public void updateItems(List<HomeModels.ListItem> list) {
        // The diff is computed against the current list before it is cleared, because clear() and
        // addAll() then change that same list object in place.
        ItemDiffCallback diffCallback = new ItemDiffCallback(list, this.items);
        DiffUtil.calculateDiff(diffCallback).dispatchUpdatesTo(this);

        this.items.clear();
        this.items.addAll(list);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HomeModels.ListItem item = this.items.get(position);

        // These checks must match getItemViewType, because the casts below assume
        // onCreateViewHolder built the holder class for the same type.
        if (item.type != null && item.type.equals("_HEADER")) {
            // Header has nothing to bind
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder groupViewHolder = (GroupViewHolder) holder;
            groupViewHolder.titleView.setText(item.title);
        } else {
            // List Item
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            itemViewHolder.titleView.setText(item.title);


            // The color is set on every bind, so a recycled row picks up the theme that is current
            // at bind time.
            if (this.context.themeManager.isDarkTheme()) {
                itemViewHolder.titleView.setTextColor(this.context.getResources()
                        .getColor(R.color.theme_dark_title));
            } else {
                itemViewHolder.titleView.setTextColor(this.context.getResources()
                        .getColor(R.color.theme_light_title));
            }

            itemViewHolder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, this.textSize);

            if (this.context.getResources().getBoolean(R.bool.is_tablet)) {
                itemViewHolder.titleView.setTypeface(null, Typeface.BOLD);
            }


            // Selected rows show the badge text and a highlighted background. Unselected rows call
            // hide(false) on the badge and reset the background, so a recycled row does not keep an
            // earlier selection.
            if (item.selected) {
                itemViewHolder.badgeView.setBadgeText("\u221a");
                itemViewHolder.rootView.setBackgroundColor(this.context.getResources()
                        .getColor(R.color.home_item_background_selected));
            } else {

                itemViewHolder.badgeView.hide(false);
                itemViewHolder.rootView.setBackgroundColor(this.context.getResources()
                        .getColor(R.color.home_item_background));
            }

            // A null or empty imageUrls leaves this list empty. Any URL that makes Uri parsing or
            // the request builder throw is logged and skipped, so one bad entry does not drop the
            // others.
            List<ImageRequest> requestList = new ArrayList<ImageRequest>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {

                for (String url : item.imageUrls) {

                    try {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(this.resizeOptions).build();

                        requestList.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                }
            }

            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);

            // The controller is replaced and the thumbnail made visible only when at least one
            // request was built; otherwise the thumbnail is cleared and hidden.
            if (requests.length > 0) {

                // Fresco tries the requests in array order and shows the first one that yields an
                // image. Passing the holder's old controller lets Fresco reuse it for the recycled
                // view instead of always starting fresh.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(itemViewHolder.thumbView.getController())
                        .build();

                itemViewHolder.thumbView.setController(controller);
                itemViewHolder.thumbView.setVisibility(View.VISIBLE);

            } else {
                itemViewHolder.thumbView.setController(null);
                itemViewHolder.thumbView.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Type 0 rows (headers) get the shared header/footer layout, type 2 rows get the group
        // layout, and every other type inflates the caller-supplied itemLayoutRes.
        if (viewType == 0) {
            // List Header Footer Item
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            viewHolder = new FooterViewHolder(view);
        } else if (viewType == 2) {
            // Group Item
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);
            viewHolder = new GroupViewHolder(view);

            // The tag takes the theme's primary color once, when the holder is created, not on
            // each bind.
            view.findViewById(R.id.group_title_tag)
                    .setBackgroundColor(this.context.themeManager.getPrimaryColor());
        } else {
            // List Item
            View view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutRes, parent, false);


            ItemViewHolder holder = new ItemViewHolder(view);

            // These theme colors replace the resource colors that the ItemViewHolder constructor
            // sets on the badge.
            holder.badgeView.setBadgeBackgroundColor(this.context.themeManager.getBadgeBackgroundColor());
            holder.badgeView.setBadgeTextColor(this.context.themeManager.getBadgeTextColor());

            viewHolder = holder;
        }

        return viewHolder;
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View view) {
            super(view);

            titleView = view.findViewById(R.id.group_title);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        public FooterViewHolder(View view) {
            super(view);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout rootView;
        public TextView titleView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;

        /**
         * Badge created once per holder and reused across binds: onBindViewHolder sets its text
         * for selected items and hides it for the rest.
         */
        public q.rorbin.badgeview.Badge badgeView;

        public ItemViewHolder(View view) {
            super(view);

            rootView = view.findViewById(R.id.home_item_root);

            titleView = view.findViewById(R.id.home_item_title);

            thumbView = view.findViewById(R.id.home_item_thumb);
            thumbWrap = view.findViewById(R.id.home_item_thumb_wrap);

            // The badge is attached to thumbWrap through bindTarget, with zero padding and offset
            // and no shadow.
            q.rorbin.badgeview.QBadgeView badge = new q.rorbin.badgeview.QBadgeView(view.getContext());
            badge.setBadgePadding(0.0F, true);
            badge.setBadgeTextSize(17.0F, true);

            badge.setBadgeTextColor(view.getContext().getResources()
                    .getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(view.getContext().getResources()
                    .getColor(R.color.explore_badge_bg_color));
            badge.setShowShadow(false);

            badge.setGravityOffset(0.0F, 0.0F, true);
            badge.bindTarget(thumbWrap);
            badgeView = badge;

            // Starts with the same text that a selected row sets, until the first bind decides
            // whether it shows.
            badge.setBadgeText("\u221a");

            badgeView.setBadgeTextColor(view.getContext().getResources()
                    .getColor(R.color.explore_badge_text_color));
            badgeView.setBadgeBackgroundColor(view.getContext().getResources()
                    .getColor(R.color.explore_badge_bg_color));

        }
    }


}
