// Stand-in for the badge view library's Badge interface: only the members this app calls.
package s.a.a;

import android.view.View;

/** A text badge drawn over a target view. The setters return the badge, for chaining. */
public interface a_2 {

    /** Padding around the text, in dp when {@code isDp}, else in pixels. */
    a_2 z(float padding, boolean isDp);

    /** Text size, in sp when {@code isSp}, else in pixels. */
    a_2 h(float size, boolean isSp);

    /** Text colour. */
    a_2 a(int color);

    /** Background colour. */
    a_2 d(int color);

    /** Whether the background casts a shadow. */
    a_2 g(boolean showShadow);

    /** Distance of the badge from the target's top-end corner, in dp when {@code isDp}. */
    a_2 f(float offsetX, float offsetY, boolean isDp);

    /** Shows the badge over {@code target}; null detaches it. */
    a_2 b(View target);

    /** Shows {@code text}; null or empty text shows no badge. */
    a_2 c(String text);

    /** Hides the badge until the next text is set. */
    void e(boolean animate);
}
