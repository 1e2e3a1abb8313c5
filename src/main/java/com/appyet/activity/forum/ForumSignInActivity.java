/*
 * Supplies the sign-in form to the base form flow. prepare captures the name and password on the
 * main thread. The returned call signs in, saves the credentials and loads the user, all on the
 * background thread, so the result reaches onPostExecute only after all of these.
 */
package com.appyet.activity.forum;

import com.soccer.prediction.betting.tips.app.R;

import java.util.concurrent.Callable;

import app.core.api.result.AsyncResult;
import app.core.data.forum.ForumUser;

/**
 * Signs the user in to the forum of module ARG_MODULE_ID. Accepted credentials are kept, so that
 * later loads sign in again, and the user is loaded; the screen then ends with RESULT_OK.
 */
public class ForumSignInActivity extends ForumFormActivity {
    public ForumSignInActivity() {
        super(R.layout.forum_sign_in, R.string.forum_sign_in);
    }

    @Override
    public Callable<AsyncResult<?>> prepare() {
        final String userName = text(R.id.forum_user_name);
        final String password = text(R.id.forum_password);
        return new Callable<AsyncResult<?>>() {
            @Override
            public AsyncResult<?> call() throws Exception {
                AsyncResult<ForumUser> result = appContext.forumManager.signIn(userName, password);
                if (result != null && result.success) {
                    // Saved before loadUser, and only after an accepted sign-in, so refused
                    // credentials are never stored.
                    appContext.credentialStore.save(appContext.forumManager.getSession(moduleId), userName, password);
                    appContext.forumManager.loadUser(moduleId);
                }
                // A refused or null result reaches the base class, which shows the message and
                // keeps the form open.
                return result;
            }
        };
    }

    @Override
    public void onAccepted() {
        setResult(RESULT_OK);
        finish();
    }
}
