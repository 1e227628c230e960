/*
 * Reads the "ModuleId" argument, looks the module up in the app database, titles the MainActivity
 * toolbar with its name when found, then builds a vertical RecyclerView and calls the subclass's
 * load() before returning it, so app and list are already set inside load().
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

/** A module's screen: a list, titled with the module's name, that load() fills. */
public abstract class ModuleListFragment extends Fragment {
    ApplicationContext app;
    RecyclerView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        app = (ApplicationContext) requireContext().getApplicationContext();
        // A missing "ModuleId" reads as 0; an unknown id leaves the title unchanged.
        Module module = app.db.getModule(requireArguments().getLong("ModuleId"));
        if (module != null) ((MainActivity) requireActivity()).setToolbarTitle(module.getName());
        list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        load();
        return list;
    }

    abstract void load();
}
