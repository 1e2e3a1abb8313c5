/*
 * Answers the two display options from the config's settings object, both defaulting to 1.
 */
package com.appyet.manager;

import org.json.JSONObject;

/**
 * Display settings from the "settings" part of the module config: search bar mode 1 puts search
 * in the menu, 2 shows the floating search bar; thumbnail style 1 draws round thumbnails.
 */
public class DisplaySettings {
    public final JSONObject settings;

    public DisplaySettings(JSONObject config) {
        // A missing or non-object settings entry becomes an empty object, so both getters return
        // their default of 1.
        settings = config.optJSONObject("settings") != null ? config.optJSONObject("settings") : new JSONObject();
    }

    public int getSearchBarMode() {
        return settings.optInt("searchBarMode", 1);
    }

    public int getThumbnailStyle() {
        return settings.optInt("thumbnailStyle", 1);
    }
}
