/*
 * Lists the files in the app-specific external Downloads folder and lets the user delete them.
 * onViewCreated reads the folder once through listFiles, hands the sorted list to a
 * FileListAdapter, and sends every row tap to showFileMenu. A delete there updates the adapter in
 * place rather than reading the folder again.
 */
package app.files;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.list.adapters.FileListAdapter;

import com.appyet.context.ApplicationContext;
import com.soccer.prediction.betting.tips.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The files module: the files of the app's download folder, newest first. A row's context icon
 * offers Delete, which deletes the file and takes its row away.
 */
public class FileListFragment extends Fragment {
    public RecyclerView recyclerView;
    public FileListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.module_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        // getExternalFilesDir can return null when external storage is unavailable, and listFiles
        // turns that into an empty list.
        adapter = new FileListAdapter(appContext, listFiles(appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)),
                R.layout.file_item);
        adapter.setListener(new FileListAdapter.OnFileClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                showFileMenu(view, adapter.getItem(position));
            }
        });
        recyclerView = view.findViewById(R.id.recycler_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * The plain files of the folder (not its sub-folders), newest first; none when the folder is
     * missing.
     */
    public static List<File> listFiles(File folder) {
        List<File> files = new ArrayList<>();
        // File.listFiles returns null for a missing or unreadable folder, so both kinds of null
        // end as an empty list.
        File[] entries = folder != null ? folder.listFiles() : null;
        if (entries != null) {
            for (File entry : entries) {
                if (entry.isFile()) {
                    files.add(entry);
                }
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Comparing b before a sorts by lastModified in descending order. Ties fall back
                // to name order, so two files both stamped 1000 come out as a.txt then b.txt, the
                // same on every load.
                int byDate = Long.compare(b.lastModified(), a.lastModified());
                return byDate != 0 ? byDate : a.getName().compareTo(b.getName());
            }
        });
        return files;
    }

    public void showFileMenu(View anchor, final File file) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.inflate(R.menu.file_context);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_file_delete) {
                    // A file that is already gone still loses its row. A failed delete of a file
                    // that still exists leaves its row in place.
                    if (file.delete() || !file.exists()) {
                        adapter.removeFile(file);
                    }
                    // Returning true marks the Delete item as handled; any other item returns
                    // false.
                    return true;
                }
                return false;
            }
        });
        popup.show();
    }
}
