package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom sheet behaviour that layouts name for the app's bottom sheet. Material's own
 * behaviour already keeps a list of callbacks (addBottomSheetCallback and
 * removeBottomSheetCallback), so every screen can follow the sheet at once.
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx() {
        super();
    }

    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
