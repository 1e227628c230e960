// Stand-in for the analytics SDK's screen tracking: only the members this app calls. Views are
// recorded in memory, nothing is sent.
package app.reader.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Records the names of the screens the user views. */
public class Analytics {
    private final List<String> viewNames = new ArrayList<>();

    public Analytics(Context context) {
    }

    public synchronized void trackView(String name) {
        viewNames.add(name);
    }

    /** The names recorded so far, oldest first. */
    public synchronized List<String> getViewNames() {
        return new ArrayList<>(viewNames);
    }
}
