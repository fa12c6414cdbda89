/*
 * Shows an animated launch screen on the first launch only, then opens the main fragment activity
 * and finishes itself. It first reads the stored version code, and when none is stored it wipes
 * and reinitialises the settings and records the installed version. On a first launch the logo is
 * resized and turned half a turn while the text image fades in, and the end of the rotation starts
 * the hand-off. Later launches skip the animation and forward at once.
 */
package com.welreto.triary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.ui.FragmentMainActivity;
import com.welreto.triary.util.Utility;

/**
 * The Splash Activity to display Triary logo image and text image
 */
public class SplashActivity extends Activity {
    /**
     * Length of both the rotation and the fade, in milliseconds, so the two effects run for the
     * same time.
     */
    private static final long ANIMATION_DURATION = 1500;
    private static final int LOGO_SIZE = 300;
    private static final int TEXT_WIDTH = 256;
    private static final int TEXT_HEIGHT = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);
        try {
            SettingsPreference sp = SettingsPreference
                    .getInstance(SplashActivity.this);
            int thisVersion = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionCode;
            int prefVersion = sp.getVersionCode();
            // A stored code of 0 means none was written yet. Clearing also resets First Launch to
            // its default of true, so the animation will play. Building the settings singleton may
            // already have cleared the store, which removes the version code too and makes this
            // branch run.
            if (prefVersion == 0) {
                sp.cleanSettingPreference();
                sp.setVersionCode(thisVersion);
            }
        } catch (Exception e) {
            // A failed package lookup is only logged, and the launch continues with whatever
            // settings are stored.
            e.printStackTrace();
        }

        if (SettingsPreference.getInstance(this).getFirstLaunch()) {

            /* Handle Triary logo Image */
            ImageView splashImg = (ImageView) findViewById(R.id.splashiv);
            ImageView splashImaTv = (ImageView) findViewById(R.id.splashivtx);

            Drawable d = ContextCompat.getDrawable(SplashActivity.this,
                    R.drawable.logo);

            splashImg.setBackgroundResource(0);
            splashImg.setAdjustViewBounds(true);
            splashImg.setImageDrawable(Utility.resizeDrawable(
                    SplashActivity.this, d, LOGO_SIZE, LOGO_SIZE));
            // Resize the width and height
            splashImg.getLayoutParams().width = LOGO_SIZE;
            splashImg.getLayoutParams().height = LOGO_SIZE;
            splashImg.setAdjustViewBounds(true);

            // Add a Rotate Animation on the logo first, from 0 to 180 degrees
            Animation am = new RotateAnimation(0, 180,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);

            am.setDuration(ANIMATION_DURATION);// One and half second.
            am.setRepeatCount(0);
            // Keeps the logo at 180 degrees after the rotation ends instead of snapping back
            // before the activity closes.
            am.setFillAfter(true);// keep the animation state.
            am.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // Navigation is driven by the end of the logo rotation. finish() drops the splash
                // screen from the back stack, so Back does not return to it.
                @Override
                public void onAnimationEnd(Animation animation) {
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this,
                            FragmentMainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });

            splashImg.setAnimation(am);

            /* Handle Triary text image */
            Drawable d2 = ContextCompat.getDrawable(SplashActivity.this,
                    R.drawable.triary);

            splashImaTv.setBackgroundResource(0);
            splashImaTv.setAdjustViewBounds(true);
            splashImaTv.setImageDrawable(Utility.resizeDrawable(
                    SplashActivity.this, d2, TEXT_HEIGHT, TEXT_WIDTH));
            // Resize the width and height
            splashImaTv.getLayoutParams().width = TEXT_WIDTH;
            splashImaTv.getLayoutParams().height = TEXT_HEIGHT;
            splashImaTv.setAdjustViewBounds(true);

            // Add a Alpha Animation on the Triary text image
            Animation Tvam = new AlphaAnimation(0.0f, 1.0f);

            Tvam.setDuration(ANIMATION_DURATION);
            Tvam.setRepeatCount(0);
            Tvam.setFillAfter(true);// keep the animation state.

            splashImaTv.setAnimation(Tvam);
            // Both animations are started in the same pass, so the fade and the rotation run
            // together.
            Tvam.startNow();

            // Start the logo image Animation
            am.startNow();
            // Cleared as soon as the animation starts, so leaving during it still skips the splash
            // on the next launch.
            SettingsPreference.getInstance(this).setFirstLaunch(false);
        } else {
            // Later launches go straight to the main screen with no animation.
            Intent intent = new Intent();
            intent.setClass(SplashActivity.this, FragmentMainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
