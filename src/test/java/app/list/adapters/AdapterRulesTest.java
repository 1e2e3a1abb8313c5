/*
 * Tests row binding in the app's list adapters without an activity: each adapter creates holders
 * inside a themed RecyclerView parent and binds them directly, then the test reads the holders'
 * views. It covers FileListAdapter's size text and HomeListAdapter's mapping from row type to view
 * type and holder class. It also checks that rebinding one holder to another item clears what the
 * earlier item set (icon tint, thumbnail, badge), in FileListAdapter and in all three home
 * adapters.
 */
package app.list.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.HomeData;
import app.home.HomeModels;
import app.home.HomePresenter;
import app.home.HomePresenter.HomeItem;

import com.appyet.context.ApplicationContext;
import com.soccer.prediction.betting.tips.app.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import q.rorbin.badgeview.Badge;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {
    /**
     * A fresh folder for each test, removed after it, so file names such as "notes.txt" never
     * clash between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    /**
     * The AppTheme wrapper gives inflated row layouts the app's theme; this parent is never
     * attached to a window, it only serves as the holders' parent.
     */
    private final RecyclerView parent = new RecyclerView(new ContextThemeWrapper(app, R.style.AppTheme));

    {
        // Instance initializer, so it runs for every test instance after the field initializers
        // above have set parent.
        parent.setLayoutManager(new LinearLayoutManager(app));
    }

    /** Sizes: over 1 MB in MB, over 1 KB in KB, else bytes; at most one decimal, none when zero. */
    @Test
    public void fileSizeThresholds() throws Exception {
        // Traced: 1572864 is 1.5 x 1048576, giving "1.5 MB"; 2097152 gives "2 MB" with no ".0";
        // exactly 1048576 is not over 1 MB, so it shows as "1024 KB"; 1536 is 1.5 x 1024, giving
        // "1.5 KB"; exactly 1024 is not over 1 KB, so it shows "1024 bytes".
        long[] sizes = {1572864, 2097152, 1048576, 1536, 1024};
        List<File> files = new ArrayList<>();
        for (long size : sizes) {
            File file = temp.newFile("f" + size);
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                // setLength gives the file exactly that length without writing any content.
                out.setLength(size);
            }
            files.add(file);
        }
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_item);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
            // A new holder for each file, so no size text carries over from an earlier bind.
            FileListAdapter.FileViewHolder holder = (FileListAdapter.FileViewHolder) adapter.onCreateViewHolder(parent, 0);
            adapter.onBindViewHolder(holder, i);
            shown.add(holder.sizeView.getText().toString());
        }
        assertEquals(Arrays.asList("1.5 MB", "2 MB", "1024 KB", "1.5 KB", "1024 bytes"), shown);
    }

    /** Each row type gets its own view type and the holder made for it. */
    @Test
    public void homeViewTypesMatchHolders() {
        List<HomeItem> items = new ArrayList<>();
        // The null type is expected to fall back to the module item view type, the same as
        // "Forum".
        for (String type : new String[]{"_HEADER", "_GROUP", "_SEARCH", "Forum", null}) {
            items.add(new HomeItem(type, "t"));
        }
        HomeListAdapter adapter = new HomeListAdapter(app, new HomePresenter(app, null), items, R.layout.home_item, false, false);
        Class<?>[] holders = {HomeListAdapter.HeaderViewHolder.class, HomeListAdapter.GroupViewHolder.class,
                HomeListAdapter.SearchViewHolder.class, HomeListAdapter.ItemViewHolder.class, HomeListAdapter.ItemViewHolder.class};
        // Expected view types: header 0, group 2, search 3, and 1 for both the module row and the
        // null type; index i lines up with holders[i].
        int[] types = {0, 2, 3, 1, 1};
        for (int i = 0; i < items.size(); i++) {
            assertEquals(types[i], adapter.getItemViewType(i));
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, types[i]);
            assertTrue(holders[i].isInstance(holder));
            // Binding each holder to its own item shows the adapter can fill the holder it made
            // for that type.
            adapter.onBindViewHolder(holder, i);
        }
    }

    /** The text the badge draws; null when it draws none. */
    private static String badgeText(Badge badge) {
        Canvas canvas = new Canvas();
        ((View) badge).draw(canvas);
        // Robolectric's shadow canvas records drawText calls instead of drawing pixels, so the
        // first recorded text is the badge text, and an empty record means the badge drew nothing.
        return shadowOf(canvas).getTextHistoryCount() > 0 ? shadowOf(canvas).getDrawnTextEvent(0).text : null;
    }

    /** A row bound again shows the new item alone: no earlier tint or thumbnail stays on it. */
    @Test
    public void reboundRowsShowTheirOwnItem() throws Exception {
        // The .txt file's icon gets a colour filter and the .mp3's gets none, so binding both into
        // one holder shows whether the tint is reset.
        FileListAdapter files = new FileListAdapter(app, Arrays.asList(temp.newFile("notes.txt"), temp.newFile("song.mp3")), R.layout.file_item);
        FileListAdapter.FileViewHolder fileRow = (FileListAdapter.FileViewHolder) files.onCreateViewHolder(parent, 0);
        files.onBindViewHolder(fileRow, 0);
        assertNotNull(fileRow.iconView.getColorFilter());
        files.onBindViewHolder(fileRow, 1);
        assertNull(fileRow.iconView.getColorFilter());

        HomeItem forum = new HomeItem("Forum", "Forum");
        forum.thumbs = Collections.singletonList("res:///1");
        HomeItem downloads = new HomeItem("Files", "Downloads");
        downloads.subtitle = "2 files";
        downloads.badge = "2";
        HomeListAdapter home = new HomeListAdapter(app, new HomePresenter(app, null), Arrays.asList(forum, downloads), R.layout.home_item, false, false);
        // View type 1 is the module item type, as homeViewTypesMatchHolders expects.
        HomeListAdapter.ItemViewHolder homeRow = (HomeListAdapter.ItemViewHolder) home.onCreateViewHolder(parent, 1);
        home.onBindViewHolder(homeRow, 0);
        assertEquals(View.VISIBLE, homeRow.thumbView.getVisibility());
        // Downloads has no thumbs, so the thumb the Forum bind showed must be hidden, while its
        // subtitle and badge must show.
        home.onBindViewHolder(homeRow, 1);
        assertEquals(View.GONE, homeRow.thumbView.getVisibility());
        assertEquals(View.VISIBLE, homeRow.subtitleView.getVisibility());
        assertEquals("2", badgeText(homeRow.badgeView));

        HomeData.HomeItem withThumb = new HomeData.HomeItem();
        withThumb.thumbnails = Collections.singletonList("res:///1");
        HomeData.HomeItem withBadge = new HomeData.HomeItem();
        withBadge.badgeText = "5";
        // HomeListAdapter2 binds HomeData.HomeItem rows and must follow the same rule: the second
        // item has no thumbnails, so the thumb goes, and its badge must show "5".
        HomeListAdapter2 home2 = new HomeListAdapter2(app, new HomeData(), Arrays.asList(withThumb, withBadge), R.layout.home_item);
        HomeListAdapter2.HomeItemViewHolder home2Row = (HomeListAdapter2.HomeItemViewHolder) home2.onCreateViewHolder(parent, 1);
        home2.onBindViewHolder(home2Row, 0);
        home2.onBindViewHolder(home2Row, 1);
        assertEquals(View.GONE, home2Row.thumbView.getVisibility());
        assertEquals("5", badgeText(home2Row.badge));

        HomeModels.ListItem imaged = new HomeModels.ListItem();
        imaged.imageUrls = Collections.singletonList("res:///1");
        // HomeListAdapter3 binds HomeModels.ListItem rows; the empty second item must leave the
        // thumb hidden after the first item's image.
        HomeListAdapter3 home3 = new HomeListAdapter3(app, Arrays.asList(imaged, new HomeModels.ListItem()), R.layout.home_item);
        HomeListAdapter3.ItemViewHolder home3Row = (HomeListAdapter3.ItemViewHolder) home3.onCreateViewHolder(parent, 1);
        home3.onBindViewHolder(home3Row, 0);
        home3.onBindViewHolder(home3Row, 1);
        assertEquals(View.GONE, home3Row.thumbView.getVisibility());
    }
}
