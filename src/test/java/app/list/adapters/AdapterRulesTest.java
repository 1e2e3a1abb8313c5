package app.list.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.HomePresenter;
import app.home.HomePresenter.HomeItem;

import com.appyet.context.ApplicationContext;
import com.soccer.prediction.betting.tips.app.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
    private final RecyclerView parent = new RecyclerView(new ContextThemeWrapper(app, R.style.AppTheme));

    {
        parent.setLayoutManager(new LinearLayoutManager(app));
    }

    /** Sizes: over 1 MB in MB, over 1 KB in KB, else bytes; at most one decimal, none when zero. */
    @Test
    public void fileSizeThresholds() throws Exception {
        long[] sizes = {1572864, 2097152, 1048576, 1536, 1024};
        List<File> files = new ArrayList<>();
        for (long size : sizes) {
            File file = temp.newFile("f" + size);
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(size);
            }
            files.add(file);
        }
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_item);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < files.size(); i++) {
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
        for (String type : new String[]{"_HEADER", "_GROUP", "_SEARCH", "Forum", null}) {
            items.add(new HomeItem(type, "t"));
        }
        HomeListAdapter adapter = new HomeListAdapter(app, new HomePresenter(app, null), items, R.layout.home_item, false, false);
        Class<?>[] holders = {HomeListAdapter.HeaderViewHolder.class, HomeListAdapter.GroupViewHolder.class,
                HomeListAdapter.SearchViewHolder.class, HomeListAdapter.ItemViewHolder.class, HomeListAdapter.ItemViewHolder.class};
        int[] types = {0, 2, 3, 1, 1};
        for (int i = 0; i < items.size(); i++) {
            assertEquals(types[i], adapter.getItemViewType(i));
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, types[i]);
            assertTrue(holders[i].isInstance(holder));
            adapter.onBindViewHolder(holder, i);
        }
    }
}
