/*
 * Shows a list of files in a RecyclerView, one row per File, with the file's name, a formatted
 * last-modified date, a readable size and an icon picked from the file's MIME type.
 * onCreateViewHolder inflates the layout passed to the constructor and wraps it in a
 * FileViewHolder that caches the row's child views. onBindViewHolder then fills those views for
 * the file at that position. A tap on a row's menu view goes to the OnFileClickListener set
 * through setListener, together with the bound position and the tapped view. removeFile takes a
 * file out of the shared list and tells the RecyclerView which rows shifted. Any exception raised
 * while binding a row is logged, and the row keeps whatever was set before the exception.
 */
package app.list.adapters;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.util.DateUtil;
import app.core.util.ErrorLogger;
import app.core.util.DensityUtil;
import app.util.MimeUtil;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.soccer.prediction.betting.tips.app.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives menu taps. It may stay null, and then taps are ignored.
     */
    public OnFileClickListener listener;
    public ApplicationContext context;
    /**
     * The backing list is held by reference and changed by removeFile, so the caller's list
     * changes too. A null list counts as zero items.
     */
    public List<File> files;
    /**
     * Layout resource inflated for every row. It must contain the ids looked up in FileViewHolder.
     */
    public int itemLayout;

    public interface OnFileClickListener {
        void onItemClick(int position, View view);
    }

    public FileListAdapter(ApplicationContext context, List<File> files, int itemLayout) {
        this.context = context;
        this.files = files;
        this.itemLayout = itemLayout;
        int maxSize = DensityUtil.dpToPx(context, 150);
        // created but not kept
        new ResizeOptions(maxSize, maxSize);
    }

    /**
     * Returns null only when there is no list. An out-of-range position still throws from
     * List.get.
     */
    public File getItem(int position) {
        if (files != null) {
            return files.get(position);
        }

        return null;
    }

    /**
     * Matches by equals(), so only the first equal entry is removed, and nothing happens for a
     * null or absent file. notifyItemRemoved animates the row away. notifyItemRangeChanged rebinds
     * the rows from the removed index onward, because their positions, captured by the click
     * listeners set in onBindViewHolder, are now one lower. For example, removing index 2 of 5
     * leaves 4 files, and the rows from index 2 onward rebind.
     */
    public void removeFile(File file) {
        if (files != null && file != null) {
            int index = files.indexOf(file);
            if (index >= 0) {
                files.remove(index);
                notifyItemRemoved(index);
                notifyItemRangeChanged(index, files.size());
            }
        }
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    /**
     * The click handler reads this field at tap time, so a listener set after rows are bound still
     * receives taps.
     */
    public void setListener(OnFileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        FileViewHolder viewHolder = (FileViewHolder) holder;
        try {
            // The position is captured at bind time and stays correct only until the list changes
            // and the row is rebound.
            viewHolder.menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onItemClick(position, view);
                    }
                }
            });

            File file = getItem(position);

            // Colours follow the current theme on every bind, so recycled rows pick up a theme
            // change.
            if (context.themeManager.isDarkTheme()) {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                viewHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                viewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                viewHolder.modifiedView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                viewHolder.sizeView.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }

            // A null file gets an empty title.
            String title = "";
            if (file != null) title = file.getName();
            viewHolder.titleView.setText(title);

            String modified = DateUtil.format(context, new Date(file.lastModified()), null);
            viewHolder.modifiedView.setText(modified);

            String sizeString;
            // "#.#" keeps at most one decimal digit and drops a trailing zero, so 1.0 prints as
            // "1", and 1.25 prints as "1.2" under DecimalFormat's default half-even rounding.
            DecimalFormat df = new DecimalFormat("#.#");
            // The thresholds are strict. 1572864 bytes shows "1.5" with the megabyte label.
            // Exactly 1048576 bytes falls to the kilobyte branch and shows "1024". Exactly 1024
            // bytes shows "1024" with the bytes label.
            if (file.length() > 1024 * 1024) {
                sizeString = String.format("%s", df.format(file.length() / (1024.0 * 1024))) + " " + context.getResources().getString(R.string.megabyte_short);
            } else if (file.length() > 1024) {
                sizeString = String.format("%s", df.format(file.length() / (1024.0))) + " " + context.getResources().getString(R.string.kilobyte_short);
            } else {
                sizeString = String.format("%s", df.format(file.length())) + " " + context.getResources().getString(R.string.bytes);
            }
            viewHolder.sizeView.setText(sizeString);

            // The MIME type comes from the path. Audio gets a fixed icon, images and videos get a
            // decoded preview, and any other or unknown type gets the tinted generic file icon.
            String mimeType = MimeUtil.getMimeType(file.getPath());
            // Removes the tint a recycled row may keep from showing the generic icon, so previews
            // and the audio icon are drawn untinted.
            viewHolder.iconView.clearColorFilter();
            if (mimeType != null) {
                if (mimeType.contains("audio")) {
                    viewHolder.iconView.setImageResource(R.drawable.ic_audio);
                } else if (mimeType.contains("image") || mimeType.contains("video")) {
                    // Requests the local file with preview thumbnails and progressive rendering
                    // turned off, so only the final decoded image is shown.
                    ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file))
                            .setLocalThumbnailPreviewsEnabled(false)
                            .setProgressiveRenderingEnabled(false)
                            .build();
                    PipelineDraweeControllerBuilder draweeControllerBuilder = Fresco.newDraweeControllerBuilder();
                    // Handing over the row's current controller lets Fresco reuse it when the row
                    // is recycled.
                    draweeControllerBuilder.setOldController(viewHolder.iconView.getController());
                    draweeControllerBuilder.setImageRequest(request);
                    // Animated images are not played.
                    draweeControllerBuilder.setAutoPlayAnimations(false);
                    draweeControllerBuilder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo info) {
                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo info, Animatable animatable) {
                            super.onFinalImageSet(id, info, animatable);
                        }

                        @Override
                        public void onFailure(String id, Throwable throwable) {
                        }
                    });
                    viewHolder.iconView.setController(draweeControllerBuilder.build());
                } else {
                    viewHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    // Semi-transparent tint with alpha 200 of 255.
                    viewHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                viewHolder.iconView.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                viewHolder.iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent so layout params apply, but not attached; RecyclerView attaches
        // the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new FileViewHolder(view);
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does not search the view
     * hierarchy again.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView modifiedView;
        public TextView sizeView;
        public SimpleDraweeView iconView;
        public ImageView menuView;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.modifiedView = (TextView) itemView.findViewById(R.id.modified);
            this.sizeView = (TextView) itemView.findViewById(R.id.size);
            this.iconView = (SimpleDraweeView) itemView.findViewById(R.id.icon);
            // The view with id "context" is the per-row menu whose click is wired in
            // onBindViewHolder.
            this.menuView = (ImageView) itemView.findViewById(R.id.context);
        }
    }
}
