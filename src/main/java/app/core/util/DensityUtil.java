/*
 * Converts dp to whole pixels with the display density of the context's resources.
 */
package app.core.util;

import android.content.Context;

public class DensityUtil {
    /**
     * Converts density-independent pixels to pixels for the context's screen, rounding to the
     * nearest pixel.
     */
    public static int dpToPx(Context context, float dp) {
        // For example, 10 dp at density 2.625 is 26.25, which rounds to 26 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
