/*
 * A plain data holder for home rows: HomeItem has public mutable fields and no behaviour.
 */
package app.home;

import java.util.List;

/**
 * HomeListAdapter2's model: its rows, with just the fields that adapter reads.
 */
public class HomeData {
    public static class HomeItem {
        public String type;
        public String title;
        public boolean selected;
        public String badgeText;
        public List<String> thumbnails;
    }
}
