package app.callback;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

/**
 * Ties a hosted screen to MainActivity: the activity hands the results of the activities it
 * started on to the screen and to the pages the screen hosts.
 */
public class FragmentCallback {
    private final MainActivity activity;
    private final Fragment fragment;

    public FragmentCallback(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public Fragment getFragment() {
        return fragment;
    }

    /** Passes an activity result to the screen's child pages, while the screen is attached. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!fragment.isAdded() || fragment.getActivity() != activity) return;
        for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }
}
