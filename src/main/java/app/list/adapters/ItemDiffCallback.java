/*
 * A subclass that adds nothing: all sizing and comparison come from HomeDiffCallback.
 */
package app.list.adapters;

import java.util.List;

/**
 * HomeListAdapter3's diff: the same comparison as HomeDiffCallback.
 */
public class ItemDiffCallback extends HomeDiffCallback {
    public ItemDiffCallback(List<?> newItems, List<?> oldItems) {
        super(newItems, oldItems);
    }
}
