/*
 * Drives the real MainActivity under Robolectric and checks the home list's rows as they are laid
 * out on screen. It checks the full module list first, then the rows left after a title search,
 * after an empty search, and after a tap on the field's clear icon. shownRows turns the
 * RecyclerView's attached holders into short names ("header", "search", "group X", or an item's
 * title), so a whole screen compares as one list. tapModule reuses shownRows to lay the list out
 * before clicking a row, and other tests call both methods as helpers.
 */
package app.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import app.list.adapters.HomeListAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.view.ClearableEditText;
import com.soccer.prediction.betting.tips.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen lists the modules and its search row filters them by title. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Every row the unfiltered home list shows, in screen order; group rows carry the "group "
     * prefix that shownRows gives them.
     */
    private static final List<String> ALL = Arrays.asList("header", "search", "group Community", "Forum",
            "group On this device", "Local Media", "Downloads");

    @Test
    public void listsModulesAndSearchesByTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        assertEquals(ALL, shownRows(list));

        ClearableEditText search = list.findViewById(R.id.search_edittext);
        // The query has padding and upper case, yet "Local Media" still matches, so the search
        // trims and ignores case. The "On this device" group row stays because a match sits under
        // it, while the Community group and Forum go.
        search.setText(" MEDIA ");
        // Filtering is expected only once the search editor action fires, so the text is set first
        // and the action sent after it.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("header", "search", "group On this device", "Local Media"), shownRows(list));

        // An empty query followed by the search action brings every row back.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(ALL, shownRows(list));

        // The clear icon at the end of the field empties it and shows every row again.
        search.setText("forum");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(Arrays.asList("header", "search", "group Community", "Forum"), shownRows(list));
        // Two pixels left of where the right padding begins, inside the end area where the clear
        // icon sits, so the tap lands on the icon and not on the text.
        float x = search.getWidth() - search.getPaddingRight() - 2;
        // A DOWN then an UP at the same point form a tap; y of 5 keeps the touch near the top,
        // inside the field.
        search.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 5, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, 5, 0));
        assertEquals("", search.getText().toString());
        // No editor action is sent after clearing, so emptying the field must by itself show every
        // row again.
        assertEquals(ALL, shownRows(list));
    }

    /** Lays the list out and names each row it shows. */
    public static List<String> shownRows(RecyclerView list) {
        // Runs pending main-looper work, such as posted list updates, before measuring; without it
        // the list could still show the old rows.
        shadowOf(Looper.getMainLooper()).idle();
        // Measuring and laying out by hand at 480x3000 px makes the RecyclerView attach a child
        // for every row that fits, and all seven home rows fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            // Such a child still counts in getChildCount, so without this skip a row that was just
            // filtered out would still appear in the result.
            if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                continue; // a removed row still fading out
            } else if (holder instanceof HomeListAdapter.ItemViewHolder) {
                rows.add(((HomeListAdapter.ItemViewHolder) holder).titleView.getText().toString());
            } else if (holder instanceof HomeListAdapter.GroupViewHolder) {
                rows.add("group " + ((HomeListAdapter.GroupViewHolder) holder).titleView.getText());
            } else {
                // Any holder that is not an item, a group or the search row is taken to be the
                // header.
                rows.add(holder instanceof HomeListAdapter.SearchViewHolder ? "search" : "header");
            }
        }
        return rows;
    }

    /** Taps the home row with the title, as a user opening that module. */
    public static void tapModule(MainActivity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        // Lays the list out first, so the rows are attached children when the loop looks for them.
        shownRows(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            if (holder instanceof HomeListAdapter.ItemViewHolder
                    && ((HomeListAdapter.ItemViewHolder) holder).titleView.getText().toString().equals(title)) {
                // performClick runs the row's click listener, and idling the looper afterwards
                // lets the work that the click posted finish before the caller inspects the
                // screen.
                holder.itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Only attached item rows are searched, so a title that is not a module row, or that never
        // got laid out, ends up here.
        throw new AssertionError("No home row " + title);
    }
}
