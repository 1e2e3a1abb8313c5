/*
 * Screens read this to decide what to show. ForumManager fills config, forums and user, and its
 * clear methods set them back to null.
 */
package app.core.data.forum;

import java.util.List;
import java.util.Map;

/**
 * What the app keeps of one forum module: the server's config, its forum tree and the user,
 * each loaded once and kept until a refresh clears it.
 */
public class ForumSession {
    public long moduleId;
    public String siteUrl;
    public Map<String, Object> config;
    public List<ForumItem> forums;
    public ForumUser user;

    public boolean isSignedIn() {
        // A guest built by ForumManager.loadUser has no userId, so it counts as signed out, as
        // does a session whose user is not loaded yet.
        return user != null && user.userId != null;
    }

    /**
     * Signed-in users may always search; guests only where the server allows it.
     */
    public boolean canSearch() {
        return isSignedIn() || flag("guest_search");
    }

    public boolean tracksNewPosts() {
        return flag("can_unread");
    }

    private boolean flag(String key) {
        // Until config is loaded every flag reads false, so a guest can't search before get_config
        // has answered.
        if (config == null || config.get(key) == null) {
            return false;
        }
        Object value = config.get(key);
        // Matches Boolean.TRUE, or text that is exactly "1" or "true": Integer 1 and "1" pass,
        // while 2 and "TRUE" don't.
        return Boolean.TRUE.equals(value) || "1".equals(String.valueOf(value)) || "true".equals(String.valueOf(value));
    }
}
