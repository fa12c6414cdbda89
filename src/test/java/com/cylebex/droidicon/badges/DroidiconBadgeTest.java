/*
 * Checks three badge views, two inflated from the login dialog layout and one built in code, all
 * handled through their shared NoCirclePremadeDroidiconBadge type. Each badge is laid out at its
 * own size, drawn into a bitmap and sampled at one pixel against its colour resource. A single
 * click counter is then attached to each badge in turn, and every click must be reported as
 * handled. The counter has to end at one click per badge. Native graphics mode makes the drawn
 * pixels real rather than blank.
 */
package com.cylebex.droidicon.badges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.welreto.triary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.atomic.AtomicInteger;

/** The badges of the login dialog (and Behance) show their solid colour and take clicks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DroidiconBadgeTest {
    @Test
    public void badgesShowTheirColourAndTakeClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View dialog = activity.getLayoutInflater().inflate(R.layout.login_dialog, null);
        NoCirclePremadeDroidiconBadge[] badges = {
                (FacebookDroidiconBadge) dialog.findViewById(R.id.login_facebook),
                (GooglePlusDroidiconBadge) dialog.findViewById(R.id.login_google_plus),
                new BehanceDroidiconBadge(activity)};
        final AtomicInteger clicks = new AtomicInteger();
        for (NoCirclePremadeDroidiconBadge badge : badges) {
            // The inflated badges still hang in the dialog's view tree, so each is detached to be
            // measured and drawn on its own; the badge built in code has no parent and skips this.
            if (badge.getParent() != null) {
                ((ViewGroup) badge.getParent()).removeView(badge);
            }
            // UNSPECIFIED lets the badge choose its own size; a zero width or height would make
            // createBitmap throw, which the assertion below rules out first.
            badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            badge.layout(0, 0, badge.getMeasuredWidth(), badge.getMeasuredHeight());
            assertTrue(badge.getWidth() > 0 && badge.getHeight() > 0);
            Bitmap shown = Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), Bitmap.Config.ARGB_8888);
            badge.draw(new Canvas(shown));
            // getColor(int) turns the resource id that badge.getColor() returns into an ARGB
            // value; the sample point sits a tenth of the way across at mid-height, e.g. pixel
            // (10, 20) for a 100 x 40 badge.
            assertEquals(activity.getResources().getColor(badge.getColor()),
                    shown.getPixel(badge.getWidth() / 10, badge.getHeight() / 2));
            badge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicks.incrementAndGet();
                }
            });
            // performClick returns true only when a click listener ran, so this also proves the
            // badge passes clicks to its listener.
            assertTrue(badge.performClick());
        }
        // Three badges, one increment each.
        assertEquals(3, clicks.get());
    }
}
