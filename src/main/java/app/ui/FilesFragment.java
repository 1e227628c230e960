/*
 * Lists the files found in the download tracker's directory, sorted by path. Each row's context
 * icon opens a one-item menu. Choosing it removes the file through the tracker and drops the row
 * only when that removal reports success.
 */
package app.ui;

import android.widget.PopupMenu;

import com.appyet.exoplayer.ExoDownLoadManger;
import com.wzayef.today.palestine_jobs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ui.list.FileListAdapter;

/** The Files module: the downloaded files; a row's context icon offers Delete, which removes the file's download. */
public class FilesFragment extends ModuleListFragment {
    @Override
    void load() {
        // listFiles gives null when the directory is missing or unreadable, which here means an
        // empty list.
        File[] found = ExoDownLoadManger.getSingle().getExoDownloadTracker().dir.listFiles();
        List<File> files = new ArrayList<>(Arrays.asList(found == null ? new File[0] : found));
        // A null comparator sorts by File's natural order, which compares path names.
        files.sort(null);
        FileListAdapter adapter = new FileListAdapter(app, files, R.layout.file_list_item);
        adapter.setListener((position, view) -> {
            PopupMenu menu = new PopupMenu(requireContext(), view);
            menu.getMenu().add(R.string.feed_list_delete);
            menu.setOnMenuItemClickListener(item -> {
                // The file is looked up when the menu item is chosen, not when the menu opens.
                File file = adapter.getItem(position);
                if (ExoDownLoadManger.getSingle().getExoDownloadTracker().remove(file)) adapter.removeFile(file);
                return true;
            });
            menu.show();
        });
        list.setAdapter(adapter);
    }
}
