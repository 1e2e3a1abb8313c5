/*
 * Reads colours and the dark flag from the config's theme object, with a fixed default for each
 * key.
 */
package com.appyet.manager;

import android.graphics.Color;

import org.json.JSONObject;

/**
 * The app's theme, from the "theme" part of the module config.
 */
public class ThemeManager {
    public static class ThemeConfig {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public final JSONObject theme;
    public final ThemeConfig themeConfig = new ThemeConfig();

    public ThemeManager(JSONObject config) {
        // A missing theme entry becomes an empty object, so every getter falls back to its
        // default.
        theme = config.optJSONObject("theme") != null ? config.optJSONObject("theme") : new JSONObject();
        // ThemeConfig keeps these two colours as unparsed strings.
        themeConfig.ActionBarBgColor = theme.optString("ActionBarBgColor", "#1B5E20");
        themeConfig.FloatActionButtonBgColor = theme.optString("FloatActionButtonBgColor", "#FFB300");
    }

    public boolean isDarkTheme() {
        return theme.optBoolean("dark", false);
    }

    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }

    /**
     * Parsed on each call; Color.parseColor throws IllegalArgumentException for a value it can't
     * read.
     */
    public int getPrimaryColor() {
        return Color.parseColor(theme.optString("PrimaryColor", "#1B5E20"));
    }

    public int getBadgeBackgroundColor() {
        return Color.parseColor(theme.optString("BadgeBgColor", "#D32F2F"));
    }

    public int getBadgeTextColor() {
        return Color.parseColor(theme.optString("BadgeTextColor", "#FFFFFF"));
    }
}
