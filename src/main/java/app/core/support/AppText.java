/*
 * Turns entity-encoded names into plain text for display.
 */
package app.core.support;

import android.content.Context;
import android.text.Html;

public class AppText {
    /**
     * Forum and module names may carry HTML entities: this gives the text a person reads.
     */
    public static String toDisplayText(Context context, String text) {
        if (text == null) {
            return "";
        }
        // fromHtml also drops tags and turns entities into characters: "Q&amp;A" gives "Q&A".
        return Html.fromHtml(text).toString();
    }
}
