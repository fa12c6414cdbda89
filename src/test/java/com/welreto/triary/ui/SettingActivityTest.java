/*
 * Robolectric test of the settings screen reached from the profile menu. A stored session key that
 * the server does not know is reset to "DEFAULT" when the main screen starts. An account is then
 * logged in through the login dialog, and the settings screen is opened with its background reads
 * held until after a pause and a resume. The test checks a rejected and an accepted password
 * change, the terms and about rows, and a logout that clears the stored session, the e-mail, the
 * avatar file and the edit record.
 */
package com.welreto.triary.ui;

import static com.welreto.triary.view.LoginDialogTest.account;
import static com.welreto.triary.view.LoginDialogTest.click;
import static com.welreto.triary.view.LoginDialogTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welreto.triary.Jobs;
import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.util.Utility;
import com.welreto.triary.view.LoginDialog;
import com.welreto.triary.view.LoginDialogTest;
import com.welreto.triary.webctl.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** An unknown stored key starts logged out, then the settings from the profile menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Fills the two password fields when first is given, then taps the positive button; with null
     * it only confirms, as the logout dialog needs.
     */
    private static AlertDialog confirm(String first, String second) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (first != null) {
            ((EditText) d.findViewById(R.id.change_password_dialog_password)).setText(first);
            ((EditText) d.findViewById(R.id.change_password_dialog_password_confirm)).setText(second);
        }
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    /**
     * Login status for the fixed test e-mail: 0 when accepted, -11 when refused, as this test uses
     * them.
     */
    private static int login(String password) throws Exception {
        return AccountManager.getInstance(RuntimeEnvironment.getApplication())
                .loginAccount(account("set@example.com", password)).getInt("status");
    }

    /**
     * The next started intent must be an ACTION_VIEW, the way the rows open a browser.
     */
    private static Intent browser() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i;
    }

    @Test
    public void settingsChangePasswordBrowserRowsAndLogout() throws Exception {
        SettingsPreference sp = SettingsPreference.getInstance(RuntimeEnvironment.getApplication());
        // A session key that the server does not know.
        sp.setSessionKey("expired-key");
        final FragmentMainActivity main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        Jobs.waitFor("the explore list", () -> main.findViewById(R.id.explore_latest_rv) instanceof RecyclerView);
        // The startup session check replaces the unknown key with "DEFAULT".
        Jobs.waitFor("the session check", () -> "DEFAULT".equals(sp.getSessionKey()));
        assertFalse(StatusCtl.IsLoggedIn);

        // Status 0 means the account was created.
        assertEquals(0, LoginDialogTest.createAccount("set@example.com", "old-pw", "Setter"));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mm_profile));
        Jobs.waitFor("the login dialog", () -> main.getSupportFragmentManager().findFragmentByTag("LoginDialog") != null);
        final LoginDialog d = (LoginDialog) main.getSupportFragmentManager().findFragmentByTag("LoginDialog");
        View v = d.getView();
        type(v, R.id.login_email, "set@example.com");
        type(v, R.id.login_password, "old-pw");
        click(v, R.id.login_login);
        // The dialog removes itself once the login succeeds.
        Jobs.waitFor("the login", () -> !d.isAdded());

        ProfileActivity profile = Jobs.startNext(ProfileActivity.class);
        profile.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // left and opened again before the stored address is read: the read starts again
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        List<Runnable> held = new ArrayList<>();
        // Collects the AsyncTasks the activity starts instead of running them, so setup, pause and
        // resume all happen before any read finishes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        final SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, opened).setup().pause().resume().get();
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the held reads only after the activity has been paused and resumed.
        for (Runnable r : held) r.run();
        View root = settings.getWindow().getDecorView();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_email_layout).getVisibility());
        // The e-mail row shows the logged-in address once the read finishes.
        Jobs.waitFor("the e-mail row", () -> "set@example.com".equals(((TextView) settings.findViewById(R.id.settings_email)).getText().toString()));

        // two different fields: refused, nothing sent
        click(root, R.id.settings_change_password);
        // The two fields differ, so the change is refused.
        confirm("new-pw", "other-pw");
        Jobs.waitFor("the refusal", () -> true);
        assertFalse(settings.getmProgressDialog().isShowing());
        // -11: the new password was never sent.
        assertEquals(-11, login("new-pw"));

        click(root, R.id.settings_change_password);
        confirm("new-pw", "new-pw");
        final String done = settings.getString(R.string.update_password_success);
        Jobs.waitFor("the update", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        // After the change the old password is refused and the new one is accepted.
        assertEquals(-11, login("old-pw"));
        assertEquals(0, login("new-pw"));

        click(root, R.id.settings_terms);
        assertEquals("http://www.appmaker.example/app/Terms.html", browser().getDataString());
        click(root, R.id.settings_about);
        assertEquals("http://www.appmaker.example/app/Home/About", browser().getDataString());

        // the avatar file and the edit record a logged-in user has
        Utility.storeAvatarImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), settings);
        // An empty edit record file is enough for the logout check.
        settings.openFileOutput(StoreObject.FILENAME, 0).close();
        File avatar = new File(Utility.getAvatarPath(settings));
        File record = new File(settings.getFilesDir(), StoreObject.FILENAME);
        assertTrue(avatar.exists() && record.exists());

        click(root, R.id.settings_textview_logout);
        // Confirms the logout dialog, which has no fields.
        confirm(null, null);
        Jobs.waitFor("the logout", () -> true);
        assertTrue(settings.isFinishing());
        assertFalse(StatusCtl.IsLoggedIn);
        // Logout resets the session key and the stored e-mail to "DEFAULT".
        assertEquals("DEFAULT", sp.getSessionKey());
        assertEquals("DEFAULT", sp.getEmail());
        assertFalse(avatar.exists());
        assertFalse(record.exists());
        // back on the main screen, adding a tour asks for a login again
        main.findViewById(R.id.main_fab).performClick();
        Jobs.waitFor("the login dialog", () -> main.getSupportFragmentManager().findFragmentByTag("LoginDialog") != null);
    }
}
