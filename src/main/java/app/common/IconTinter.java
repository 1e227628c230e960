/*
 * Tints a menu item's icon with a colour resource, doing nothing when the item or its icon is
 * null.
 */
package app.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/** Tints a menu item's icon with a colour resource. */
public final class IconTinter {
    private IconTinter() {
    }

    public static void tint(Context context, MenuItem item, int colorRes) {
        if (item == null || item.getIcon() == null) return;
        // mutate() keeps the tint off other drawables that share this icon's loaded state.
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
