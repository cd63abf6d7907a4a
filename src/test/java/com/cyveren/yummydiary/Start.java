/*
 * The test boots the app, then keeps swapping controllers: launch loads an intent's component
 * class and sets it up visibly, the loop replaces the current activity whenever it starts another,
 * and the last one's decor view goes to printTexts, a depth-first walk of the view tree, and is
 * drawn into a same-size bitmap.
 */
package com.cyveren.yummydiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way its host does: the stand-in web API server, then the launcher activity;
 * it idles the main looper and follows each activity the app starts until the app rests, then
 * prints that screen's class and texts and writes its window to target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Jobs.app();
        // launch loads its class from this intent's component, so the manifest must name a
        // launcher activity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> controller = launch(intent);
        long quietSince = System.currentTimeMillis();
        // Only 5000 ms of wall-clock time with no new start ends the loop; each start resets
        // quietSince, so a chain of redirects can run longer.
        while (System.currentTimeMillis() - quietSince < 5000) {
            // Main-looper tasks run on the test thread only as it is idled; this advances the
            // looper clock by 100 ms and runs what has come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            // Implicit intents without a component are not followed.
            if (next != null && next.getComponent() != null) {
                System.out.println("started: " + next.getComponent().getClassName());
                // The old activity is paused and stopped, not destroyed.
                controller.pause().stop();
                controller = launch(next);
                quietSince = System.currentTimeMillis();
            }
        }
        Activity shown = controller.get();
        System.out.println("screen: " + shown.getClass().getName());
        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // createBitmap rejects zero sizes, so a window that was never laid out still gives a 1 by
        // 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().visible();
    }

    private static void printTexts(View view) {
        // A hidden view prunes its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
