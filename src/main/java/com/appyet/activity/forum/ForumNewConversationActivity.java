/*
 * Supplies the new conversation form to the base form flow. prepare splits the recipients field
 * into names and captures the subject and body for the forum manager's newConversation call.
 */
package com.appyet.activity.forum;

import com.soccer.prediction.betting.tips.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.core.api.result.AsyncResult;

/**
 * Starts a conversation (recipients separated by commas, subject, text) in the forum of module
 * ARG_MODULE_ID.
 */
public class ForumNewConversationActivity extends ForumFormActivity {
    public ForumNewConversationActivity() {
        super(R.layout.forum_new_conversation, R.string.forum_new_conversation);
    }

    @Override
    public Callable<AsyncResult<?>> prepare() {
        final List<String> recipients = new ArrayList<String>();
        // Each comma-separated name is trimmed and empty ones are dropped. For example, "a, ,b,"
        // gives [a, b], and an empty field gives an empty list.
        for (String name : text(R.id.forum_recipients).split(",")) {
            if (name.trim().length() > 0) {
                recipients.add(name.trim());
            }
        }
        final String subject = text(R.id.forum_subject);
        final String body = text(R.id.forum_body);
        return new Callable<AsyncResult<?>>() {
            @Override
            public AsyncResult<?> call() throws Exception {
                return appContext.forumManager.newConversation(moduleId, recipients, subject, body);
            }
        };
    }
}
