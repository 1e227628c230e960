package app.feed.helper;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

/** Settings the app keeps across configuration changes. */
public final class ConfigHelper {
    private ConfigHelper() {
    }

    /** Lays the activity's window out in the direction of the current locale again. */
    public static void apply(FragmentActivity activity) {
        if (activity == null || activity.getWindow() == null) return;
        activity.getWindow().getDecorView().setLayoutDirection(TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()));
    }
}
