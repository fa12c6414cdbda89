/*
 * Drives the launcher activity twice. On the first launch the logo animation is advanced by hand
 * past its end, which finishes the splash and starts the main activity. Jobs.startNext checks that
 * activity's class and brings it up. The main screen's toolbar, FAB, ad view and explore list are
 * then checked, as is the cleared first-launch flag. On the second launch the splash finishes
 * during setup.
 */
package com.welreto.triary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.ui.FragmentMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** The launcher plays the logo animation once, then every launch ends on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Test
    public void firstLaunchAnimatesThenEveryLaunchEndsOnTheMainScreen() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Taken right after setup, while the animation is still attached to the logo view.
        Animation logo = splash.findViewById(R.id.splashiv).getAnimation();
        assertFalse(splash.isFinishing());
        // the host draws no frames here: play the logo's frame after its 1.5 s
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // A time past the 1.5 s duration makes getTransformation treat the animation as ended.
        logo.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        // Runs whatever the animation's end posted to the main looper before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());

        final FragmentMainActivity main = Jobs.startNext(FragmentMainActivity.class);
        assertNotNull(main.getSupportActionBar());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_fab).getVisibility());
        assertNotNull(main.findViewById(R.id.adView));
        // The explore list appears only after background loading, so the test polls until a
        // RecyclerView sits under that id.
        Jobs.waitFor("the explore list", () -> main.findViewById(R.id.explore_latest_rv) instanceof RecyclerView);
        // The first launch clears this flag, which the second launch below depends on.
        assertFalse(SettingsPreference.getInstance(main).getFirstLaunch());

        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // No animation this time: the splash is already finishing once setup returns.
        assertTrue(again.isFinishing());
        Jobs.startNext(FragmentMainActivity.class);
    }
}
