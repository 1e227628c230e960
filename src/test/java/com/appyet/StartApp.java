/*
 * Boots the whole app on local servers and saves what two screens look like. start resolves the
 * launcher activity, runs a full feed sync and waits until no sync is active before refreshing
 * counts. It then saves home, taps the item at position 1 of the home list, and saves again. write
 * lays the decor view out at 1080×1920, draws it to a PNG and saves the visible texts through
 * collect. Both servers are stopped in finally, even if a step fails.
 */
package com.appyet;

import static com.appyet.TestSupport.await;
import static com.appyet.TestSupport.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.sun.net.httpserver.HttpServer;
import com.wzayef.today.palestine_jobs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import forumserver.ForumServer;

/**
 * Starts the app as a user would: the feed samples and the forum stand-in served on 127.0.0.1,
 * MainActivity launched from its launcher intent, the feeds synced; then writes what the screen
 * shows (a picture and its texts) to target/start/, for home and for the first feed module.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The servers bind fixed ports 8089 and 8090, so both must be free when this runs.
        HttpServer feeds = TestSupport.serve(new File("stubs/feeds"), 8089);
        ForumServer.start(8090);
        try {
            ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Resolving through the package manager finds the activity declared for the launcher
            // category, and setting that component gives buildActivity the same intent a real
            // launch would.
            ComponentName component = launcher.resolveActivity(app.getPackageManager());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher.setComponent(component)).setup().get();
            app.syncManager.syncAll(true);
            // Syncing runs in the background, so the test polls until the active count reaches
            // zero before the screen is drawn.
            await(() -> app.getActiveSyncCount() == 0);
            activity.refreshCounts();
            settle();
            write(activity, "home");

            RecyclerView home = activity.findViewById(R.id.home_recycler);
            // The holder for position 1 must already be laid out; findViewHolderForAdapterPosition
            // returns null otherwise, and the click would throw.
            home.findViewHolderForAdapterPosition(1).itemView.performClick();
            settle();
            write(activity, "jobs");
        } finally {
            ForumServer.stop();
            feeds.stop(0);
        }
    }

    private static void write(MainActivity activity, String name) throws Exception {
        // lets the list animations end before the picture is taken
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        File dir = new File("target/start");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        // Exact measure specs force a 1080×1920 layout whatever the emulated display is, so the
        // view matches the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        // Texts are written one per line in UTF-8, in the same order collect visited them.
        Files.write(new File(dir, name + ".txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void collect(View view, StringBuilder texts) {
        // Only shown TextViews with non-empty text are kept, visited depth first in child order,
        // so hidden views and blank labels stay out of the dump.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
