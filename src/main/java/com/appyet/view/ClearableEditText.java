/*
 * Shows a clear icon as a compound drawable at the chosen end of the field whenever it holds text.
 * A text watcher re-places the icon after every edit, and setClearIconLocation re-places it after
 * a move. A touch that lifts inside the icon's band at that end empties the text. The emptying
 * runs the same watcher, so the icon is already gone when the listener is told.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.DrawableCompat;

import com.wzayef.today.palestine_jobs.R;

/**
 * An edit text with a clear icon at its left or right end while it holds text. A tap on the icon
 * empties the text and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {

    /** The end of the field the clear icon sits at. */
    public enum Location {
        LEFT, RIGHT
    }

    /** Told when the clear icon has emptied the text. */
    public interface Listener {
        void didClearText();
    }

    /**
     * Wrapped and mutated in init, so the tint set there stays on this copy and not on the shared
     * drawable state.
     */
    private Drawable clearIcon;
    /**
     * Defaults to the right end until setClearIconLocation is called.
     */
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Drawable icon = AppCompatResources.getDrawable(getContext(), R.drawable.abc_ic_clear_material);
        clearIcon = DrawableCompat.wrap(icon).mutate();
        // The hint colour is read once here, so a later hint colour change does not retint the
        // icon.
        DrawableCompat.setTint(clearIcon, getCurrentHintTextColor());
        // setCompoundDrawables draws with the bounds already on the drawable, so without these the
        // icon would have no size.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateClearIcon();
            }
        });
        // Covers text set from XML by the super constructor, which ran before the watcher was
        // added.
        updateClearIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        // Re-placing right away moves an icon that is already shown to the new end.
        updateClearIcon();
    }

    private boolean isClearIconShown() {
        return getText() != null && getText().length() > 0;
    }

    private void updateClearIcon() {
        if (clearIcon == null) return;
        Drawable[] drawables = getCompoundDrawables();
        // Removing the icon from both ends first means a location change or an emptied field drops
        // it, while any other left or right drawable is kept.
        Drawable left = drawables[0] == clearIcon ? null : drawables[0];
        Drawable right = drawables[2] == clearIcon ? null : drawables[2];
        // For example, with text "a" and location LEFT, left becomes the icon and right keeps
        // whatever drawable it had; top and bottom are passed back unchanged.
        if (isClearIconShown()) {
            if (location == Location.LEFT) left = clearIcon;
            else right = clearIcon;
        }
        setCompoundDrawables(left, drawables[1], right, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lifting event is tested, so down and move events still reach the field's own
        // handling.
        if (isClearIconShown() && event.getAction() == MotionEvent.ACTION_UP) {
            // For example, an icon 48 px wide with 8 px drawable padding gives a 56 px band; on a
            // 400 px field with 16 px right padding, a lift at x >= 328 clears the text.
            int iconWidth = clearIcon.getIntrinsicWidth() + getCompoundDrawablePadding();
            boolean onIcon = location == Location.LEFT
                    ? event.getX() <= getPaddingLeft() + iconWidth
                    : event.getX() >= getWidth() - getPaddingRight() - iconWidth;
            if (onIcon) {
                setText("");
                if (listener != null) listener.didClearText();
                // Returning true keeps the clearing lift from also reaching the field's own touch
                // handling.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
