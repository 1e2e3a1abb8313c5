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
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soccer.prediction.betting.tips.app.R;

import app.common.DateUtil;
import app.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for media store items. item.type is used directly as the view type: 0 is a header and
 * any other value is a media row.
 */
public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final ApplicationContext context;
    public final g.h.e.d.e_2 resizeOptions;
    public List<MediaStoreItem> items;
    public final int layoutId;

    public MediaListAdapter(ApplicationContext context, List<MediaStoreItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        // The decode size is a fixed 200 x 200 px and is not scaled by density.
        resizeOptions = new g.h.e.d.e_2(200, 200);
    }

    public MediaStoreItem getItem(int position) {
        // A null list returns null. Otherwise position must be in range.
        return items == null ? null : this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Header rows bind only the item's name.
        if (getItemViewType(position) == 0) {
            ((MediaHeaderViewHolder)holder).titleView.setText(this.items.get(position).name);
        }
        else {
            MediaItemViewHolder itemHolder = (MediaItemViewHolder)holder;
            MediaStoreItem item = items.get(position);
            if (item != null) {
                itemHolder.nameView.setText(item.name);
                itemHolder.nameView.setVisibility(View.VISIBLE);
                itemHolder.durationView.setText(DateUtil.formatDuration(item.duration));
                itemHolder.durationView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.nameView.setVisibility(View.GONE);
                itemHolder.durationView.setVisibility(View.GONE);
            }

            // Both text colors are set on every bind because a recycled holder keeps its earlier
            // colors.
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
            // non-empty, then the artwork URL for the item's name. That gives two or three
            // entries.
            List<g.h.e.q.a> requests = new ArrayList<>();

            // filePath must be non-null, because new File(null) throws NullPointerException.
            Uri uri = Uri.fromFile(new File(items.get(position).filePath));

            ImageRequestBuilder imageRequestBuilder = ImageRequestBuilder.s(uri);
            imageRequestBuilder.C(resizeOptions);
            requests.add(imageRequestBuilder.a());

            if (!TextUtils.isEmpty(item.thumbnailUrl)) {
                imageRequestBuilder = ImageRequestBuilder.s(Uri.parse(item.thumbnailUrl));
                imageRequestBuilder.C(resizeOptions);
                requests.add(imageRequestBuilder.a());
            }

            imageRequestBuilder = ImageRequestBuilder.s(Uri.parse(context.getArtworkUrl(item.name)));
            imageRequestBuilder.C(resizeOptions);
            requests.add(imageRequestBuilder.a());

            g.h.e.q.a[] imageRequests = (g.h.e.q.a[]) requests.toArray(new g.h.e.q.a[requests.size()]);

            com.facebook.drawee.b.a.e_2 imageController = (com.facebook.drawee.b.a.e_2) com.facebook.drawee.b.a.c_2.g().C(imageRequests, false).y(false).E(itemHolder.thumbView.getController());
            // The callback checks only the file URI built above, not the thumbnail or artwork
            // URLs.
            final com.facebook.drawee.b.a.i.b listener = new com.facebook.drawee.b.a.i.b() {
                @Override
                public void a(String id, int index, boolean flag, String extra) {
                    // Once loaded, keep a copy of an image that is not stored locally
                    if (!FileUtils.isLocalUri(uri)) {
                        // The cache path is derived from the URI string, so equal URIs share one
                        // cache entry.
                        FileUtils.saveToCache(FileUtils.getCachePath(uri.toString()), uri.toString());
                    }
                }
            };
            imageController.L(listener);
            itemHolder.thumbView.setController(imageController.build());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_local_header, parent, false);
            MediaHeaderViewHolder holder = new MediaHeaderViewHolder(view);
            // The tag color is read once when the holder is created.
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

        public MediaHeaderViewHolder(View v) {
            super(v);
            titleView = (TextView)v.findViewById(R.id.group_ba_title);
        }

    }

    public static class MediaItemViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public TextView durationView;
        public SimpleDraweeView thumbView;

        public MediaItemViewHolder(View v) {
            super(v);
            nameView = (TextView)v.findViewById(R.id.media_file_name);
            thumbView = (SimpleDraweeView)v.findViewById(R.id.media_file_image);
            durationView = (TextView)v.findViewById(R.id.media_folder_duration);
        }

    }
}
