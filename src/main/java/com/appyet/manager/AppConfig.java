/*
 * Loads the bundled JSON config into the JSONObject that ApplicationContext hands to each manager.
 */
package com.appyet.manager;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the config that ships with the app (assets/app_config.json).
 */
public class AppConfig {
    public static JSONObject load(Context context) {
        try (InputStream in = context.getAssets().open("app_config.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the asset in 4096-byte chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception ex) {
            // Any read or parse failure becomes an unchecked error, so callers get either a
            // JSONObject or an exception.
            throw new IllegalStateException("app_config.json can't be read", ex);
        }
    }
}
