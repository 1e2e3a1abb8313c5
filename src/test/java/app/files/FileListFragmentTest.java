/*
 * Checks that the Downloads module lists the app's external download folder with sizes, and that
 * Delete in a row's popup menu removes both the file and its row. The test writes two files with
 * fixed sizes and modification times, then opens the module through HomeFragmentTest.tapModule. It
 * reads the rows back through shownRows, which first runs the main looper and forces a layout
 * pass, so the visible text matches what the adapter has bound.
 */
package app.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.home.HomeFragmentTest;
import app.list.adapters.FileListAdapter;

import com.appyet.activity.MainActivity;
import com.soccer.prediction.betting.tips.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The files module lists the download folder; Delete removes a file and its row. */
@RunWith(RobolectricTestRunner.class)
public class FileListFragmentTest {
    @Test
    public void listsDownloadsAndDeletesOne() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // notes.txt gets 10 bytes and modification time 1,000,000 ms; report.pdf gets 1536 bytes
        // and 2,000,000 ms, so the two files differ in both age and size.
        File older = write(new File(folder, "notes.txt"), 10, 1_000_000L);
        write(new File(folder, "report.pdf"), 1536, 2_000_000L);

        HomeFragmentTest.tapModule(activity, "Downloads");
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        // report.pdf, the later-modified and larger file, is expected first. 1536 bytes shows as
        // "1.5 KB" (1536 / 1024 = 1.5), while 10 bytes stays in bytes.
        assertEquals(Arrays.asList("report.pdf 1.5 KB", "notes.txt 10 bytes"), shownRows(list));

        // Child 1 is the notes.txt row; its context view opens the PopupMenu that Robolectric
        // records as the latest one.
        list.getChildAt(1).findViewById(R.id.context).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with the delete item, which does the same as a
        // user picking Delete.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_file_delete));
        assertFalse(older.exists());
        assertEquals(Arrays.asList("report.pdf 1.5 KB"), shownRows(list));
    }

    private static File write(File file, int size, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // The timestamp is set only after the stream is closed, because writing the bytes would
        // overwrite an earlier timestamp.
        file.setLastModified(modified);
        return file;
    }

    private static List<String> shownRows(RecyclerView list) {
        // Runs the adapter updates posted to the main looper, such as the removal after Delete,
        // before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // An explicit measure and layout with exact sizes makes the RecyclerView create its child
        // rows. The 2000 px height leaves room for every row here.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            FileListAdapter.FileViewHolder holder = (FileListAdapter.FileViewHolder) list.getChildViewHolder(list.getChildAt(i));
            if (holder.getAdapterPosition() != RecyclerView.NO_POSITION) { // not a removed row fading out
                // Each row reads as title, a space, then size text, the form the expected lists
                // use.
                rows.add(holder.titleView.getText() + " " + holder.sizeView.getText());
            }
        }
        return rows;
    }
}
