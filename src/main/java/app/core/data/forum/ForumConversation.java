/*
 * Filled by ForumManager.getConversations; users and date stay null when the server sends no
 * struct or no date.
 */
package app.core.data.forum;

import java.util.Date;
import java.util.Map;

/**
 * A private conversation. users maps a user id to the server's struct for that user
 * ("username" as bytes, "icon_url").
 */
public class ForumConversation {
    public String id;
    public String title;
    public String authorId;
    public Map<String, Object> users;
    public Date date;
}
