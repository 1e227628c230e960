package app.feed.receiver;

import android.content.Intent;

/** Told when the app broadcasts that its stored items were updated. */
public interface UpdateListener {
    void onUpdate(Intent intent);
}
