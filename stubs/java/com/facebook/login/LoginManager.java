// Stand-in for the Facebook SDK's LoginManager (not served here). logInWithReadPermissions signs in
// the local account of FacebookSdk at once (no login screen) with a fresh token (a random UUID), and,
// as the real login activity would, hands the result back on the main looper to the fragment's
// onActivityResult with request code 64206; the fragment passes it to its CallbackManager, which calls
// the FacebookCallback registered here: onSuccess(LoginResult). A test idles the main looper.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
    /** The request code of the login result. */
    public static final int REQUEST_CODE = 64206;
    private static final String EXTRA_TOKEN = "com.facebook.stand-in.token";

    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void logInWithReadPermissions(final Fragment fragment, Collection<String> permissions) {
        final Intent data = new Intent().putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(REQUEST_CODE, Activity.RESULT_OK, data);
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).registerCallback(REQUEST_CODE,
                new CallbackManager.Impl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
                        if (resultCode != Activity.RESULT_OK || token == null) {
                            callback.onCancel();
                        } else {
                            callback.onSuccess(new LoginResult(new AccessToken(token,
                                    FacebookSdk.getApplicationId(), FacebookSdk.LOCAL_USER_ID)));
                        }
                        return true;
                    }
                });
    }

    /** Nothing is kept between logins, so there is nothing to forget. */
    public void logOut() {
    }
}
