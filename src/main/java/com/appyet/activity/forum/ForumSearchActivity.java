/*
 * Places one ForumTopicFragment in forum_search_frame, in search mode, with the module id and
 * query taken from the intent. The same query becomes the toolbar title. As the fragment's topic
 * listener, the activity builds a link from the module's forum session and hands it to the
 * application to open.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.soccer.prediction.betting.tips.app.R;

import app.core.data.enums.DisplayMode;
import app.core.data.forum.ForumListItem;
import app.core.service.ForumHelper;
import app.forum.browse.ForumTopicFragment;

/**
 * Lists the topics of module ARG_MODULE_ID that match ARG_SEARCH_QUERY, under a toolbar that
 * shows the query. A topic opens as its page on the forum's site.
 */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
    public ApplicationContext appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.forum_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
        getSupportActionBar().setTitle(query);
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it with its arguments.
        if (savedInstanceState == null) {
            Fragment fragment = new ForumTopicFragment();
            Bundle args = new Bundle();
            // -1 when the intent has no module id.
            args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", -1));
            args.putString("ARG_SEARCH_QUERY", query);
            args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.forum_search_frame, fragment, "ForumTopicFragment").commit();
        }
    }

    @Override
    public void onTopicSelected(Long moduleId, String forumId, String topicId) {
        // The title and announcement flag come from the item last stored in the shared forum
        // state. Without one, a null title and a normal topic are used.
        ForumListItem item = appContext.forumState.selectedItem;
        appContext.openUrl(ForumHelper.buildShareText(appContext.forumManager.getSession(moduleId), topicId,
                item != null ? item.title : null, forumId, item != null && item.isAnnouncement));
    }
}
