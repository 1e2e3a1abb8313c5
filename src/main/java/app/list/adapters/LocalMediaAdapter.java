/*
 * Shows media items grouped under header rows, where each MediaStoreItem's itemType decides
 * whether it is a header (0) or a media tile. A tile shows an image chosen from up to three
 * sources in order: the local file, an optional thumbnail URL, and a fallback URL from the
 * context. Video tiles also show a formatted duration. After each image load, a listener asks
 * FileUtils to download the file if it is missing locally.
 */
package app.list.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DateUtil;
import app.core.util.FileUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soccer.prediction.betting.tips.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null. getItem and getItemCount then return null and 0, while getItemViewType and
     * onBindViewHolder index the list directly, relying on RecyclerView asking only for positions
     * below getItemCount.
     */
    public List<MediaStoreItem> items;
    public final int itemLayoutRes;
    public final ApplicationContext context;
    public final ResizeOptions resizeOptions;

    public LocalMediaAdapter(ApplicationContext context, List<MediaStoreItem> items, int itemLayoutRes) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        // Fixed bound of 200 by 200 pixels, not scaled by screen density.
        this.resizeOptions = new ResizeOptions(200, 200);
    }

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
        // The item's own itemType is the view type: 0 means a group header, and every other value
        // means a media tile.
        return this.items.get(position).itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            // Group Title
            HeaderViewHolder groupViewHolder = (HeaderViewHolder) holder;
            groupViewHolder.titleView.setText(this.items.get(position).title);
        } else {
            MediaItemViewHolder itemViewHolder = (MediaItemViewHolder) holder;

            // List Item
            MediaStoreItem item = this.items.get(position);
            if (item != null) {
                itemViewHolder.nameView.setText(item.title);
                // The title is set, but the name view is hidden on every tile.
                itemViewHolder.nameView.setVisibility(View.GONE);

                // Only "Local.Video" items show the duration block, and every other item hides
                // both the text and its wrapper so a recycled tile loses it. mediaType must be
                // non-null, because equals is called on it.
                if (item.mediaType.equals("Local.Video")) {
                    String duration = DateUtil.formatDuration(item.duration);
                    itemViewHolder.infoTextView.setText(duration);
                    itemViewHolder.infoTextView.setVisibility(View.VISIBLE);
                    itemViewHolder.infoWrap.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.infoTextView.setVisibility(View.GONE);
                    itemViewHolder.infoWrap.setVisibility(View.GONE);
                }
            } else {
                itemViewHolder.nameView.setVisibility(View.GONE);
                itemViewHolder.infoTextView.setVisibility(View.GONE);
                itemViewHolder.infoWrap.setVisibility(View.GONE);
            }

            if (itemViewHolder.nameView != null) {
                if (this.context.themeManager.isDarkTheme()) {
                    itemViewHolder.nameView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemViewHolder.nameView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                }
            }

            List<ImageRequest> requestList = new ArrayList<ImageRequest>();
            // Requests go in fallback order: the local file, then thumbnailUrl when it is
            // non-empty, then the context's fallback image for the title. There are always two or
            // three, and Fresco shows the first that yields an image.
            final Uri fileUri = Uri.fromFile(new File(this.items.get(position).filePath));

            {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(fileUri).setResizeOptions(this.resizeOptions).build();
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
                    .setOldController(itemViewHolder.thumbView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                            if (!FileUtils.exists(fileUri)) {
                                FileUtils.download(FileUtils.toFile(fileUri.toString()), fileUri.toString());
                            }
                        }
                    }).build();

            itemViewHolder.thumbView.setController(controller);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Type 0 inflates the header layout and tints its bar with the primary color once, at
        // creation. Every other type inflates itemLayoutRes.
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

            viewHolder = new MediaItemViewHolder(view);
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

    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public SimpleDraweeView thumbView;

        public TextView infoTextView;
        public LinearLayout infoWrap;

        public MediaItemViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.media_file_name);

            thumbView = (SimpleDraweeView) view.findViewById(R.id.media_file_image);

            infoTextView = (TextView) view.findViewById(R.id.media_info_text);
            infoWrap = (LinearLayout) view.findViewById(R.id.media_info);
        }
    }

}
