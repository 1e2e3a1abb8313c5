/*
 * Drives every forum form screen: a subclass gives its layout and title, and its prepare reads the
 * fields and returns the call that talks to the forum. A click on forum_submit runs that call in a
 * SendTask, with the button disabled until the task finishes. onPostExecute then either hands over
 * to onAccepted, which subclasses may override, or fills forum_message with the error.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.soccer.prediction.betting.tips.app.R;

import java.util.concurrent.Callable;

import app.core.api.result.AsyncResult;
import app.core.common.BackgroundTask;
import app.core.util.ErrorLogger;

/**
 * A forum form (extra ARG_MODULE_ID): its button sends the form to the forum server on a
 * background thread. An accepted form ends the screen with result code 1; a refused one shows
 * the server's message and stays.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public final int layoutRes;
    public final int titleRes;
    public ApplicationContext appContext;
    public long moduleId;
    public TextView messageView;

    public ForumFormActivity(int layoutRes, int titleRes) {
        this.layoutRes = layoutRes;
        this.titleRes = titleRes;
    }

    /**
     * Reads the form on the main thread and returns the call that sends it.
     */
    public abstract Callable<AsyncResult<?>> prepare();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        // -1 when the starting intent carries no module id.
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", -1);
        setContentView(layoutRes);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(titleRes);
        messageView = findViewById(R.id.forum_message);
        findViewById(R.id.forum_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // prepare runs here on the main thread, so the fields are read before the task
                // starts; each click builds a new task.
                new SendTask(prepare()).execute();
            }
        });
    }

    public String text(int viewId) {
        // Surrounding spaces are dropped, so a field holding only spaces reads as an empty string.
        return ((EditText) findViewById(viewId)).getText().toString().trim();
    }

    public void onAccepted() {
        setResult(1);
        finish();
    }

    public class SendTask extends BackgroundTask<Void, Void, AsyncResult<?>> {
        public final Callable<AsyncResult<?>> call;

        public SendTask(Callable<AsyncResult<?>> call) {
            this.call = call;
        }

        @Override
        public void onPreExecute() {
            // Stays disabled until onPostExecute, so a second tap cannot send the form again while
            // one send is running.
            findViewById(R.id.forum_submit).setEnabled(false);
            messageView.setVisibility(View.GONE);
        }

        @Override
        public AsyncResult<?> doInBackground(Void... params) {
            try {
                return call.call();
            } catch (Exception ex) {
                // A failing call is logged and turned into a null result, which onPostExecute
                // shows as the standard error.
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(AsyncResult<?> result) {
            findViewById(R.id.forum_submit).setEnabled(true);
            if (result != null && result.success) {
                onAccepted();
                return;
            }
            // The server's message when it gave one, else the standard error.
            messageView.setText(result != null && result.message != null && result.message.length() > 0
                    ? result.message : getString(R.string.standard_error_message));
            messageView.setVisibility(View.VISIBLE);
        }
    }
}
