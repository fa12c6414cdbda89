/*
 * Drives the login dialog of FragmentMainActivity under Robolectric. Each test starts from a
 * logged-out main screen and opens the dialog from the floating button or the profile menu item.
 * It types into the dialog's fields, clicks its buttons and polls with Jobs.waitFor until the
 * dialog fragment is gone. Results are checked against the shared statics in StatusCtl, Factory,
 * FacebookUtil and GoogleUtility, the SettingsPreference store, and the next activity the
 * application started. Where a test needs an account that already exists, it is made first through
 * AccountManager.
 */
package com.welreto.triary.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welreto.triary.Jobs;
import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.ui.AddTourActivityNew;
import com.welreto.triary.ui.FragmentMainActivity;
import com.welreto.triary.ui.ProfileActivity;
import com.welreto.triary.util.FacebookUtil;
import com.welreto.triary.util.GoogleUtility;
import com.welreto.triary.webctl.AccountManager;
import com.welreto.triary.webctl.AccountObj;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** E-mail login, registration, Facebook and Google+ sign-in in the LoginDialog of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {
    /**
     * Built fresh for each test in mainScreenLoggedOut; dialog() looks the fragment up in this
     * activity's fragment manager.
     */
    private FragmentMainActivity main;

    @Before
    public void mainScreenLoggedOut() throws Exception {
        // the app's statics outlive a test method: log out the way SettingActivity does
        if (Factory.mInstance != null) {
            // Guarded because no Factory instance may exist yet when the first test runs.
            Factory.mInstance.cleanUserData();
        }
        // Both resets run before the activity is built, so it is created from the cleared state
        // and not from a previous test's login.
        StatusCtl.cleanLoginStatus();
        main = Robolectric.buildActivity(FragmentMainActivity.class).setup().get();
        // Tests click views of the main screen, so they wait until explore_latest_rv is in place;
        // instanceof is false while findViewById still returns null.
        Jobs.waitFor("the explore list", () -> main.findViewById(R.id.explore_latest_rv) instanceof RecyclerView);
    }

    /**
     * Makes the account directly through AccountManager, without the dialog, and returns the
     * reply's "status" field; tests expect 0 before logging in with that account.
     */
    public static int createAccount(String email, String password, String nick) throws Exception {
        AccountObj acc = new AccountObj();
        acc.email = email;
        acc.password = password;
        acc.nickname = nick;
        return AccountManager.getInstance(RuntimeEnvironment.getApplication()).createAccount(acc).getInt("status");
    }

    /**
     * Sets the text directly, so no key events run; the id must name an EditText or the cast
     * throws.
     */
    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        // performClick runs the view's click listener at once, on the calling thread.
        root.findViewById(id).performClick();
    }

    private LoginDialog dialog() {
        // Null while no fragment is added under the tag "LoginDialog"; the tests read null as "the
        // dialog has closed".
        return (LoginDialog) main.getSupportFragmentManager().findFragmentByTag("LoginDialog");
    }

    public static String startedActivity() {
        // Takes the next intent off the application's queue, so each call consumes one;
        // getNextStartedActivity gives null when nothing started, and getComponent then throws.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void emailLoginFromTheFabOpensTheTourEditor() throws Exception {
        // Status 0 is the reply expected for a successful create.
        assertEquals(0, createAccount("fab@example.com", "secret1", "Fab"));
        SettingsPreference sp = SettingsPreference.getInstance(main);

        LoginDialog d = openFromFab();
        View v = d.getView();

        // not an address: refused before any request
        type(v, R.id.login_email, "fab-at-example");
        type(v, R.id.login_password, "secret1");
        click(v, R.id.login_login);
        assertEquals(View.GONE, v.findViewById(R.id.login_progress).getVisibility());

        // wrong password: the dialog stays, logged out
        type(v, R.id.login_email, "fab@example.com");
        type(v, R.id.login_password, "wrong");
        click(v, R.id.login_login);
        // The progress view hides again when the failed request ends; the state checks below are
        // only meaningful after that.
        Jobs.waitFor("the refusal", () -> v.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        assertTrue(d.isAdded());
        assertTrue(d.getDialog().isShowing());
        assertFalse(StatusCtl.IsLoggedIn);
        // "DEFAULT" is the session key while logged out; the successful login below replaces it.
        assertEquals("DEFAULT", sp.getSessionKey());

        type(v, R.id.login_password, "secret1");
        click(v, R.id.login_login);
        Jobs.waitFor("the dialog to close", () -> dialog() == null);
        assertTrue(StatusCtl.IsLoggedIn);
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
        // While logged out, the profile item opens the login dialog instead of the profile.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mm_profile));
        Jobs.waitFor("the login dialog", () -> dialog() != null && dialog().getView() != null);
        View v = dialog().getView();
        // Password and confirmation differ ("pw-one" against "pw-two"), so registration is
        // refused.
        register(v, "new@example.com", "pw-one", "pw-two", "Newbie");
        // refused: no request starts
        assertEquals(View.GONE, v.findViewById(R.id.login_progress).getVisibility());

        // Only the confirmation is retyped; the other fields keep what register() typed.
        type(v, R.id.login_confirm_password, "pw-one");
        click(v, R.id.login_register_btn);
        Jobs.waitFor("the dialog to close", () -> dialog() == null);
        assertTrue(StatusCtl.IsLoggedIn);
        assertEquals("Newbie", Factory.getUserNickname());
        // Registering from the profile item continues to ProfileActivity, not the tour editor.
        assertEquals(ProfileActivity.class.getName(), startedActivity());
    }

    @Test
    public void registeringAnExistingEmailLogsIn() throws Exception {
        assertEquals(0, createAccount("old@example.com", "old-pw", "Old"));

        register(openFromFab().getView(), "old@example.com", "old-pw", "old-pw", "Again");
        Jobs.waitFor("the dialog to close", () -> dialog() == null);
        assertTrue(StatusCtl.IsLoggedIn);
        // The nickname is the stored "Old", not the "Again" typed into the form, so the existing
        // account was logged in and no new one was made.
        assertEquals("Old", Factory.getUserNickname());
        assertEquals(AddTourActivityNew.class.getName(), startedActivity());
    }

    /**
     * Clicks login_register first to switch the dialog to its registration form, then fills all
     * four fields and submits with login_register_btn.
     */
    private static void register(View v, String email, String password, String confirm, String nick) {
        click(v, R.id.login_register);
        type(v, R.id.login_email, email);
        type(v, R.id.login_password, password);
        type(v, R.id.login_confirm_password, confirm);
        type(v, R.id.login_display_name, nick);
        click(v, R.id.login_register_btn);
    }

    private LoginDialog openFromFab() throws Exception {
        main.findViewById(R.id.main_fab).performClick();
        // Waiting for getView() as well as the fragment matters because callers read the dialog's
        // fields straight after.
        Jobs.waitFor("the login dialog", () -> dialog() != null && dialog().getView() != null);
        return dialog();
    }

    /** A badge signs in, registers and logs in the stand-in's account; returns the prefs. */
    private SettingsPreference signInWith(int badge, StatusCtl.LOGIN_MODE mode, String email, String nick) throws Exception {
        // The badge click runs the whole sign-in. The helper then checks the login mode in both
        // StatusCtl and SettingsPreference, the stored e-mail, the nickname and that the tour
        // editor started.
        click(openFromFab().getView(), badge);
        Jobs.waitFor("the dialog to close", () -> dialog() == null);
        SettingsPreference sp = SettingsPreference.getInstance(main);
        assertTrue(StatusCtl.IsLoggedIn);
        assertEquals(mode, StatusCtl.sLoginMode);
        assertEquals(mode, sp.getLoginMode());
        assertEquals(email, sp.getEmail());
        // the account the stand-in made from the profile
        assertEquals(nick, Factory.getUserNickname());
        assertEquals(AddTourActivityNew.class.getName(), startedActivity());
        return sp;
    }

    @Test
    public void facebookBadgeSignsUpAndLogsIn() throws Exception {
        SettingsPreference sp = signInWith(R.id.login_facebook, StatusCtl.LOGIN_MODE.FACEBOOK, "user@facebook.example", "Local Facebook User");
        // The Facebook user id is kept both in preferences and in FacebookUtil's static field.
        assertEquals("100000000000001", sp.getFacebookUserId());
        assertEquals("100000000000001", FacebookUtil.sUserID);
        assertEquals("user@facebook.example", FacebookUtil.sUserEmail);
    }

    @Test
    public void googlePlusBadgeSignsUpAndLogsIn() throws Exception {
        SettingsPreference sp = signInWith(R.id.login_google_plus, StatusCtl.LOGIN_MODE.GOOGLEPLUS, "user@gplus.example", "Local Google User");
        assertEquals("100000000000000000001", sp.getGoogleUserId());
        assertEquals("user@gplus.example", GoogleUtility.sUserEmail);
        // Google sign-in also sets the avatar URL in Factory.
        assertEquals("http://uploads.example/avatars/gplus-user.jpg", Factory.getsUserAvatarUrl());
    }

    /** On the default 320 dp screen the dialog is wide enough for every word it shows. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogShowsItsWordsWhole() throws Exception {
        View v = openFromFab().getView();
        for (int id : new int[]{R.id.login_email, R.id.login_password, R.id.login_login, R.id.login_forget, R.id.login_register}) {
            TextView t = (TextView) v.findViewById(id);
            // For a field with no text, its hint is the word that is checked.
            CharSequence word = t.getText().length() > 0 ? t.getText() : t.getHint();
            // One layout line means the word did not wrap; the word is the failure message.
            assertEquals(word.toString(), 1, t.getLayout().getLineCount());
            // The drawn width must fit the content area, which is the width less total padding
            // including compound drawables. For example, a 200 px view with 16 px on each side
            // allows 168 px.
            assertTrue(word.toString(), t.getPaint().measureText(word.toString())
                    <= t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight());
            assertWhollyShown(t);
        }
        for (int id : new int[]{R.id.login_facebook, R.id.login_google_plus}) {
            View badge = v.findViewById(id);
            // the badge's own width for its word
            badge.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // getWidth keeps the laid-out width, because measure changes only the measured size; a
            // badge that wants 180 px in a 160 px slot fails.
            assertTrue(badge.getMeasuredWidth() <= badge.getWidth());
            assertWhollyShown(badge);
        }
    }

    /**
     * getGlobalVisibleRect returns false when nothing of the view is on screen. A visible
     * rectangle narrower than the view means a parent or the window cuts it off. Only width is
     * compared.
     */
    private static void assertWhollyShown(View view) {
        Rect shown = new Rect();
        assertTrue(view.getGlobalVisibleRect(shown));
        assertEquals(view.getWidth(), shown.width());
    }

    /**
     * Builds an AccountObj with only e-mail and password set; unlike createAccount, it sends
     * nothing.
     */
    public static AccountObj account(String email, String password) {
        AccountObj acc = new AccountObj();
        acc.email = email;
        acc.password = password;
        return acc;
    }
}
