/*
 * Gives DiffUtil the list sizes and the row identity from two raw lists, counting a null list as
 * empty.
 */
package app.list.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/**
 * Compares two lists of rows for DiffUtil, the new list first and the old one second. Rows are
 * the same, with the same contents, when they are equal; the row classes keep Object's identity
 * equality, so rows that stay in both lists are neither moved nor rebound.
 */
public class HomeDiffCallback extends DiffUtil.Callback {
    public final List<?> newItems;
    public final List<?> oldItems;

    public HomeDiffCallback(List<?> newItems, List<?> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems != null ? oldItems.size() : 0;
    }

    @Override
    public int getNewListSize() {
        return newItems != null ? newItems.size() : 0;
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Object oldItem = oldItems.get(oldItemPosition);
        // Equality that allows nulls: two nulls match, and a null never matches a row.
        return oldItem != null ? oldItem.equals(newItems.get(newItemPosition)) : newItems.get(newItemPosition) == null;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Because contents match exactly when the items match, a row kept by equals is never
        // rebound. A row object changed in place therefore keeps its old display.
        return areItemsTheSame(oldItemPosition, newItemPosition);
    }
}
