/*
 * Rebuilds a colour with a new alpha and keeps its red, green and blue.
 */
package app.core.common;

import android.graphics.Color;

public class ColorAlpha {
    /**
     * The colour with its alpha replaced by the given fraction of full opacity.
     */
    public static int withAlpha(int color, double alpha) {
        // An alpha from 0 to 1 maps to 0 to 255, rounded: 0.5 gives 128.
        return Color.argb((int) Math.round(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
