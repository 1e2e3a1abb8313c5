/*
 * Static helpers that build page links from a session's site address and ids, plus the result type
 * that subscribe and unsubscribe return.
 */
package app.core.service;

import app.core.data.forum.ForumSession;

/**
 * Links to a forum's pages on its site, and the result of a subscribe call.
 */
public class ForumHelper {
    /**
     * success and message are taken from the server's result and result_text.
     */
    public static class SubscribeResult {
        public boolean success;
        public String message;

        public SubscribeResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
    }

    /**
     * The topic's page on the forum's site: the link that share sends and a tap opens.
     */
    public static String buildShareText(ForumSession session, String topicId, String title, String forumId, boolean isAnnouncement) {
        // Forum 12, topic 345 gives siteUrl + "/forum/12/topic/345", or siteUrl +
        // "/forum/12/announcement/345" for an announcement.
        return session.siteUrl + "/forum/" + forumId + (isAnnouncement ? "/announcement/" : "/topic/") + topicId;
    }

    public static String buildConversationLink(ForumSession session, String conversationId) {
        return session.siteUrl + "/conversation/" + conversationId;
    }
}
