/*
 * Shows local media at two levels inside one RecyclerView. onViewCreated queries the video table
 * and then the image table off the main thread and shows the folder rows in a linear list. A
 * folder tap runs queryFolder off the main thread, swaps in a three-column grid with a
 * LocalMediaAdapter, and sets the activity's back action so Back calls showFolders. A non-null
 * mediaAdapter marks the grid as showing: it blocks folder taps and decides whether Back is taken.
 * In both lists, rows with itemType 0 are headings and rows with itemType 1 are folders or files.
 */
package app.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.action.ActivityAction;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;
import app.list.adapters.LocalMediaAdapter;
import app.list.adapters.MediaFolderAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.soccer.prediction.betting.tips.app.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The local media module (arg "ModuleId"): the device's video and picture folders from Android's
 * MediaStore, newest first, each with its file count and its newest file as cover. Tapping a
 * folder lists its media; Back from there returns to the folders.
 */
public class MediaFolderFragment extends Fragment {
    /**
     * Media-type tags stored on the rows; queryFolder reads the video table only for VIDEO, and
     * any other tag reads the image table.
     */
    public static final String VIDEO = "Local.Video";
    public static final String IMAGE = "Local.Image";

    public long moduleId;
    public ApplicationContext appContext;
    public RecyclerView recyclerView;
    public MediaFolderAdapter folderAdapter;
    /** The open folder's media; null while the folders show. */
    public LocalMediaAdapter mediaAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.module_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws when there are no arguments, and a missing ModuleId reads as 0.
        moduleId = requireArguments().getLong("ModuleId");
        appContext = (ApplicationContext) requireContext().getApplicationContext();
        recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Listeners go on folder rows only, as they attach, so heading rows stay unclickable.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View child) {
                if (recyclerView.getChildViewHolder(child) instanceof MediaFolderAdapter.FolderItemViewHolder) {
                    child.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = recyclerView.getChildAdapterPosition(v);
                            // A tap opens a folder only while mediaAdapter is null, that is, while
                            // the folder list is the one showing.
                            if (position != RecyclerView.NO_POSITION && mediaAdapter == null) {
                                openFolder(folderAdapter.getItem(position));
                            }
                        }
                    });
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View child) {
                child.setOnClickListener(null);
            }
        });
        final ContentResolver resolver = appContext.getContentResolver();
        // The strings are read on the main thread while the fragment is attached, then captured
        // for the background work.
        final String videos = getString(R.string.media_videos);
        final String pictures = getString(R.string.media_pictures);
        new BackgroundTask<Void, Void, List<MediaStoreItem>>() {
            @Override
            public List<MediaStoreItem> doInBackground(Void... params) {
                List<MediaStoreItem> items = new ArrayList<>();
                // Videos go first, so the list reads: video heading, video folders, picture
                // heading, picture folders.
                addFolders(items, resolver, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO, videos);
                addFolders(items, resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE, pictures);
                return items;
            }

            @Override
            public void onPostExecute(List<MediaStoreItem> items) {
                // The fragment may have been removed while the query ran, and isAdded then stops
                // the adapter from being set.
                if (isAdded() && items != null) {
                    folderAdapter = new MediaFolderAdapter(appContext, items, R.layout.media_folder_item);
                    recyclerView.setAdapter(folderAdapter);
                }
            }
        }.execute();
    }

    /**
     * Adds a header row and one row per bucket of the media at uri; nothing when there is none.
     * (Images and videos name the bucket columns alike: "bucket_id", "bucket_display_name".)
     */
    public static void addFolders(List<MediaStoreItem> items, ContentResolver resolver, Uri uri, String mediaType, String header) {
        // The column order fixes the indexes read below: 0 is the file path, 1 the bucket id, 2
        // the bucket name.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME};
        Map<String, MediaStoreItem> folders = new LinkedHashMap<>();
        // Rows arrive newest first, so the first row seen for a bucket is its newest file, and
        // that path becomes the folder's cover. The map's insertion order also leaves the folders
        // sorted by their newest file.
        try (Cursor cursor = resolver.query(uri, projection, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            // query can return null, which ends the loop with no rows.
            while (cursor != null && cursor.moveToNext()) {
                String bucketId = cursor.getString(1);
                MediaStoreItem folder = folders.get(bucketId);
                if (folder == null) {
                    folder = newItem(1, cursor.getString(2), cursor.getString(0), mediaType);
                    folder.bucketId = bucketId;
                    folders.put(bucketId, folder);
                }
                // Every row adds one, the first included, so a bucket of three files gets a count
                // of 3.
                folder.count++;
            }
        } catch (RuntimeException ex) {
            // A failing query is logged, and any folders read before the failure are still added.
            ErrorLogger.log(ex);
        }
        // An empty table adds no heading, so a device with no videos shows only the pictures
        // section.
        if (!folders.isEmpty()) {
            items.add(newItem(0, header, null, null));
            items.addAll(folders.values());
        }
    }

    /**
     * The folder's header row and its media, newest first; videos with their duration.
     */
    public static List<MediaStoreItem> queryFolder(ContentResolver resolver, MediaStoreItem folder) {
        boolean video = VIDEO.equals(folder.mediaType);
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = video
                ? new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.DURATION}
                : new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME};
        List<MediaStoreItem> items = new ArrayList<>();
        // The heading goes in before the query, so a failed or empty query still returns one row
        // with the folder's title.
        items.add(newItem(0, folder.title, null, null));
        // The bucket id is passed as a bound "?" argument rather than placed in the selection
        // text.
        try (Cursor cursor = resolver.query(uri, projection, MediaStore.Images.ImageColumns.BUCKET_ID + "=?",
                new String[]{folder.bucketId}, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                MediaStoreItem item = newItem(1, cursor.getString(1), cursor.getString(0), folder.mediaType);
                item.bucketId = folder.bucketId;
                if (video) {
                    // Index 2 is DURATION, which only the video projection includes.
                    item.duration = cursor.getLong(2);
                }
                items.add(item);
            }
        } catch (RuntimeException ex) {
            ErrorLogger.log(ex);
        }
        return items;
    }

    public void openFolder(final MediaStoreItem folder) {
        final ContentResolver resolver = appContext.getContentResolver();
        new BackgroundTask<Void, Void, List<MediaStoreItem>>() {
            @Override
            public List<MediaStoreItem> doInBackground(Void... params) {
                return queryFolder(resolver, folder);
            }

            @Override
            public void onPostExecute(List<MediaStoreItem> items) {
                if (!isAdded() || items == null) {
                    return;
                }
                mediaAdapter = new LocalMediaAdapter(appContext, items, R.layout.media_item);
                // Three columns; rows of view type 0 span the full width, and each media item
                // takes one cell.
                final GridLayoutManager grid = new GridLayoutManager(getContext(), 3);
                grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        return mediaAdapter != null && mediaAdapter.getItemViewType(position) == 0 ? grid.getSpanCount() : 1;
                    }
                });
                recyclerView.setLayoutManager(grid);
                recyclerView.setAdapter(mediaAdapter);
                // This handler takes Back only while a folder is open and the fragment is
                // attached; otherwise it returns false.
                final MainActivity activity = (MainActivity) requireActivity();
                activity.setActionHandler(new ActivityAction(activity, MediaFolderFragment.this) {
                    @Override
                    public boolean onBackPressed() {
                        if (mediaAdapter == null || !isAdded()) {
                            return false;
                        }
                        showFolders();
                        return true;
                    }
                });
            }
        }.execute();
    }

    public void showFolders() {
        // Clearing mediaAdapter first turns folder taps back on and makes the grid's back handler
        // return false.
        mediaAdapter = null;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // folderAdapter is the one built at load, so the folders return without a new query and
        // keep their earlier counts.
        recyclerView.setAdapter(folderAdapter);
        ((MainActivity) requireActivity()).setActionHandler(null);
    }

    private static MediaStoreItem newItem(int itemType, String title, String filePath, String mediaType) {
        // Fields not set here (bucketId, count, duration) keep their initial values until the
        // caller sets them.
        MediaStoreItem item = new MediaStoreItem();
        item.itemType = itemType;
        item.title = title;
        item.filePath = filePath;
        item.mediaType = mediaType;
        return item;
    }
}
