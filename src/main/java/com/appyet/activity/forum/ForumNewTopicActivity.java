/*
 * Supplies the new topic form to the base form flow. prepare captures the target forum id from the
 * intent along with the two fields, and the call posts them through the forum manager.
 */
package com.appyet.activity.forum;

import com.soccer.prediction.betting.tips.app.R;

import java.util.concurrent.Callable;

import app.core.api.result.AsyncResult;

/**
 * Posts a new topic (subject and text) to forum ARG_FORUM_ID of module ARG_MODULE_ID.
 */
public class ForumNewTopicActivity extends ForumFormActivity {
    public ForumNewTopicActivity() {
        super(R.layout.forum_new_topic, R.string.forum_new_topic);
    }

    @Override
    public Callable<AsyncResult<?>> prepare() {
        // Read at send time; null if the intent has no ARG_FORUM_ID.
        final String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
        final String subject = text(R.id.forum_subject);
        final String body = text(R.id.forum_body);
        return new Callable<AsyncResult<?>>() {
            @Override
            public AsyncResult<?> call() throws Exception {
                return appContext.forumManager.newTopic(moduleId, forumId, subject, body);
            }
        };
    }
}
