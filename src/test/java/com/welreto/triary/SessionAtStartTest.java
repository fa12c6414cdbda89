/*
 * Rebuilds what an earlier run leaves behind: an account is created, logged in and given a 16 x 16
 * avatar through AccountManager. Only the in-memory logged-in flag is then cleared, so the session
 * key kept in SettingsPreference is all the start has to go on. Starting the main activity must
 * log the user back in from that key, replacing it with a new one. The test waits for Factory to
 * report that loading finished, then checks the new key, that the old key is refused, and that
 * nickname, avatar URL, avatar bitmap and avatar file were filled in.
 */
package com.welreto.triary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.ui.FragmentMainActivity;
import com.welreto.triary.util.Utility;
import com.welreto.triary.view.LoginDialogTest;
import com.welreto.triary.webctl.AccountManager;
import com.welreto.triary.webctl.AccountObj;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** A session key kept from an earlier run is extended at start and the user's data loaded. */
@RunWith(RobolectricTestRunner.class)
public class SessionAtStartTest {
    @Test
    public void storedKeyIsExtendedAndTheUserLoaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // an earlier run: an account with an avatar, logged in
        assertEquals(0, LoginDialogTest.createAccount("back@example.com", "pw", "Returning"));
        AccountManager am = AccountManager.getInstance(app);
        assertEquals(0, am.loginAccount(LoginDialogTest.account("back@example.com", "pw")).getInt("status"));
        SettingsPreference sp = SettingsPreference.getInstance(app);
        // The key the login stored; the start is expected to replace it.
        String oldKey = sp.getSessionKey();
        AccountObj acc = new AccountObj();
        acc.sessionKey = oldKey;
        acc.base64Img = Utility.convertBitmapToBase64(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888));
        assertEquals(0, am.uploadAvatarPhoto(acc).getInt("status"));
        // Only the flag is reset, so a login at start can come only from the stored key.
        StatusCtl.IsLoggedIn = false;

        Robolectric.buildActivity(FragmentMainActivity.class).setup();
        // Loading runs off the main thread; waitFor idles the main looper between polls, so
        // results posted back to it are applied.
        Jobs.waitFor("the user's data", Factory::isFinishLoading);
        assertTrue(StatusCtl.IsLoggedIn);
        String newKey = sp.getSessionKey();
        assertNotEquals(oldKey, newKey);
        // Checked apart from the old key so that a reset to DEFAULT cannot pass as a fresh key.
        assertNotEquals("DEFAULT", newKey);
        // the stand-in retired the old key
        assertNotEquals(0, am.extendSessionkey(oldKey).getInt("status"));
        // The refused extension must leave the stored key as it was.
        assertEquals(newKey, sp.getSessionKey());
        assertEquals("Returning", Factory.getUserNickname());
        assertTrue(Factory.getsUserAvatarUrl().startsWith("http"));
        assertNotNull(Factory.getUserAvatar());
        // The avatar is also written to the file path Utility.getAvatarPath gives for the app.
        assertTrue(new File(Utility.getAvatarPath(app)).exists());
    }
}
