/*
 * One page of conversations; totalCount is the server's count of all of them, not the size of this
 * page.
 */
package app.core.data.forum;

import java.util.List;

public class ConversationPage {
    public int totalCount;
    public List<ForumConversation> conversations;
}
