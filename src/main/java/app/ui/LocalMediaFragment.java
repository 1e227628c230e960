/*
 * Fills the list from MediaStore once the read permissions for this Android level are granted.
 * Otherwise it asks for them and loads again when they are granted. Audio comes first, then video.
 * Each non-empty kind gets a title row followed by its items sorted by display name.
 */
package app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.appyet.entity.mediastore.MediaStoreItem;
import com.wzayef.today.palestine_jobs.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.list.MediaListAdapter;

/** The LocalMedia module: the device's audio and video from MediaStore, a group per kind. */
public class LocalMediaFragment extends ModuleListFragment {
    @Override
    void load() {
        // The media store throws for no missing permission on Android 13 and later, so the missing ones are asked for first.
        List<String> missing = new ArrayList<>();
        // API 33 and later use separate audio and video permissions; earlier levels use the single
        // external storage one.
        for (String permission : Build.VERSION.SDK_INT < 33 ? new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}
                : new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}) {
            if (requireContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (!missing.isEmpty()) {
            // Returns without a list; onRequestPermissionsResult calls load again once the first
            // result is a grant.
            requestPermissions(missing.toArray(new String[0]), 1);
            return;
        }
        List<MediaStoreItem> items = new ArrayList<>();
        add(items, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1, R.string.local_media_audio);
        add(items, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, R.string.local_media_video);
        list.setAdapter(new MediaListAdapter(app, items, R.layout.media_local_item));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // 0 is PERMISSION_GRANTED; load checks every permission again, so any still missing are
        // asked for once more.
        if (results.length > 0 && results[0] == 0) load();
    }

    private void add(List<MediaStoreItem> items, Uri uri, int type, int title) {
        // The column order here fixes the indexes read below: 0 name, 1 path, 2 duration.
        try (Cursor c = requireContext().getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DURATION}, null, null, MediaStore.MediaColumns.DISPLAY_NAME)) {
            // A null or empty cursor adds nothing, not even the title row, so that kind does not
            // appear.
            if (c == null || !c.moveToFirst()) return;
            // Title row for the group, of type 0, ahead of the group's items.
            items.add(new MediaStoreItem(0, getString(title), null, null));
            do {
                // DURATION is in milliseconds; integer division gives whole seconds, for example
                // 185500 becomes 185.
                items.add(new MediaStoreItem(type, c.getString(0), c.getString(1), c.getInt(2) / 1000));
            } while (c.moveToNext());
        }
    }
}
