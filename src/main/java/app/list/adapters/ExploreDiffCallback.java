/*
 * Reuses HomeDiffCallback's null-tolerant, equals-based comparison for the explore list.
 */
package app.list.adapters;

import java.util.List;

/**
 * ExploreListAdapter's diff: the same comparison as HomeDiffCallback.
 */
public class ExploreDiffCallback extends HomeDiffCallback {
    public ExploreDiffCallback(List<?> newItems, List<?> oldItems) {
        super(newItems, oldItems);
    }
}
