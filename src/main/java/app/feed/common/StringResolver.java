package app.feed.common;

import android.content.Context;

/** Turns names that point at a string resource ("@string/xyz") into that string. */
public final class StringResolver {
    private static final String PREFIX = "@string/";

    private StringResolver() {
    }

    /** The string resource a "@string/xyz" name names; any other text, or an unknown name, as is. */
    public static String resolve(Context context, String name) {
        if (name == null || !name.startsWith(PREFIX)) return name;
        int id = context.getResources().getIdentifier(name.substring(PREFIX.length()), "string", context.getPackageName());
        return id != 0 ? context.getString(id) : name;
    }
}
