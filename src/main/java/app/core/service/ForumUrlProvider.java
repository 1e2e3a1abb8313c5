/*
 * Works out each module's site address on every request, with no caching, so a changed setting
 * shows at the next call; the endpoint and smiley addresses are built on it.
 */
package app.core.service;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.core.data.forum.ForumSession;

import com.appyet.data.Module;
import com.appyet.manager.ModuleManager;

/**
 * The forum's site address is the setting "forum_url" (default SharedPreferences), else the
 * module's url from the module config.
 */
public class ForumUrlProvider {
    private final Context context;
    private final ModuleManager moduleManager;

    public ForumUrlProvider(Context context, ModuleManager moduleManager) {
        this.context = context;
        this.moduleManager = moduleManager;
    }

    public String getSiteUrl(long moduleId) {
        // This one setting, when set, applies to every module alike.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("forum_url", null);
        // An empty setting counts as unset, just like a missing one.
        if (TextUtils.isEmpty(url)) {
            Module module = moduleManager.getModule(moduleId);
            // null when neither the setting nor a known module gives an address.
            url = module != null ? module.url : null;
        }
        // Removes one trailing slash so the added paths don't double it: "site/" becomes "site",
        // but "site//" only becomes "site/".
        if (url != null && url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** The XML-RPC endpoint: the site URL + "/xmlrpc". */
    public String getForumUrl(ForumSession session) {
        return getSiteUrl(session.moduleId) + "/xmlrpc";
    }

    /** The site URL + "/smilies/". */
    public String getSmileyUrl(ForumSession session) {
        return getSiteUrl(session.moduleId) + "/smilies/";
    }
}
