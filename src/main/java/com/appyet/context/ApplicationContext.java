/*
 * Builds the app-wide objects once per process: it sets up the Fresco image pipeline, reads the
 * bundled config and creates the managers from it. Screens reach these managers by casting
 * getApplicationContext(). It also holds the toolbar listener that MainActivity registers, and
 * helpers for layout direction, placeholder images and opening links.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.core.data.forum.ForumState;
import app.core.service.CredentialStore;
import app.core.service.ForumManager;
import app.core.service.ForumUrlProvider;

import com.appyet.manager.AnalyticsTracker;
import com.appyet.manager.AppConfig;
import com.appyet.manager.DisplaySettings;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.ThemeManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.soccer.prediction.betting.tips.app.R;

import org.json.JSONObject;

/**
 * The app's Application: it reads the module config and creates the managers that the screens
 * read.
 */
public class ApplicationContext extends Application {
    /**
     * Told when the toolbar slides away or comes back, so the floating search bar follows it.
     */
    public interface ToolbarCallbacks {
        void onToolbarHidden();

        void onToolbarShown();
    }

    public ThemeManager themeManager;
    public DisplaySettings displaySettings;
    public ModuleManager moduleManager;
    public ForumUrlProvider forumUrlProvider;
    public ForumManager forumManager;
    public CredentialStore credentialStore;
    public ForumState forumState;
    public AnalyticsTracker analyticsTracker;
    /**
     * The listener registered last; MainActivity sets itself here in onCreate.
     */
    public ToolbarCallbacks toolbarCallbacks;

    @Override
    public void onCreate() {
        super.onCreate();
        // Java heap memory and no native code: the pipeline then also runs where its native
        // libraries are missing.
        ImagePipelineConfig.Builder pipeline = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        pipeline.experiment().setNativeCodeDisabled(true);
        // This runs before anything else here, since Fresco must be initialized before any of its
        // views is inflated.
        Fresco.initialize(this, pipeline.build(), null, false);

        // AppConfig.load throws IllegalStateException when the file can't be read or parsed, so a
        // bad config stops the app at start.
        JSONObject config = AppConfig.load(this);
        themeManager = new ThemeManager(config);
        displaySettings = new DisplaySettings(config);
        moduleManager = new ModuleManager(config);
        // The order matters: the URL provider reads modules from moduleManager, and the forum
        // manager is built on that provider.
        forumUrlProvider = new ForumUrlProvider(this, moduleManager);
        forumManager = new ForumManager(this, forumUrlProvider);
        credentialStore = new CredentialStore(this);
        forumState = new ForumState();
        analyticsTracker = new AnalyticsTracker();
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * The image shown when a media item has none of its own: the app's placeholder picture.
     */
    public String getFallbackImageUrl(String title) {
        return "res:///" + R.drawable.media_placeholder;
    }

    /**
     * Opens the link in whatever app views it (a browser).
     */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the activity is started from the Application rather than from an
        // activity, which Android refuses without a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
