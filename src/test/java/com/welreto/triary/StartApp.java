/*
 * Launches whatever activity the manifest marks as launcher and follows the activities it starts
 * until the main activity is up. The splash animation is ended by hand on the way. It then waits
 * until the explore list has items and laid-out rows. It prints the activity name, the action bar
 * title and the text of the visible TextViews that have any, and saves the whole window as a PNG
 * under target. Native graphics mode makes the saved pixels real.
 */
package com.welreto.triary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.welreto.triary.ui.FragmentMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The README's start command: runs the manifest's launcher activity against the travel API
 * stand-in until the main screen shows, prints what it shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Taken from the package manager, so the first activity follows the manifest's launcher
        // entry rather than a class named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Each pass lets the current activity run for 2 s, ends its splash animation if it has
        // one, then builds whichever activity it started next.
        while (!(activity instanceof FragmentMainActivity)) {
            // the host draws no frames here: play the splash animation's last frame
            shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
            View logo = activity.findViewById(R.id.splashiv);
            // Activities without the splash view have no animation to end.
            Animation animation = logo == null ? null : logo.getAnimation();
            if (animation != null) {
                animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        final Activity main = activity;
        // Ready means the adapter holds items and the RecyclerView has laid out child views; items
        // alone could still be drawn as an empty list.
        Jobs.waitFor("the explore list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.explore_latest_rv);
                // The adapter is read only once the list is found.
                return list != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0;
            }
        });
        System.out.println("Screen: " + main.getClass().getSimpleName() + " - "
                + ((AppCompatActivity) main).getSupportActionBar().getTitle());
        print(main.getWindow().getDecorView(), "  ");

        View window = main.getWindow().getDecorView();
        // Setup made the window visible and laid out, so the decor view has a real size; drawing
        // it paints the whole window into the bitmap.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        FileOutputStream png = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality value 100 has no effect; compress returns false if
        // encoding fails.
        assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, png));
        png.close();
        System.out.println("Window picture: target/start.png");
    }

    /**
     * Depth-first walk printing each visible TextView's non-empty text, all at the same indent. A
     * view that is not VISIBLE returns early, so none of its children are visited even if they are
     * visible themselves.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
