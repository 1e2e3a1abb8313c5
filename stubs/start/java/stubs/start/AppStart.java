package stubs.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import app.forum.browse.ForumBrowseFragment;
import app.forum.browse.ForumTestBase;

import com.appyet.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.forum.ForumServer;
import stubs.mediastore.MediaStoreProvider;

/**
 * The app's start here: MainActivity in Robolectric (standing in for Android), with the stand-ins
 * of stubs/ (the forum server on this machine, the media provider filled with a few rows, a few
 * downloaded files). It opens the home screen, each module and a forum's topic list, and writes each screen to a PNG
 * file under target/screens. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        ForumServer server = ForumServer.start(0);
        try {
            android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("forum_url", "http://127.0.0.1:" + server.getPort() + "/forum").commit();
            fillDevice();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(activity);
            save(activity, "1-home");
            String[] names = {"2-forum", "3-local-media", "4-downloads"};
            for (int i = 0; i < names.length; i++) {
                activity.openModule(i + 1);
                settle(activity);
                save(activity, names[i]);
                if (i == 0) {
                    // A topic list too: Football, then Premier League, and back to the top level.
                    tap(activity, "Football");
                    tap(activity, "Premier League");
                    save(activity, "2-forum-topics");
                    activity.onBackPressed();
                    settle(activity);
                    activity.onBackPressed();
                    settle(activity);
                }
                activity.onBackPressed();
                settle(activity);
            }
        } finally {
            server.stop();
        }
    }

    private static void fillDevice() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File pictures = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/Camera");
        pictures.mkdirs();
        for (int i = 1; i <= 3; i++) {
            ContentValues row = new ContentValues();
            row.put(MediaStore.MediaColumns.DATA, new File(pictures, "photo" + i + ".jpg").getPath());
            row.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo" + i + ".jpg");
            row.put(MediaStore.MediaColumns.BUCKET_ID, "camera");
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        }
        ContentValues video = new ContentValues();
        video.put(MediaStore.MediaColumns.DATA, new File(pictures, "goal.mp4").getPath());
        video.put(MediaStore.MediaColumns.DISPLAY_NAME, "goal.mp4");
        video.put(MediaStore.MediaColumns.BUCKET_ID, "camera");
        video.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
        video.put(MediaStore.Video.VideoColumns.DURATION, 95000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
        File downloads = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(downloads, "match-report.pdf"))) {
            out.write(new byte[1536]);
        }
        try (OutputStream out = new FileOutputStream(new File(downloads, "tips.txt"))) {
            out.write("Home win".getBytes("UTF-8"));
        }
    }

    /** Taps the forum row with that title on the forum module's browse screen. */
    private static void tap(MainActivity activity, String title) throws Exception {
        ForumTestBase.tap(((ForumBrowseFragment) activity.getSupportFragmentManager().findFragmentByTag("ModuleFragment")
                .getChildFragmentManager().findFragmentByTag("ForumBrowseFragment")).listView, title);
        settle(activity);
    }

    /** Lets the background work and the main looper run until the screen is still. */
    private static void settle(MainActivity activity) throws Exception {
        // The main looper's clock moves on too, so that animations (the images' fade-in) end.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void save(MainActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Images fade in from the first frame that draws them: draw once, let the fade run, draw.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
