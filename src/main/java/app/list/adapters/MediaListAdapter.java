/*
 * Shows media store entries as header rows and thumbnail rows, taking the view type straight from
 * each item's itemType. A thumbnail row tries the item's local file first, then its thumbnail URL,
 * then a fallback image URL that the context derives from the title, and Fresco displays the first
 * of these that loads. After a load, an origin listener downloads a copy to a local file when the
 * checked URI is not local. All fields except the list are final, so the decode size and row
 * layout stay fixed for the adapter's lifetime.
 */
package app.list.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soccer.prediction.betting.tips.app.R;

import app.core.util.DateUtil;
import app.core.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for media store items. item.itemType is used directly as the view type: 0 is a header and
 * any other value is a media row.
 */
public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext context;
    public final ResizeOptions resizeOptions;
    public List<MediaStoreItem> items;
    public final int layoutId;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        // The decode size hint is 200 × 200 raw pixels and is not converted from dp, so thumbnails
        // decode at the same pixel size on every screen density.
        resizeOptions = new ResizeOptions(200, 200);
    }

    public MediaStoreItem getItem(int position) {
        // Returns null when there is no list. A position out of range still throws from List.get.
        return items == null ? null : this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each distinct non-zero itemType becomes its own RecyclerView view type with its own pool
        // of recycled holders, although onCreateViewHolder inflates the same layout for all of
        // them.
        return this.items.get(position).itemType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header rows bind only the item's title.
        if (getItemViewType(position) == 0) {
            ((MediaHeaderViewHolder)holder).titleView.setText(this.items.get(position).title);
        }
        else {
            MediaItemViewHolder itemHolder = (MediaItemViewHolder)holder;
            MediaStoreItem item = items.get(position);
            if (item != null) {
                itemHolder.nameView.setText(item.title);
                itemHolder.nameView.setVisibility(View.VISIBLE);
                itemHolder.durationView.setText(DateUtil.formatDuration(item.duration));
                itemHolder.durationView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.nameView.setVisibility(View.GONE);
                itemHolder.durationView.setVisibility(View.GONE);
            }

            // Both text colors follow the current theme and are set on every bind, because
            // recycled holders keep the previous colors.
            if (itemHolder.nameView != null) {
                if (this.context.themeManager.isDarkTheme()) {
                    itemHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    itemHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    itemHolder.nameView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    itemHolder.durationView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // Requests are built in a fixed order: the local file, then thumbnailUrl when it is
            // non-empty, then the fallback image for the item's title. That gives two or three
            // entries.
            List<ImageRequest> requests = new ArrayList<>();

            // The first request always reads filePath as a file URI, so every media row needs a
            // non-null filePath.
            Uri uri = Uri.fromFile(new File(items.get(position).filePath));

            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(uri);
            imageRequestBuilder.setResizeOptions(resizeOptions);
            requests.add(imageRequestBuilder.build());

            if (!TextUtils.isEmpty(item.thumbnailUrl)) {
                imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl));
                imageRequestBuilder.setResizeOptions(resizeOptions);
                requests.add(imageRequestBuilder.build());
            }

            imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getFallbackImageUrl(item.title)));
            imageRequestBuilder.setResizeOptions(resizeOptions);
            requests.add(imageRequestBuilder.build());

            ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);

            // The local file is shown when it loads, and the title fallback only when both earlier
            // sources fail. Passing the old controller lets it be reused across rebinds of the
            // same holder.
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(imageRequests, false).setAutoPlayAnimations(false).setOldController(itemHolder.thumbView.getController());
            // The callback checks only the file URI built above, not the thumbnail or fallback
            // URLs.
            final ImageOriginListener listener = new ImageOriginListener() {
                @Override
                public void onImageLoaded(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName) {
                    // Once loaded, keep a copy of an image that is not stored locally
                    if (!FileUtils.isLocalUri(uri)) {
                        // The local file is derived from the URI string, so equal URIs share one
                        // file.
                        FileUtils.download(FileUtils.toFile(uri.toString()), uri.toString());
                    }
                }
            };
            // Each bind attaches a new listener to the controller it builds, so every row load
            // reports through its own callback.
            controllerBuilder.setImageOriginListener(listener);
            itemHolder.thumbView.setController(controllerBuilder.build());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header rows tint their bar tag with the theme's primary color once, at creation. Every
        // other type inflates the layout passed to the constructor.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            MediaHeaderViewHolder holder = new MediaHeaderViewHolder(view);
            view.findViewById(R.id.group_bar_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return holder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            MediaItemViewHolder holder = new MediaItemViewHolder(view);
            return holder;
        }
    }

    public static class MediaHeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        /**
         * Header rows bind only this title view.
         */
        public MediaHeaderViewHolder(View v) {
            super(v);
            titleView = (TextView)v.findViewById(R.id.group_ba_title);
        }

    }

    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView durationView;
        public SimpleDraweeView thumbView;

        /**
         * Looks up the name, thumbnail and duration views once per holder, so the bind step does
         * not search the view tree again.
         */
        public MediaItemViewHolder(View v) {
            super(v);
            nameView = (TextView)v.findViewById(R.id.media_file_name);
            thumbView = (SimpleDraweeView)v.findViewById(R.id.media_file_image);
            durationView = (TextView)v.findViewById(R.id.media_folder_duration);
        }

    }
}
