/*
 * Forwards each broadcast it receives to the listener given at construction; with a null listener
 * broadcasts are dropped.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hands every broadcast it receives to its UpdateListener. */
public class UpdateReceiver extends BroadcastReceiver {
    private final UpdateListener listener;

    public UpdateReceiver(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.onUpdate(intent);
    }
}
