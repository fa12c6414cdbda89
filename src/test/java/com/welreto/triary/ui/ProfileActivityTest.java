package com.welreto.triary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;

import com.welreto.triary.Jobs;
import com.welreto.triary.R;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.view.LoginDialog;
import com.welreto.triary.webctl.AccountManager;
import com.welreto.triary.webctl.AccountObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Locale;

/** The main screen's profile item opens the signed-in user's profile; a logged-out user is sent away. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    static final String PASSWORD = "secret-pw";

    @Test
    public void profileItemLogsInThenShowsNicknameAvatarAndTabs() throws Exception {
        FragmentMainActivity main = mainScreen();
        ActivityController<ProfileActivity> c =
                Robolectric.buildActivity(ProfileActivity.class, logIn(main, "ann@example.test", "Ann Rambler")).setup();
        ProfileActivity profile = c.get();
        settle(profile);

        assertEquals("Ann Rambler", ((CollapsingToolbarLayout) profile.findViewById(R.id.tp_collapsing_toolbar)).getTitle());
        View avatar = profile.findViewById(R.id.profile_avatar);
        assertEquals(View.VISIBLE, avatar.getVisibility());
        assertTrue(avatar.isClickable());
        TabLayout tabs = (TabLayout) profile.findViewById(R.id.profile_sliddingtabs);
        assertEquals(3, tabs.getTabCount());
        int[] titles = {R.string.profile_about_me, R.string.profile_achievement, R.string.profile_collection};
        for (int i = 0; i < 3; i++)
            assertEquals(profile.getString(titles[i]).toUpperCase(Locale.getDefault()), tabs.getTabAt(i).getText().toString());

        // logged out meanwhile (the settings' logout starts so): the profile leaves when it comes back
        StatusCtl.cleanLoginStatus();
        c.pause().resume();
        assertTrue(profile.isFinishing());
    }

    // ---- shared by the profile job tests ----

    /** The main screen, once its start-up checks are over (they end in the forced billboard notice). */
    static FragmentMainActivity mainScreen() throws Exception {
        FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        nextStarted(BillBoardActivity.class);
        return main;
    }

    /**
     * A new e-mail account (made with AccountManager), then the profile item: a logged-out user gets
     * the login dialog, logs in there, and the dialog starts the profile. Returns that intent.
     */
    static Intent logIn(FragmentMainActivity main, String email, String nickname) throws Exception {
        AccountObj acc = new AccountObj();
        acc.email = email;
        acc.password = PASSWORD;
        acc.name = nickname;
        acc.nickname = nickname;
        assertEquals(0, AccountManager.getInstance(main).createAccount(acc).getInt("status"));

        shadowOf(main).clickMenuItem(R.id.mm_profile);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        LoginDialog login = (LoginDialog) main.getSupportFragmentManager().findFragmentByTag("LoginDialog");
        assertNotNull("a logged-out user gets the login dialog", login);
        ((EditText) login.getView().findViewById(R.id.login_email)).setText(email);
        ((EditText) login.getView().findViewById(R.id.login_password)).setText(PASSWORD);
        login.getView().findViewById(R.id.login_login).performClick();
        return nextStarted(ProfileActivity.class);
    }

    /** Waits for the app to start an activity of this type (others started meanwhile are passed over). */
    static Intent nextStarted(Class<? extends Activity> type) throws Exception {
        final Intent[] found = new Intent[1];
        Jobs.waitFor(type.getSimpleName(), () -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper for a few frames, so the window is laid out again. */
    static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
