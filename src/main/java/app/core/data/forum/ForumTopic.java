/*
 * What ForumManager.topics reads from one topic struct: missing flags read false, missing counts
 * 0, missing texts and dates null. isSticky and isAnnouncement are not read from the struct;
 * getTopics sets them from the mode it asked for.
 */
package app.core.data.forum;

import java.util.Date;

public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public boolean hasNewPost;
    public int viewCount;
    public String authorName;
    public String authorDisplayName;
    public String posterName;
    public int likeCount;
    public Date lastPostTime;
    public Date postTime;
    public String shortContent;
    public String avatarUrl;
    public boolean isSubscribed;
    public boolean canReply;
    public boolean canDelete;
    public boolean canStick;
    public boolean canClose;
    public boolean canMove;
    public boolean canRename;
    public boolean canApprove;
}
