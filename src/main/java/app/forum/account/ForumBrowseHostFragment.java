/*
 * Defers adding a ForumAccountFragment to this fragment's child frame until after the activity is
 * created, and passes it the module id read from the "ModuleId" argument under the key
 * "ARG_MODULE_ID". The child is tagged "ForumBrowseFragment", so a recreated host finds the child
 * that already exists instead of adding a second one. On resume the host shows its menu and gives
 * MainActivity a FragmentCallback for itself.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.wzayef.today.palestine_jobs.R;

import app.callback.FragmentCallback;
import app.util.ErrorLogger;

/**
 * Hosts a ForumAccountFragment in the child frame of this fragment's layout and registers itself
 * with MainActivity's fragment callback when resumed.
 */
public class ForumBrowseHostFragment extends Fragment {

	/**
	 * Set in onCreateView, which runs before onActivityCreated, so the posted runnable reads a
	 * value that is already set.
	 */
	private long moduleId;
	private ApplicationContext appContext;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			// A zero delay runs the transaction on a later pass of the main looper, not inside
			// this lifecycle callback.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The host may be detached before the posted runnable runs; the child fragment
					// manager must not be used then.
					if (!isAdded()) {
						return;
					}

					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						// Host the browse fragment in the child frame unless it is already there
						ForumAccountFragment forumBrowseFragment = new ForumAccountFragment();

						Bundle bundle = new Bundle();
						bundle.putLong("ARG_MODULE_ID", moduleId);
						forumBrowseFragment.setArguments(bundle);
						forumBrowseFragment.setRetainInstance(true);

						FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
						transaction.replace(R.id.forum_browse_root_frame, forumBrowseFragment, "ForumBrowseFragment");
						transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						transaction.commit();
					}
				}
			}, 0);
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);
			MainActivity activity = (MainActivity) getActivity();
			// Replaces any callback the activity held, so the last resumed fragment gets it. A
			// host that is not a MainActivity fails the cast, and the error is only logged.
			activity.setFragmentCallback(new FragmentCallback(activity, this));
		} catch (Exception ex) {
			ErrorLogger.logException(ex);
		}
	}

}
