/*
 * Eight list kinds, one for each way a topic list is filled.
 */
package app.core.data.enums;

/**
 * Which topic list ForumTopicFragment shows.
 */
public enum DisplayMode {
    Browse, Subscribed, Unread, Timeline, Participated, StartedBy, RepliedBy, Search
}
