/*
 * Checks HomePresenter.search through a fake HomeView that records each list it is given, with
 * module 3 set as current so that its row comes out marked. Three searches run in order, each
 * adding one list to shown, and the asserts read those lists back by index.
 */
package app.home;

import static org.junit.Assert.assertEquals;

import app.home.HomePresenter.HomeItem;

import com.appyet.context.ApplicationContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomePresenterTest {
    /**
     * One entry per showItems call, in call order: index 0 is "LOAD", 1 is the query with no
     * match, 2 is the blank query.
     */
    private final List<List<HomeItem>> shown = new ArrayList<>();

    /** Search keeps the header, the search row and matching modules with their groups' rows. */
    @Test
    public void filtersByTitleAndMarksTheCurrentModule() {
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // The asserts expect module 3 to be the Downloads row, which is the one marked selected
        // ("*" in names).
        app.moduleManager.setCurrentModule(3);
        HomePresenter presenter = new HomePresenter(app, new HomePresenter.HomeView() {
            @Override
            public void showItems(List<HomeItem> items) {
                shown.add(items);
            }
        });
        presenter.search("LOAD");
        presenter.search("nothing like it");
        presenter.search("   ");
        // "LOAD" matches "Downloads" regardless of case, and its group row "On this device" comes
        // along with it.
        assertEquals(Arrays.asList("_HEADER", "_SEARCH", "_GROUP On this device", "Files Downloads*"), names(shown.get(0)));
        assertEquals(Arrays.asList("_HEADER", "_SEARCH"), names(shown.get(1)));
        // A blank query gives back presenter.rows itself, all seven rows.
        assertEquals(presenter.rows, shown.get(2));
        assertEquals(7, shown.get(2).size());
    }

    private static List<String> names(List<HomeItem> items) {
        List<String> names = new ArrayList<>();
        for (HomeItem item : items) {
            // Type, then a space and the title when the title is non-null, then "*" when selected;
            // the Downloads row, for example, gives "Files Downloads*".
            names.add(item.type + (item.title != null ? " " + item.title : "") + (item.selected ? "*" : ""));
        }
        return names;
    }
}
