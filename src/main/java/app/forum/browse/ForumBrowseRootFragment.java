/*
 * Hosts one child ForumBrowseFragment inside the forum_browse_root_frame container for a single
 * forum module. onCreateView reads the module id from the arguments. onActivityCreated then posts
 * a task that adds the child with that id, but only if no child tagged "ForumBrowseFragment"
 * exists yet. Each onResume shows the menu and hands MainActivity an ActivityAction bound to this
 * fragment.
 */
package app.forum.browse;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.soccer.prediction.betting.tips.app.R;

import app.core.action.ActivityAction;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {
    public long moduleId;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // A zero-delay post still runs on a later pass of the current thread's looper, not
            // inside this callback. The fragment may be detached by then, which is why the
            // runnable checks isAdded first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // make sure fragment is still added...
                    if (!isAdded()) {
                        return;
                    }

                    // is this the very first time setup?
                    {
                        // The tag lookup makes the child get added only once. When the child
                        // manager already holds the fragment (for example after it restored its
                        // children), nothing is replaced.
                        if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
                            // first use, load forum
                            // put fragment into container

                            Fragment fragment = new ForumBrowseFragment();
                            Bundle args = new Bundle();
                            args.putLong("ModuleId", moduleId);
                            fragment.setArguments(args);
                            fragment.setRetainInstance(true);

                            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                            transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");

                            // open transition
                            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            transaction.commit();
                        }
                    }
                }
            }, 0);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This runs before onActivityCreated, so the posted task sees the id. The arguments bundle
        // must be set or this throws; a missing "ModuleId" key yields 0.
        moduleId = getArguments().getLong("ModuleId");

        View view = inflater.inflate(R.layout.forum_browse_root, container, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            setMenuVisibility(true);
            MainActivity mainActivity = (MainActivity) getActivity();
            // A fresh ActivityAction is installed on every resume, so the activity routes its
            // actions to whichever root fragment resumed last. If the host is not a MainActivity,
            // the cast fails and the exception is only logged.
            mainActivity.setActionHandler(new ActivityAction(mainActivity, this));

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
