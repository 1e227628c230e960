package app.util;

import android.graphics.Color;

/** Colour helpers for the theme's colour strings ("#RRGGBB" or "#AARRGGBB"). */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour of the string; white when it is missing or not a colour. */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception ex) {
            return Color.WHITE;
        }
    }

    /**
     * The text colour that reads on the given background: black on a light one, white on a dark
     * one, by the perceived brightness of its red, green and blue.
     */
    public static int getContrastColor(String backgroundColor) {
        int color = parseColor(backgroundColor);
        double brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000.0;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
