/*
 * A container fragment whose child FragmentManager holds the forum screens. On view creation it
 * places a ForumTopicFragment under a fixed tag. A back-stack listener keeps menu visibility on
 * the last fragment in the child manager's list, and onResume points the activity's action handler
 * at this fragment.
 */
package app.forum.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.soccer.prediction.betting.tips.app.R;

import app.core.action.ActivityAction;

import java.util.List;

/**
 * Hosts one of the forum module's topic lists (subscribed, unread, ...) as a ForumTopicFragment
 * with this fragment's arguments. Forums opened from the list stack up inside it: a topic list
 * in forum_topic_root_frame, a forum level in forum_browse_root_frame over it. Only the top one
 * shows its menu.
 */
public class ForumListRootFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forum_topic_root, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag lookup finds a child restored after recreation, so a second topic list is never
        // stacked on top of it.
        if (getChildFragmentManager().findFragmentByTag("ForumTopicFragment") == null) {
            Fragment fragment = new ForumTopicFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment").commit();
        }
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                List<Fragment> fragments = getChildFragmentManager().getFragments();
                for (Fragment child : fragments) {
                    // The last fragment in the list is treated as the top; every other child hides
                    // its menu items.
                    child.setMenuVisibility(child == fragments.get(fragments.size() - 1));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity mainActivity = (MainActivity) getActivity();
        // Done on every resume, so the activity's handler points back at this fragment whenever it
        // is shown again.
        mainActivity.setActionHandler(new ActivityAction(mainActivity, this));
    }
}
