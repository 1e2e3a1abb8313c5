/*
 * Tints a menu item's icon with a colour resource and puts the tinted drawable back on the item.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class IconTinter {
    /**
     * Tints the menu item's icon with the given colour resource; an item without an icon is left
     * alone.
     */
    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon == null) {
            return;
        }
        // mutate gives the icon its own state, so the tint doesn't reach other drawables loaded
        // from the same resource; wrap lets DrawableCompat tint on older platforms.
        icon = DrawableCompat.wrap(icon.mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
