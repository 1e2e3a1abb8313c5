/*
 * Keeps the full home row list, built once in the constructor from the module manager, and derives
 * filtered copies from it. The view only ever receives those copies, through showItems. The rows
 * are flat, with a group row followed by its modules, so filter walks them in order and remembers
 * the last group row to decide which group headings survive a query.
 */
package app.home;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds the home rows from the module config: a header row, a search row, then the modules
 * without a group, then per group (in the order the groups first appear) a group row and its
 * modules. The current module's row is selected. search hands the view the rows whose titles
 * match.
 */
public class HomePresenter {
    public interface HomeView {
        void showItems(List<HomeItem> items);
    }

    /**
     * One home row. type is "_HEADER", "_GROUP", "_SEARCH", or the module's type on a module row,
     * which also carries the module's id (-1 on the other rows).
     */
    public static class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badge;
        public boolean selected;
        public List<String> thumbs;
        public long moduleId = -1;

        public HomeItem(String type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    public final HomeView view;
    /**
     * The master list; filter only reads it.
     */
    public final List<HomeItem> rows = new ArrayList<>();

    public HomePresenter(ApplicationContext context, HomeView view) {
        this.view = view;
        rows.add(new HomeItem("_HEADER", null));
        rows.add(new HomeItem("_SEARCH", null));
        Map<String, List<HomeItem>> groups = new LinkedHashMap<>();
        for (Module module : context.moduleManager.modules) {
            HomeItem item = new HomeItem(module.type, module.getName());
            item.moduleId = module.id;
            // Selection reflects currentModuleId as it was at construction; later changes to it do
            // not reach these rows.
            item.selected = module.id == context.moduleManager.currentModuleId;
            item.thumbs = Collections.singletonList(context.getFallbackImageUrl(module.getName()));
            if (module.group == null) {
                rows.add(item);
            } else {
                // LinkedHashMap keeps groups in the order their first module appears. For example,
                // A(g1), B(g2), C(g1) give g1, A, C, g2, B after the ungrouped modules.
                if (!groups.containsKey(module.group)) {
                    groups.put(module.group, new ArrayList<HomeItem>());
                }
                groups.get(module.group).add(item);
            }
        }
        for (Map.Entry<String, List<HomeItem>> group : groups.entrySet()) {
            rows.add(new HomeItem("_GROUP", group.getKey()));
            rows.addAll(group.getValue());
        }
    }

    /**
     * A new list of the rows for the query: all rows for null or blank; otherwise the header, the
     * search row, the module rows whose titles contain the query (ignoring case), and the group
     * rows of groups that keep a module.
     */
    public List<HomeItem> filter(String query) {
        List<HomeItem> result = new ArrayList<>();
        // Lowercasing with Locale.ROOT keeps matching independent of the device locale.
        String needle = query != null ? query.trim().toLowerCase(Locale.ROOT) : "";
        HomeItem group = null;
        for (HomeItem item : rows) {
            // With an empty needle every row passes here, so group rows are never held back.
            if (needle.isEmpty() || "_HEADER".equals(item.type) || "_SEARCH".equals(item.type)) {
                result.add(item);
            } else if ("_GROUP".equals(item.type)) {
                group = item;
            } else if (item.title != null && item.title.toLowerCase(Locale.ROOT).contains(needle)) {
                // A group row goes in just before its first match, and only once. For example, the
                // query "ne" over g1, News, Scores gives header, search, g1, News.
                if (group != null && !result.contains(group)) {
                    result.add(group);
                }
                result.add(item);
            }
        }
        return result;
    }

    public void search(String query) {
        view.showItems(filter(query));
    }
}
