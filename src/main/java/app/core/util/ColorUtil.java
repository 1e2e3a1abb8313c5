/*
 * Picks a readable text colour, black or white, for a background colour.
 */
package app.core.util;

import android.graphics.Color;

public class ColorUtil {
    /**
     * Black or white, whichever reads better on the given background, by its perceived
     * brightness.
     */
    public static int getContrastColor(int color) {
        // The weights 0.299, 0.587 and 0.114 give a brightness from 0 to 1: "#1B5E20" has 27, 94,
        // 32, which gives about 0.26, so white.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        // A brightness of exactly 0.5 still gives white.
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The same for a colour string such as "#1B5E20"; an unparsable string throws.
     */
    public static int getContrastColor(String color) {
        return getContrastColor(Color.parseColor(color));
    }
}
