/*
 * Keeps a user name and password for each forum module in that module's own private
 * SharedPreferences file, so modules don't overwrite each other's credentials.
 */
package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumSession;

/**
 * The user name and password kept per forum module (SharedPreferences), null when none are kept.
 */
public class CredentialStore {
    private final Context context;

    public CredentialStore(Context context) {
        this.context = context;
    }

    public String getUserName(ForumSession session) {
        return preferences(session).getString("user_name", null);
    }

    public String getPassword(ForumSession session) {
        return preferences(session).getString("password", null);
    }

    /** Null values forget what was kept. */
    public void save(ForumSession session, String userName, String password) {
        // apply writes to disk later, but a get made right after already sees the new values.
        preferences(session).edit().putString("user_name", userName).putString("password", password).apply();
    }

    private SharedPreferences preferences(ForumSession session) {
        // The file name carries the module id: module 7 uses "forum_credentials_7".
        return context.getSharedPreferences("forum_credentials_" + session.moduleId, Context.MODE_PRIVATE);
    }
}
