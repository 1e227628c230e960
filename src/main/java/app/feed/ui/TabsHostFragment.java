/*
 * Hosts one FeedArticleListFragment per module id as a child fragment, each tagged by its module
 * id. The tab strip drives which one shows: selecting a tab calls showModule, which adds the list
 * on first use, attaches it later, and detaches every other list. When the activity's strip is
 * borrowed, this fragment fills it on view creation and empties it again on view destruction. The
 * selected index is saved and clamped to the current number of modules on restore.
 */
package app.feed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.google.android.material.tabs.TabLayout;
import com.wzayef.today.palestine_jobs.R;

import app.feed.common.StringResolver;

/**
 * Shows one feed list per module id of the "ModuleIds" argument, one tab each. The tabs are the
 * activity's tab strip when it has one, otherwise a strip of this fragment's own. Only the
 * selected list is attached; the others are detached and keep their items.
 */
public class TabsHostFragment extends Fragment {
    /**
     * Bundle key for the selected tab index.
     */
    private static final String STATE_SELECTED_TAB = "SelectedTab";

    private long[] moduleIds;
    private int selectedTab;
    /**
     * Either the activity's strip or one built here; ownTabLayout tells which, and so who must
     * clean it up.
     */
    private TabLayout tabLayout;
    private boolean ownTabLayout;

    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            showModule(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing or null argument gives an empty array: no tabs and no list.
        moduleIds = getArguments() != null && getArguments().getLongArray("ModuleIds") != null ? getArguments().getLongArray("ModuleIds") : new long[0];
        selectedTab = savedInstanceState != null ? savedInstanceState.getInt(STATE_SELECTED_TAB) : 0;

        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // A strip with this id in the activity is reused instead of building one.
        tabLayout = requireActivity().findViewById(R.id.home_tab_pager_tab);
        ownTabLayout = tabLayout == null;
        if (ownTabLayout) {
            tabLayout = new TabLayout(inflater.getContext());
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            root.addView(tabLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.tabs_host_content);
        // Height 0 with weight 1 makes the content take all height left below the strip.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        // A borrowed strip may still hold tabs from an earlier view, so it is cleared before
        // filling.
        tabLayout.removeAllTabs();
        for (long moduleId : moduleIds) {
            Module module = appContext.db.getModule(moduleId);
            // Tabs are added unselected, and before the listener is registered, so filling the
            // strip calls no showModule; a module missing from the database gets a blank title.
            tabLayout.addTab(tabLayout.newTab().setText(module != null ? StringResolver.resolve(appContext, module.getName()) : ""), false);
        }
        // A saved index beyond the list falls back to 0, for example 3 with only two modules.
        if (selectedTab >= moduleIds.length) selectedTab = 0;
        if (moduleIds.length > 0) {
            // Selection happens before the listener is added, so showModule runs once, from the
            // next line.
            tabLayout.getTabAt(selectedTab).select();
            showModule(selectedTab);
        }
        tabLayout.addOnTabSelectedListener(tabListener);
        tabLayout.setVisibility(View.VISIBLE);
        // The activity's strip also needs the activity to show its container.
        if (!ownTabLayout && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTabStripVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // The activity's strip outlives this view, so the listener is removed and its tabs are
        // cleared here; an own strip goes away with the view.
        tabLayout.removeOnTabSelectedListener(tabListener);
        if (!ownTabLayout) tabLayout.removeAllTabs();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_TAB, selectedTab);
    }

    /** Attaches the list of the module at index, adding it the first time, and detaches the others. */
    public void showModule(int index) {
        selectedTab = index;
        FragmentManager fm = getChildFragmentManager();
        // All adds, attaches and detaches go into one transaction, so the switch happens as one
        // step.
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < moduleIds.length; i++) {
            // For ids {7, 9} and index 1, "Module_9" is added or attached and "Module_7" is
            // detached if attached.
            Fragment fragment = fm.findFragmentByTag("Module_" + moduleIds[i]);
            if (i == index) {
                if (fragment == null) {
                    Fragment list = new FeedArticleListFragment();
                    Bundle args = new Bundle();
                    args.putString("DisplayType", "Module");
                    args.putLong("ModuleId", moduleIds[i]);
                    args.putBoolean("HideTabStrip", false);
                    list.setArguments(args);
                    ft.add(R.id.tabs_host_content, list, "Module_" + moduleIds[i]);
                } else if (fragment.isDetached()) {
                    ft.attach(fragment);
                }
            } else if (fragment != null && !fragment.isDetached()) {
                ft.detach(fragment);
            }
        }
        // Allows a tab switch after the state was saved without throwing; such a change may then
        // be lost on restore.
        ft.commitAllowingStateLoss();
    }
}
