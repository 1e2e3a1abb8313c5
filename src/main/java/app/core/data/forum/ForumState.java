/*
 * A plain holder: one screen sets a field and the next reads it; a field that was not set stays
 * null.
 */
package app.core.data.forum;

/**
 * The forum item a screen hands on to the next one.
 */
public class ForumState {
    public ForumListItem selectedItem;
    public ForumConversation currentConversation;
}
