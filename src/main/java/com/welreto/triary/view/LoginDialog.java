/*
 * Runs a dialog that signs a user in or creates an account, either with a typed email and password
 * or through Facebook or Google+ sign-in. The Login button runs a LoginTask directly. Registration
 * and both social paths first run a RegisterTask. When the server reports success or an existing
 * account, that task starts a LoginTask for the same identity, which switches the current user,
 * loads user data, closes the dialog and opens the screen chosen by setNext. The social identity
 * passes between the tasks through static fields of FacebookUtil and GoogleUtility and through
 * tokens saved in SettingsPreference. Results from the social sign-in screens come back through
 * onActivityResult.
 */
package com.welreto.triary.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.ui.AddTourActivityNew;
import com.welreto.triary.ui.ProfileActivity;
import com.welreto.triary.util.FacebookUtil;
import com.welreto.triary.util.GoogleUtility;
import com.welreto.triary.webctl.AccountManager;
import com.welreto.triary.webctl.AccountObj;
import com.welreto.triary.webctl.ErrorCode;
import com.rey.material.widget.Button;
import com.rey.material.widget.TextView;
import com.cylebex.droidicon.badges.FacebookDroidiconBadge;
import com.cylebex.droidicon.badges.GooglePlusDroidiconBadge;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Dialog fragment holding the sign-in form, which toggles between login and register layouts. Its
 * inner AsyncTasks reach back into its fields for the views, the context and the attach flag.
 */
