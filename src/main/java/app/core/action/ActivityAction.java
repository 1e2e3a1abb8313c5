/*
 * Lets Back leave one level on a fragment's child back stack before it leaves the fragment itself;
 * on false the caller handles Back on its own.
 */
package app.core.action;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * What MainActivity does on Back while a fragment that nests levels is shown: it goes back one
 * level inside that fragment.
 */
public class ActivityAction {
    public final MainActivity activity;
    public final Fragment fragment;

    public ActivityAction(MainActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * True when a level was popped; false when the fragment is at its first level.
     */
    public boolean onBackPressed() {
        // A fragment that is not attached has no child manager to ask, so Back is not taken here.
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager manager = fragment.getChildFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            // popBackStack only schedules the pop, so the level goes away after this returns,
            // although true is given at once.
            manager.popBackStack();
            return true;
        }
        return false;
    }
}
