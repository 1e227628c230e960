/*
 * Shows a single-choice dialog of list layouts for one module. The caller sets moduleId, module
 * and listener before showing it. Only moduleId is saved with the instance state, so a recreated
 * dialog reloads the module from the database. The checked row comes from the module's layout, or
 * from the app's default layout when the module has none. A pick is written to the database and
 * reported, and then the dialog is dismissed.
 */
package app.feed.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.wzayef.today.palestine_jobs.R;

import java.util.Arrays;

/**
 * Lets the user pick the layout of one module's list. The module's current layout is checked; a
 * choice is stored for the module, handed to the listener, and closes the dialog.
 */
public class LayoutPickerFragment extends DialogFragment {
    /** The layout names, in the order of R.array.feed_list_layout_titles. */
    public static final String[] LAYOUTS = {"LIST", "LIST_RICH", "CARD_FLAT", "CARD_MAGAZINE", "CARD_MAGAZINE_X2",
            "CARD_MAGAZINE_X3", "CARD_MAGAZINE_FLAT", "CARD_MAGAZINE_FLAT_X2", "CARD_MAGAZINE_FLAT_X3", "GRID",
            "GRID_COMPACT", "TILE"};
    /**
     * Bundle key under which moduleId survives recreation.
     */
    private static final String STATE_MODULE_ID = "ModuleId";

    public interface OnLayoutSelectedListener {
        void onLayoutSelected(String layout);
    }

    /**
     * Set by the caller before showing; module may be left null and is then read by moduleId.
     */
    public Long moduleId;
    public Module module;
    public OnLayoutSelectedListener listener;
    private DialogInterface.OnDismissListener dismissListener;

    public static LayoutPickerFragment newInstance() {
        return new LayoutPickerFragment();
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context must be the app's ApplicationContext, which gives access to the
        // db and preferences.
        final ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        // A dialog shown again after a configuration change has lost its fields; the module is
        // read back from the database.
        if (moduleId == null && savedInstanceState != null && savedInstanceState.containsKey(STATE_MODULE_ID)) {
            // Only moduleId is restored; listener stays null after recreation unless the caller
            // sets it again.
            moduleId = savedInstanceState.getLong(STATE_MODULE_ID);
        }
        if (module == null && moduleId != null) {
            module = appContext.db.getModule(moduleId);
        }
        // A module with an empty layout falls back to the preferred default.
        String current = module != null ? module.getLayout() : null;
        if (TextUtils.isEmpty(current)) current = appContext.preferences.getDefaultLayout();
        // indexOf gives -1 for a name not in LAYOUTS, and the list then opens with no row checked.
        int checked = Arrays.asList(LAYOUTS).indexOf(current);

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.feed_list_layout)
                .setSingleChoiceItems(R.array.feed_list_layout_titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes LAYOUTS directly, so LAYOUTS must keep the same order and
                        // length as the titles array.
                        String layout = LAYOUTS[which];
                        // Without a moduleId nothing is stored, but the listener still gets the
                        // choice.
                        if (moduleId != null) appContext.db.updateModuleLayout(moduleId, layout);
                        if (listener != null) listener.onLayoutSelected(layout);
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when set; a dialog saved without a module restores with no module.
        if (moduleId != null) outState.putLong(STATE_MODULE_ID, moduleId);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Lets the caller react to any close, whether by a pick or by cancelling.
        if (dismissListener != null) dismissListener.onDismiss(dialog);
    }
}