public class LoginDialog extends DialogFragment{
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the Runnable in LoginTask.onPostExecute can dismiss this fragment.
        mDialog = this;
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_AppCompat_Dialog);
    }

    /**
     * Holds the views that onCreateView looks up once, so the listeners and tasks use these
     * references instead of searching the layout again.
     */
    class Ui {
        LinearLayout root;
        EditText email;
        ImageView email_validation;
        EditText password;
        ImageView password_validation;
        EditText confirm_password;
        ImageView confirm_password_validation;
        EditText display_name;
        ImageView display_name_validation;
        Button login;
        Button register_btn;
        TextView forget;
        TextView register_text;
        ProgressBar progress;

        LinearLayout splitter;
        LinearLayout third_party;
        FacebookDroidiconBadge facebook;
        ProgressBar facebook_progress;
        GooglePlusDroidiconBadge google_plus;
        ProgressBar google_plus_progress;

        ImageButton close;
    }
    Ui mUi = new Ui();

    Context mContext;
    Activity mActivity;
    /**
     * Set by onAttach and cleared by onDetach. Both tasks check it before any network call and
     * again before touching views, so a task finishing after the dialog is gone does nothing.
     */
    boolean mAttached;
    /**
     * True shows the login layout and false shows the register layout. It is flipped by the
     * register_text link and read by the password watcher.
     */
    boolean mLoginMode = true;

    /**
     * Screen to open after a successful login. 0, the default, opens nothing. NEXT_ACTION_ADD_TOUR
     * and NEXT_ACTION_PROFILE are checked in LoginTask.onPostExecute.
     */
    int mNext = 0;
    public static final int NEXT_ACTION_ADD_TOUR = 1;
    public static final int NEXT_ACTION_PROFILE = 2;

    //for login
    DialogFragment mDialog;
    /**
     * Request code for both the connection-resolution intent and the recoverable-auth intent.
     * onActivityResult matches it to clear mIntentInProgress and reconnect.
     */
    public static final int RC_GOOGLE_PLUS_SIGN_IN = 0x1234;

    /**
     * Created fresh by each googlePlusLogin call. It stays null until then, and onStop checks for
     * that before disconnecting.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Guards onConnectionFailed so only one resolution intent is launched at a time.
     * onActivityResult clears it, and so does a failed launch.
     */
    boolean mIntentInProgress;
    /**
     * Replaced by each facebookLogin call. onActivityResult forwards the Facebook request code to
     * whichever manager is current.
     */
    CallbackManager mfacebookCallbackManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();

        // The SDK is initialised here, before any LoginManager or GraphRequest call that the
        // Facebook button can trigger.
        FacebookSdk.sdkInitialize(mContext);

        // A touch outside the dialog does not close it, so an unfinished sign-in is not cut off by
        // a stray tap.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.login_dialog, container);

        mUi.root = (LinearLayout) view.findViewById(R.id.login_layout);

        mUi.email = (EditText) view.findViewById(R.id.login_email);
        mUi.email_validation = (ImageView) view.findViewById(R.id.login_email_validation);
        mUi.password = (EditText) view.findViewById(R.id.login_password);
        mUi.password_validation = (ImageView) view.findViewById(R.id.login_password_validation);
        mUi.confirm_password = (EditText) view.findViewById(R.id.login_confirm_password);
        mUi.confirm_password_validation = (ImageView) view.findViewById(R.id.login_confirm_password_validation);
        mUi.display_name = (EditText) view.findViewById(R.id.login_display_name);
        mUi.display_name_validation = (ImageView) view.findViewById(R.id.login_display_name_validation);
        mUi.login = (Button) view.findViewById(R.id.login_login);
        mUi.register_btn = (Button) view.findViewById(R.id.login_register_btn);
        mUi.forget = (TextView) view.findViewById(R.id.login_forget);
        mUi.register_text = (TextView) view.findViewById(R.id.login_register);
        mUi.progress = (ProgressBar) view.findViewById(R.id.login_progress);

        mUi.splitter = (LinearLayout) view.findViewById(R.id.login_splitter);
        mUi.third_party = (LinearLayout) view.findViewById(R.id.login_third_party);
        mUi.facebook = (FacebookDroidiconBadge) view.findViewById(R.id.login_facebook);
        mUi.facebook_progress = (ProgressBar) view.findViewById(R.id.login_facebook_progress);
        mUi.google_plus = (GooglePlusDroidiconBadge) view.findViewById(R.id.login_google_plus);
        mUi.google_plus_progress = (ProgressBar) view.findViewById(R.id.login_google_plus_progress);

        mUi.close = (ImageButton) view.findViewById(R.id.login_close);

        mUi.email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Validation runs after every edit, so the check or error icon always reflects the
                // current text.
                validateEmail();
            }
        });

        mUi.password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // In register mode the confirm field's match depends on the password, so both
                // icons are refreshed when the password changes.
                if(mLoginMode) validatePassword();
                else {
                    validatePassword();
                    validateConfirmPassword();
                }
            }
        });

        mUi.confirm_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checks the password as well, because validateConfirmPassword fails whenever
                // the password is empty.
                validatePassword();
                validateConfirmPassword();
            }
        });

        mUi.display_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                validateDisplayName();
            }
        });

        mUi.login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email login skips RegisterTask. A failure leaves the progress bar visible
                // until LoginTask.onPostExecute hides it.
                if(validateLogin()) {
                    mUi.progress.setVisibility(View.VISIBLE);
                    mUi.progress.setProgress(1);

                    AccountObj acc = new AccountObj();
                    acc.email = mUi.email.getText().toString();
                    acc.password = mUi.password.getText().toString();

                    new LoginTask().execute(acc);
                }
            }
        });

        mUi.register_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the login path, progress is not set here. RegisterTask sets it to 1 when
                // it hands over to LoginTask.
                if(validateRegister()) {
                    mUi.progress.setVisibility(View.VISIBLE);

                    AccountObj acc = new AccountObj();
                    acc.email = mUi.email.getText().toString();
                    acc.password = mUi.password.getText().toString();
                    acc.nickname = mUi.display_name.getText().toString();

                    new RegisterTask().execute(acc);
                }
            }
        });

        mUi.register_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches the layout in place. Typed text is kept, so the fields already filled
                // carry over to the other mode.
                mLoginMode = !mLoginMode;

                if(mLoginMode) {
                    mUi.confirm_password.setVisibility(View.GONE);
                    mUi.confirm_password_validation.setVisibility(View.GONE);
                    mUi.display_name.setVisibility(View.GONE);
                    mUi.display_name_validation.setVisibility(View.GONE);

                    mUi.login.setVisibility(View.VISIBLE);
                    mUi.register_btn.setVisibility(View.GONE);
                    mUi.forget.setVisibility(View.VISIBLE);

                    mUi.register_text.setText(getResources().getText(R.string.register));

                    mUi.splitter.setVisibility(View.VISIBLE);
                    mUi.third_party.setVisibility(View.VISIBLE);
                }
                else {
                    mUi.confirm_password.setVisibility(View.VISIBLE);
                    mUi.confirm_password_validation.setVisibility(View.VISIBLE);
                    mUi.display_name.setVisibility(View.VISIBLE);
                    mUi.display_name_validation.setVisibility(View.VISIBLE);

                    mUi.login.setVisibility(View.GONE);
                    mUi.register_btn.setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the link's space, so the rows below do not
                    // shift between modes.
                    mUi.forget.setVisibility(View.INVISIBLE);

                    mUi.register_text.setText(getResources().getText(R.string.login));

                    // Social sign-in is offered only in login mode. Those paths register the
                    // account themselves through RegisterTask.
                    mUi.splitter.setVisibility(View.GONE);
                    mUi.third_party.setVisibility(View.GONE);
                }
            }
        });

        mUi.facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUi.facebook_progress.setVisibility(View.VISIBLE);
                // The Facebook bar counts four steps. It reaches 1 when Facebook returns a token,
                // 2 when RegisterTask starts, 3 when LoginTask starts and 4 when login succeeds.
                // The Google+ bar below follows the same scheme.
                mUi.facebook_progress.setMax(4);
                facebookLogin();
            }
        });

        mUi.google_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mUi.google_plus_progress.setVisibility(View.VISIBLE);
                mUi.google_plus_progress.setMax(4);

                googlePlusLogin();
            }
        });

        mUi.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        return view;
    }

    //Callback for Google/Facebook login
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);

        // This request code is handed straight to the Facebook callback manager, which then calls
        // the callback registered in facebookLogin.
        if (requestCode == 64206) {
            mfacebookCallbackManager.onActivityResult(requestCode, responseCode, intent);
        }

        if(requestCode == RC_GOOGLE_PLUS_SIGN_IN) {
            // Cleared so that a later onConnectionFailed can launch another resolution.
            // Reconnecting after the resolution screen lets onConnected run if the user granted
            // access.
            mIntentInProgress = false;

            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        //disconnect the connection when user go out
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Tasks read this flag from their background thread, and it is written here on the main
        // thread.
        mAttached = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
    }

    //validate
    boolean validateEmail() {
        String email = mUi.email.getText().toString();
        boolean rt;
        // Uses Android's built-in address pattern, so an empty string or text without a domain
        // fails and shows the error icon.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mUi.email_validation.setImageResource(R.drawable.ic_check_circle_white_18dp);
            rt = true;
        } else {
            mUi.email_validation.setImageResource(R.drawable.ic_error_white_18dp);
            rt = false;
        }

        return rt;
    }

    boolean validatePassword() {
        String pwd = mUi.password.getText().toString();
        boolean rt;
        // Any non-empty password passes. There is no length or character rule.
        if (pwd.length() > 0) {
            mUi.password_validation.setImageResource(R.drawable.ic_check_circle_white_18dp);
            rt = true;
        } else {
            mUi.password_validation.setImageResource(R.drawable.ic_error_white_18dp);
            rt = false;
        }

        return rt;
    }

    boolean validateConfirmPassword() {
        String pwd = mUi.password.getText().toString();
        String confirm_pwd = mUi.confirm_password.getText().toString();
        boolean rt;
        // Fails when the password is empty even if both fields match. For example, "abc" and "abc"
        // pass, "" and "" fail, and "abc" and "abd" fail.
        if (pwd.length() > 0 && pwd.equals(confirm_pwd)) {
            mUi.confirm_password_validation.setImageResource(R.drawable.ic_check_circle_white_18dp);
            rt = true;
        } else {
            mUi.confirm_password_validation.setImageResource(R.drawable.ic_error_white_18dp);
            rt = false;
        }

        return rt;
    }

    boolean validateDisplayName() {
        String name = mUi.display_name.getText().toString();
        boolean rt;
        if (name.length() > 0) {
            mUi.display_name_validation.setImageResource(R.drawable.ic_check_circle_white_18dp);
            rt = true;
        } else {
            mUi.display_name_validation.setImageResource(R.drawable.ic_error_white_18dp);
            rt = false;
        }

        return rt;
    }

    boolean validateLogin() {
        // The && stops at the first failing check. With a bad email, the password icon is not
        // refreshed by this call.
        return (validateEmail() && validatePassword());
    }

    boolean validateRegister() {
        // Checks run in order and stop at the first failure, so icons for the later fields may
        // stay unrefreshed.
        return (validateEmail() && validatePassword() && validateConfirmPassword() && validateDisplayName());
    }

    void facebookLogin() {
        // Asks for email, public profile and friends read permissions. The email may still be
        // missing, and onCompleted handles that case.
        List<String> permissionNeeds = Arrays.asList("email", "public_profile", "user_friends");

        mfacebookCallbackManager = CallbackManager.Factory.create();
        // The login screen's result arrives later through onActivityResult, so the callback
        // registered just below is in place before it is delivered.
        LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);

        LoginManager.getInstance().registerCallback(mfacebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mUi.facebook_progress.setProgress(1);

                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject user, GraphResponse graphResponse) {
                        if (user != null) {
                            try {
                                String email;
                                String nickname = "";

                                // The Facebook user id is read first because it builds the
                                // fallback email on the next lines.
                                String user_id = user.getString("id");

                                if(user.isNull("email"))
                                    email = user_id + "@facebook.com";
                                else
                                    email = user.getString("email");

                                if(!user.isNull("name"))
                                    nickname = user.getString("name");

                                // RegisterTask.onPostExecute rebuilds the login account from these
                                // static fields, because it does not get this AccountObj back.
                                FacebookUtil.sUserEmail = email;
                                FacebookUtil.sUserNickname = nickname;
                                FacebookUtil.sUserID = user_id;

                                AccountObj acc = new AccountObj();
                                acc.email = email;
                                acc.nickname = nickname;
                                acc.password = "";
                                acc.isFacebookLogin = true;
                                // The app id, token and user id come from the access token carried
                                // by the request, not from the JSON user object.
                                acc.facebook_appid = graphResponse.getRequest().getAccessToken().getApplicationId();
                                acc.facebook_token = graphResponse.getRequest().getAccessToken().getToken();
                                acc.facebook_user = user;
                                acc.facebook_user_id = graphResponse.getRequest().getAccessToken().getUserId();

                                // The token and user id are saved so that RegisterTask can read
                                // them back when it builds the follow-up LoginTask.
                                SettingsPreference.getInstance(getActivity()).setFacebookToken(acc.facebook_token);
                                SettingsPreference.getInstance(getActivity()).setFacebookUserId(acc.facebook_user_id);

                                StatusCtl.sLoginMode = StatusCtl.LOGIN_MODE.FACEBOOK;
                                SettingsPreference.getInstance(getActivity()).setLoginMode(StatusCtl.LOGIN_MODE.FACEBOOK);

                                // Registration is attempted for every Facebook sign-in. An already
                                // existing account is also accepted by RegisterTask, which then
                                // logs in.
                                new RegisterTask().execute(acc);
                                mUi.facebook_progress.setProgress(2);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                request.executeAsync();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });
    }

    void googlePlusLogin() {
        // connect at the end of this method leads to either onConnected or onConnectionFailed.
        // Each call builds a new client and replaces the old reference.
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {
                        mUi.google_plus_progress.setProgress(1);

                        // GoogleAuthUtil.getToken blocks and must not run on the main thread, so
                        // the token and profile are fetched in a background task.
                        new AsyncTask<Void, Void, String>() {
                            AccountObj acc = new AccountObj();

                            @Override
                            protected String doInBackground(Void... params) {
                                // With no current person nothing is filled in,
                                // acc.isGooglePlusLogin stays false, and onPostExecute registers
                                // nothing.
                                if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                                    try {
                                        String account = Plus.AccountApi.getAccountName(mGoogleApiClient);
                                        String sAccessToken = GoogleAuthUtil.getToken(mContext, account, "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/plus.profile.emails.read");

                                        Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                                        String personName = currentPerson.getDisplayName();
                                        String personID = currentPerson.getId();
                                        String personPhotoUrl = currentPerson.getImage().getUrl();

                                        GoogleUtility.sUserEmail = account;
                                        GoogleUtility.sUserNickname = personName;
                                        // Drops the query part of the photo address. For example,
                                        // photo.jpg?sz=50 becomes photo.jpg. Without a '?',
                                        // indexOf returns -1 and substring throws, which the
                                        // generic catch swallows before acc is filled.
                                        GoogleUtility.sUserAvatarUrl = personPhotoUrl.substring(0, personPhotoUrl.indexOf("?"));

                                        acc.email = account;
                                        acc.isGooglePlusLogin = true;
                                        acc.google_avatar_url = GoogleUtility.sUserAvatarUrl;
                                        acc.google_display_name = personName;
                                        acc.google_token = sAccessToken;
                                        acc.google_user_id = personID;

                                        // The login mode and the Google token and id are saved
                                        // before registration, so RegisterTask can rebuild the
                                        // login account from preferences.
                                        StatusCtl.sLoginMode = StatusCtl.LOGIN_MODE.GOOGLEPLUS;
                                        SettingsPreference.getInstance(mContext).setLoginMode(StatusCtl.LOGIN_MODE.GOOGLEPLUS);
                                        SettingsPreference.getInstance(mContext).setGoogleToken(acc.google_token);
                                        SettingsPreference.getInstance(mContext).setGoogleUserId(acc.google_user_id);

                                    } catch (UserRecoverableAuthException userAuthEx) {
                                        // Start the user recoverable action using the intent returned by
                                        // getIntent()
                                        startActivityForResult(
                                                userAuthEx.getIntent(),
                                                RC_GOOGLE_PLUS_SIGN_IN);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(String data) {
                                // Only an account filled in above is registered.
                                if (acc.isGooglePlusLogin) {
                                    new RegisterTask().execute(acc);
                                    mUi.google_plus_progress.setProgress(2);
                                }
                            }
                        }.execute();
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        // A suspended connection is simply reopened, and onConnected runs again
                        // once it returns.
                        mGoogleApiClient.connect();
                    }

                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        // Only errors with a resolution, such as choosing an account or granting
                        // consent, are handled. Others leave the Google+ progress bar as it is.
                        if (!mIntentInProgress && connectionResult.hasResolution()) {
                            try {
                                mIntentInProgress = true;
                                // Launched from the host activity with RC_GOOGLE_PLUS_SIGN_IN. The
                                // result path in onActivityResult clears the flag and reconnects.
                                mActivity.startIntentSenderForResult(connectionResult.getResolution().getIntentSender(), RC_GOOGLE_PLUS_SIGN_IN, null, 0, 0, 0);
                            } catch (IntentSender.SendIntentException exception) {
                                // The resolution could not start, so the flag is reset and the
                                // connection is retried, which can call this listener again.
                                mIntentInProgress = false;
                                mGoogleApiClient.connect();
                            }
                        }
                    }
                })
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN).build();

        mGoogleApiClient.connect();
    }

    /**
     * Logs in the given account on a background thread. On success it switches the app's current
     * user, loads user data, closes the dialog and opens the screen chosen by setNext.
     */
    private class LoginTask extends AsyncTask<AccountObj, Void, JSONObject> {
        /**
         * Starts at -1 and is set only from a response's "status". It stays -1 when the task was
         * detached, the server returned null, or the field was missing.
         */
        int status = -1;

        @Override
        protected JSONObject doInBackground(AccountObj... params) {
            if (!mAttached) {
                return null;
            } else {
                AccountObj acc = params[0];
                JSONObject res = AccountManager.getInstance(mContext).loginAccount(acc);

                if (res == null) {
                    return null;
                } else {
                    try {
                        status = res.getInt("status");

                        // A non-negative status makes this email the current user. A negative one
                        // returns at once without loading user data.
                        if (status >= 0) {
                            StatusCtl.switchUser(acc.email, mContext);
                        } else {
                            return res;
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Also reached when reading "status" throws, in which case user data loads
                    // with status still -1.
                    Factory.getInstance(mContext, mActivity).loadingUserData(null);
                    return res;
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            super.onPostExecute(res);
            if (!mAttached)
                return;

            // On any result other than success, all three progress bars are hidden, so whichever
            // sign-in path was used stops showing activity.
            if (status != ErrorCode.EC_SUCCESS) {
                mUi.facebook_progress.setVisibility(View.GONE);
                mUi.google_plus_progress.setVisibility(View.GONE);
                mUi.progress.setVisibility(View.GONE);
            } else {
                // The response key shows which path started the login, so only that path's bar is
                // advanced to its last step.
                if(res.has("facebook_user_id")) {
                    mUi.facebook_progress.setProgress(4);
                }
                else if(res.has("google_user_id")) {
                    mUi.google_plus_progress.setProgress(4);
                }
                else {
                    mUi.progress.setProgress(2);
                }

                // Posted to the activity's UI thread and run through the stored mDialog reference.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mDialog.dismiss();
                    }
                });

                // The two checks are independent, but mNext holds a single value, so at most one
                // activity starts.
                if(mNext == NEXT_ACTION_ADD_TOUR) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, AddTourActivityNew.class);
                    startActivity(intent);
                }

                if(mNext == NEXT_ACTION_PROFILE) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ProfileActivity.class);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Creates the account on a background thread. On success, or when the account already exists,
     * it starts a LoginTask whose account is built from the path the response names.
     */
    private class RegisterTask extends AsyncTask<AccountObj, Void, JSONObject> {
        int status;

        @Override
        protected JSONObject doInBackground(AccountObj... params) {
            if (!mAttached) {
                return null;
            } else {
                AccountObj acc = params[0];
                return AccountManager.getInstance(mContext).createAccount(acc);
            }
        }

        @Override
        protected void onPostExecute(JSONObject res) {
            super.onPostExecute(res);
            // A null response or a detached fragment ends the chain here, leaving any visible
            // progress bar as it is.
            if (!mAttached || res == null)
                return;

            try {
                status = res.getInt("status");
                // -10 is accepted as well, then the account is logged in
                if (status != ErrorCode.EC_ACCOUNT_ALREADY_EXIST && status < 0) {
                    return;
                }

                // The Facebook login account is rebuilt from static fields and saved preferences.
                // The app id comes from the app's own string resource, not from the access token.
                if(res.has("facebook_user_id")) {
                    AccountObj acc = new AccountObj();
                    acc.email = FacebookUtil.sUserEmail;
                    acc.nickname = FacebookUtil.sUserNickname;
                    acc.isFacebookLogin = true;
                    acc.facebook_appid = mContext.getResources().getString(R.string.app_id);
                    acc.facebook_token = SettingsPreference.getInstance(mContext).getFacebookToken();
                    acc.facebook_user_id = SettingsPreference.getInstance(mContext).getFacebookUserId();

                    new LoginTask().execute(acc);

                    mUi.facebook_progress.setProgress(3);
                }
                else if(res.has("google_user_id")) {
                    AccountObj acc = new AccountObj();
                    acc.email = GoogleUtility.sUserEmail;
                    acc.nickname = GoogleUtility.sUserNickname;
                    acc.isGooglePlusLogin = true;
                    acc.google_token = SettingsPreference.getInstance(mContext).getGoogleToken();
                    acc.google_user_id = SettingsPreference.getInstance(mContext).getGoogleUserId();

                    new LoginTask().execute(acc);
                    mUi.google_plus_progress.setProgress(3);
                }
                else {
                    // The email path reads the fields again at this moment, so edits made while
                    // registration was running are what gets logged in.
                    AccountObj acc = new AccountObj();
                    acc.email = mUi.email.getText().toString();
                    acc.password = mUi.password.getText().toString();
                    new LoginTask().execute(acc);

                    mUi.progress.setProgress(1);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Call before the dialog completes a login. LoginTask reads mNext only after a successful
     * login.
     */
    public void setNext(int next) {
        mNext = next;
    }
}
