package app.util;

import android.content.Context;

/** Converts density-independent pixels to pixels for the display of the given context. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
