/*
 * Built from a login or get_user_info struct; any field the server leaves out stays null.
 */
package app.core.data.forum;

/**
 * The user of a forum session: a guest has no userId.
 */
public class ForumUser {
    public String userId;
    public String userName;
    public String iconUrl;
}
