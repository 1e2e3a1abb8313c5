/*
 * Seeds the MediaStore provider under the "media" authority with two camera pictures and one
 * video, then opens the Local Media module from the home list. It checks the folder list, one
 * folder's media list, and the folder list again after going back. Both screens fill in
 * asynchronously, so waitForRows polls until the RecyclerView's adapter is of the expected class.
 * It then lays the list out and names the rows as "# title" headers, "name count" folders, or
 * media items with their info text.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.home.HomeFragmentTest;
import app.list.adapters.LocalMediaAdapter;
import app.list.adapters.MediaFolderAdapter;

import com.appyet.activity.MainActivity;
import com.soccer.prediction.betting.tips.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.mediastore.MediaStoreProvider;

/** The media module lists MediaStore's folders, and a folder its media. */
@RunWith(RobolectricTestRunner.class)
public class MediaFolderFragmentTest {
    @Test
    public void listsFoldersThenAFoldersMedia() throws Exception {
        // Registered before the activity is built, so that the app's MediaStore queries reach this
        // provider from the start.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        insert(media, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/Camera/a.jpg", "c1", "Camera", 100, null);
        insert(media, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/Camera/b.jpg", "c1", "Camera", 200, null);
        // Duration 65000 ms is shown as "1:05" in the media list; the pictures pass a null
        // duration.
        insert(media, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/goal.mp4", "m1", "Movies", 300, 65000L);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeFragmentTest.tapModule(activity, "Local Media");
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        // Videos come before Pictures; Camera counts its two pictures and Movies its single video.
        assertEquals(Arrays.asList("# Videos", "Movies 1", "# Pictures", "Camera 2"), waitForRows(list, MediaFolderAdapter.class));

        // Child 0 is the "# Videos" header, so child 1 is the Movies folder row.
        list.getChildAt(1).performClick();
        // The media list opens under a header named after the folder, and the video shows its
        // duration as info.
        assertEquals(Arrays.asList("# Movies", "goal.mp4 1:05"), waitForRows(list, LocalMediaAdapter.class));

        // Back must return to the folder list with all four rows.
        activity.onBackPressed();
        assertEquals(4, waitForRows(list, MediaFolderAdapter.class).size());
    }

    private static void insert(MediaStoreProvider media, Uri uri, String path, String bucketId, String bucket, long modified, Long duration) {
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, path);
        // The display name is the part of the path after the last '/', for example "goal.mp4".
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, path.substring(path.lastIndexOf('/') + 1));
        row.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketId);
        row.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucket);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, modified);
        row.put(MediaStore.Video.VideoColumns.DURATION, duration);
        media.insert(uri, row);
    }

    /** Waits for the list to show the adapter's rows, then names them as shown. */
    private static List<String> waitForRows(RecyclerView list, Class<?> adapterClass) throws Exception {
        // Five seconds of wall-clock time; each poll sleeps and then idles the main looper, so
        // work posted from background loading threads gets to run.
        long deadline = System.currentTimeMillis() + 5000;
        while (!adapterClass.isInstance(list.getAdapter())) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("No " + adapterClass.getSimpleName());
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The same manual measure and layout as HomeFragmentTest.shownRows, so every row fits and
        // becomes a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof MediaFolderAdapter.FolderItemViewHolder) {
                MediaFolderAdapter.FolderItemViewHolder folder = (MediaFolderAdapter.FolderItemViewHolder) holder;
                rows.add(folder.nameView.getText() + " " + folder.countView.getText());
            } else if (holder instanceof LocalMediaAdapter.MediaItemViewHolder) {
                LocalMediaAdapter.MediaItemViewHolder item = (LocalMediaAdapter.MediaItemViewHolder) holder;
                // The info text is added only while the info area is visible, so a row with no
                // info shows just its name.
                rows.add(item.nameView.getText() + (item.infoWrap.getVisibility() == View.VISIBLE ? " " + item.infoTextView.getText() : ""));
            } else {
                // Any other holder is taken as a group header and must contain a group_ba_title
                // view; without one, title is null and this throws.
                TextView title = holder.itemView.findViewById(R.id.group_ba_title);
                rows.add("# " + title.getText());
            }
        }
        return rows;
    }
}
