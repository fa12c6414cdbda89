package com.welreto.triary.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.welreto.triary.Jobs;
import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.ui.AddTourActivityNew;
import com.welreto.triary.ui.FragmentMainActivity;
import com.welreto.triary.ui.ProfileActivity;
import com.welreto.triary.webctl.AccountManager;
import com.welreto.triary.webctl.AccountObj;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** J6 e-mail login and J7 registration in the LoginDialog, from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    private FragmentMainActivity main;

    @Before
    public void mainScreenLoggedOut() throws Exception {
        // the app's statics outlive a test method: log out the way SettingActivity does
        if (Factory.mInstance != null) {
            Factory.mInstance.cleanUserData();
        }
        StatusCtl.cleanLoginStatus();
        main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        Jobs.waitFor("the explore list", () -> main.findViewById(R.id.explore_latest_rv) instanceof RecyclerView);
    }

    static int createAccount(String email, String password, String nick) throws Exception {
        AccountObj acc = new AccountObj();
        acc.email = email;
        acc.password = password;
        acc.nickname = nick;
        return AccountManager.getInstance(RuntimeEnvironment.getApplication()).createAccount(acc).getInt("status");
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private LoginDialog dialog() {
        return (LoginDialog) main.getSupportFragmentManager().findFragmentByTag("LoginDialog");
    }

    /** Clicks and waits until the request has come back (the progress bar hides, or the dialog leaves). */
    private void submit(final LoginDialog d, int button) throws Exception {
        click(d.getView(), button);
        Jobs.waitFor("the reply", () -> !d.isAdded() || d.getView().findViewById(R.id.login_progress).getVisibility() == View.GONE);
    }

    private static String startedActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void emailLoginFromTheFabOpensTheTourEditor() throws Exception {
        assertEquals(0, createAccount("fab@example.com", "secret1", "Fab"));
        SettingsPreference sp = SettingsPreference.getInstance(main);

        main.findViewById(R.id.main_fab).performClick();
        Jobs.waitFor("the login dialog", () -> dialog() != null && dialog().getView() != null);
        LoginDialog d = dialog();
        View v = d.getView();

        // not an address: refused before any request
        type(v, R.id.login_email, "fab-at-example");
        type(v, R.id.login_password, "secret1");
        click(v, R.id.login_login);
        assertEquals(View.GONE, v.findViewById(R.id.login_progress).getVisibility());

        // wrong password: the dialog stays, logged out
        type(v, R.id.login_email, "fab@example.com");
        type(v, R.id.login_password, "wrong");
        submit(d, R.id.login_login);
        assertTrue(d.isAdded());
        assertTrue(d.getDialog().isShowing());
        assertFalse(StatusCtl.IsLoggin);
        assertEquals("DEFAULT", sp.getSessionKey());

        type(v, R.id.login_password, "secret1");
        submit(d, R.id.login_login);
        Jobs.waitFor("the dialog to close", () -> dialog() == null);
        assertTrue(StatusCtl.IsLoggin);
        assertNotEquals("DEFAULT", sp.getSessionKey());
        assertTrue(Factory.isFinishLoading());
        assertEquals("Fab", Factory.getUserNickname());
        assertEquals("fab@example.com", sp.getEmail());
        // the login reply's user id, which the full-screen viewer compares with likers
        assertEquals(Factory.getUserInfo().getUserID(), sp.getUserId2());
        assertEquals(AddTourActivityNew.class.getName(), startedActivity());
    }

    @Test
    public void registerFromTheProfileItemThenOpensTheProfile() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mm_profile));
        Jobs.waitFor("the login dialog", () -> dialog() != null && dialog().getView() != null);
        LoginDialog d = dialog();
        View v = d.getView();
        click(v, R.id.login_register);
        assertEquals(View.VISIBLE, v.findViewById(R.id.login_register_btn).getVisibility());

        type(v, R.id.login_email, "new@example.com");
        type(v, R.id.login_password, "pw-one");
        type(v, R.id.login_confirm_password, "pw-two");
        type(v, R.id.login_display_name, "Newbie");
        click(v, R.id.login_register_btn);
        assertEquals(View.GONE, v.findViewById(R.id.login_progress).getVisibility());
        // nothing was created: the address is still free
        assertEquals(-11, AccountManager.getInstance(main).loginAccount(account("new@example.com", "pw-one")).getInt("status"));

        type(v, R.id.login_confirm_password, "pw-one");
        click(v, R.id.login_register_btn);
        Jobs.waitFor("the dialog to close", () -> dialog() == null);
        assertTrue(StatusCtl.IsLoggin);
        assertEquals("Newbie", Factory.getUserNickname());
        assertEquals(ProfileActivity.class.getName(), startedActivity());
    }

    @Test
    public void registeringAnExistingEmailLogsIn() throws Exception {
        assertEquals(0, createAccount("old@example.com", "old-pw", "Old"));

        main.findViewById(R.id.main_fab).performClick();
        Jobs.waitFor("the login dialog", () -> dialog() != null && dialog().getView() != null);
        View v = dialog().getView();
        click(v, R.id.login_register);
        type(v, R.id.login_email, "old@example.com");
        type(v, R.id.login_password, "old-pw");
        type(v, R.id.login_confirm_password, "old-pw");
        type(v, R.id.login_display_name, "Again");
        click(v, R.id.login_register_btn);
        Jobs.waitFor("the dialog to close", () -> dialog() == null);
        assertTrue(StatusCtl.IsLoggin);
        assertEquals("Old", Factory.getUserNickname());
        assertEquals(AddTourActivityNew.class.getName(), startedActivity());
    }

    static AccountObj account(String email, String password) {
        AccountObj acc = new AccountObj();
        acc.email = email;
        acc.password = password;
        return acc;
    }
}
