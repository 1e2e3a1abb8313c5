/*
 * Built by ForumManager.addForums, which lists each parent before its children and leaves url null
 * when it is empty.
 */
package app.core.data.forum;

/**
 * One forum of the forum tree. forumId is the parent's id; leaf marks a forum that only holds
 * sub-forums (no topics of its own); unread marks new posts; url is set on link forums.
 */
public class ForumItem {
    public String id;
    public String forumId;
    public String title;
    public boolean leaf;
    public boolean unread;
    public String url;
}
