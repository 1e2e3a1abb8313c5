/*
 * A plain data holder for list rows: public mutable fields and no behaviour.
 */
package app.home;

import java.util.List;

/**
 * HomeListAdapter3's model: its rows, with just the fields that adapter reads.
 */
public class HomeModels {
    public static class ListItem {
        public String type;
        public String title;
        public boolean selected;
        public List<String> imageUrls;
    }
}
