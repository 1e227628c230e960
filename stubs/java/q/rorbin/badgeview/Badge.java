// Stand-in for the badge view library's Badge interface: only the members this app calls.
package q.rorbin.badgeview;

import android.view.View;

/** A text badge drawn over a target view. The setters return the badge, for chaining. */
public interface Badge {

    /** Padding around the text, in dp when {@code isDp}, else in pixels. */
    Badge setBadgePadding(float padding, boolean isDp);

    /** Text size, in sp when {@code isSp}, else in pixels. */
    Badge setBadgeTextSize(float size, boolean isSp);

    /** Text colour. */
    Badge setBadgeTextColor(int color);

    /** Background colour. */
    Badge setBadgeBackgroundColor(int color);

    /** Whether the background casts a shadow. */
    Badge setShowShadow(boolean showShadow);

    /** Distance of the badge from the target's top-end corner, in dp when {@code isDp}. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDp);

    /** Shows the badge over {@code target}; null detaches it. */
    Badge bindTarget(View target);

    /** Shows {@code text}; null or empty text shows no badge. */
    Badge setBadgeText(String text);

    /** Hides the badge until the next text is set. */
    void hide(boolean animate);
}
