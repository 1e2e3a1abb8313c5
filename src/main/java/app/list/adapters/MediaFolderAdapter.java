/*
 * Shows media folders as tiles with a name, an item count and a rounded cover image, separated by
 * header rows whose view type comes from MediaStoreItem.itemType (0 for a header). The cover image
 * is chosen from the folder's file path, then an optional thumbnail URL, then a fallback URL from
 * the context. A listener asks FileUtils to download the file after a load if it is not present
 * locally. The theme is read twice: on each bind for the text colors, and at holder creation for
 * the header bar color and the image corner overlay.
 */
package app.list.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DensityUtil;
import app.core.util.FileUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soccer.prediction.betting.tips.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaFolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<MediaStoreItem> items;
    public final int itemLayoutRes;
    public final ApplicationContext context;
    public final ResizeOptions resizeOptions;

    public MediaFolderAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutRes) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        // Square decode bound of 200 dp converted to pixels, used by the thumbnail and fallback
        // requests.
        int size = DensityUtil.dpToPx(context, 200.0F);
        this.resizeOptions = new ResizeOptions(size, size);

        new Size(size, size);
    }

    /**
     * Returns null only when there is no list. A position out of range still throws from List.get.
     */
    public MediaStoreItem getItem(int position) {
        if (this.items == null) {
            return null;
        }

        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }

        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows (0) and folder tiles share one list, and each row's type is read from its
        // item.
        return this.items.get(position).itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            // Group Title
            HeaderViewHolder groupViewHolder = (HeaderViewHolder) holder;
            groupViewHolder.titleView.setText(this.items.get(position).title);
        } else {

            MediaStoreItem item = this.items.get(position);

            FolderItemViewHolder itemViewHolder = (FolderItemViewHolder) holder;

            // List Item

            if (item != null) {
                // Name and count are made visible again on every bind, undoing any hiding left on
                // a recycled tile.
                itemViewHolder.nameView.setText(item.title);
                itemViewHolder.nameView.setVisibility(View.VISIBLE);

                // Plain decimal text of the item's count, for example 42 becomes "42".
                String count = String.valueOf(item.count);
                itemViewHolder.countView.setText(count);
                itemViewHolder.countView.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.nameView.setVisibility(View.GONE);
                itemViewHolder.countView.setVisibility(View.GONE);
            }

            if (itemViewHolder.nameView != null) {
                // Name and count take the same title color, picked from the current theme on each
                // bind.
                if (this.context.themeManager.isDarkTheme()) {
                    itemViewHolder.nameView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                    itemViewHolder.countView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemViewHolder.nameView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                    itemViewHolder.countView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requestList = new ArrayList<>();
            // Fallback order: the folder's file path, then thumbnailUrl when it is non-empty, then
            // the context's fallback image for the title.
            final Uri fileUri = Uri.fromFile(new File(this.items.get(position).filePath));

            {
                // Unlike the thumbnail and fallback requests, this local file request sets no
                // ResizeOptions.
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(fileUri).build();
                requestList.add(request);
            }

            if (!TextUtils.isEmpty(item.thumbnailUrl)) {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl)).setResizeOptions(this.resizeOptions).build();
                requestList.add(request);
            }

            {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.context.getFallbackImageUrl(item.title)))
                        .setResizeOptions(this.resizeOptions).build();
                requestList.add(request);
            }

            ImageRequest[] requests = requestList.toArray(new ImageRequest[requestList.size()]);

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(requests, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(itemViewHolder.imageView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                            if (!FileUtils.exists(fileUri)) {
                                FileUtils.download(FileUtils.toFile(fileUri.toString()), fileUri.toString());
                            }
                        }
                    }).build();

            itemViewHolder.imageView.setController(controller);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == 0) {
            // Group Title
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);
            viewHolder = new HeaderViewHolder(view);

            view.findViewById(R.id.group_bar_tag)
                    .setBackgroundColor(this.context.themeManager.getPrimaryColor());
        } else {
            // List Item
            View view = LayoutInflater.from(parent.getContext()).inflate(this.itemLayoutRes, parent, false);

            FolderItemViewHolder holder = new FolderItemViewHolder(view);

            // Starts from a zero radius and then sets 10 dp corners. The overlay color makes
            // Fresco paint the corners in that solid color instead of clipping the image, so the
            // color should match the background behind the tile.
            RoundingParams roundingParams = RoundingParams.fromCornersRadius(0.0F);
            roundingParams.setCornersRadius(DensityUtil.dpToPx(context, 10.0F));

            // The theme is read once, when the holder is created, so this overlay color stays
            // fixed for the life of that holder.
            if (this.context.themeManager.isDarkTheme()) {
                roundingParams.setOverlayColor(this.context.getResources().getColor(R.color.main_background_dark));
            } else {
                roundingParams.setOverlayColor(this.context.getResources().getColor(R.color.card_background_light));
            }

            holder.imageView.getHierarchy().setRoundingParams(roundingParams);

            viewHolder = holder;

        }

        return viewHolder;
    }


    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HeaderViewHolder(View view) {
            super(view);

            titleView = (TextView) view.findViewById(R.id.group_ba_title);
        }
    }

    public static class FolderItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView countView;
        public SimpleDraweeView imageView;

        public FolderItemViewHolder(View view) {
            super(view);
            // Ids looked up from itemLayoutRes. onBindViewHolder uses countView and imageView
            // without null checks.
            nameView = (TextView) view.findViewById(R.id.media_file_name);
            countView = view.findViewById(R.id.media_folder_count);
            imageView = view.findViewById(R.id.media_file_image);
        }

    }

}
