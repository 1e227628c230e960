package app.feed.base;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** A bottom sheet dialog shown with the given theme (the light or dark bottom sheet style). */
public class ThemedBottomSheetDialog extends BottomSheetDialog {
    public ThemedBottomSheetDialog(Context context, int theme) {
        super(context, theme);
    }
}
