package app.feed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.wzayef.today.palestine_jobs.R;

/** Shows the feed list of the module named by the "ModuleId" argument, as a child fragment. */
public class ModulesFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(R.id.modules_content);
        return content;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A list restored with this fragment is kept; otherwise one is added.
        if (getChildFragmentManager().findFragmentById(R.id.modules_content) == null) {
            Fragment list = new FeedArticleListFragment();
            Bundle args = new Bundle();
            args.putString("DisplayType", "Module");
            args.putLong("ModuleId", getArguments() != null ? getArguments().getLong("ModuleId") : 0L);
            list.setArguments(args);
            getChildFragmentManager().beginTransaction().add(R.id.modules_content, list).commit();
        }
    }
}
