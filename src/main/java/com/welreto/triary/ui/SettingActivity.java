/*
 * Shows the account settings screen: the signed-in email, a change-password dialog, links to the
 * terms and about pages, and logout. Each onResume builds a fresh Ui holder that looks up the
 * views and attaches their listeners; the rows for an email/password account appear only when
 * StatusCtl.sLoginMode is neither GOOGLEPLUS nor FACEBOOK. The email is cached in a static field
 * and, when empty, read from SettingsPreference by a background UiTask. A password change starts
 * AccountManagerThread off the main thread, and its reply comes back through SettingHandler, which
 * shows a toast and closes the progress dialog. Logout clears the login state, the social sign-ins
 * and the user data, then finishes the activity.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.config.StatusCtl.LOGIN_MODE;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.webctl.AccountManagerThread;
import com.welreto.triary.webctl.AccountObj;
import com.welreto.triary.webctl.ErrorCode;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener{
	private static final String LOG_TAG = "SettingActivity";

	private static final int TASK_UPDATE_PASSWORD = 0;

	/**
	 * Set to true on every onPause; nothing in this class reads it or resets it to false.
	 */
	public static boolean sFinishSettingActivity = false;
	
	/**
	 * Static, so the email outlives this activity instance and later visits can show it without
	 * reading preferences again; doLogout resets it to empty, which makes the next initMail fetch
	 * it again.
	 */
	private static String sMail = "";     //Whole Lifecycle

	//UI relative
	private Ui mUIComponent;
	/**
	 * Passed to AccountManagerThread as its callback target; it was created on the main thread in
	 * onCreate, so replies are handled there.
	 */
	private SettingHandler mHandler;
	private ProgressDialog mProgressDialog;

	//child thread
	private UiTask mUiTask;

	/**
	 * Same object as this activity, kept so anonymous listeners and worker threads can reach it
	 * without SettingActivity.this.
	 */
	private Context mContext;

	/**
	 * Built in onCreate with the Plus API and login scope; doLogout uses it to clear and revoke
	 * the Google+ account only when it reports connected.
	 */
	private GoogleApiClient mGoogleApiClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Initializes the Facebook SDK before AppEventsLogger in onResume and LoginManager in
		// doLogout use it.
		FacebookSdk.sdkInitialize(getApplicationContext());

		mHandler = new SettingHandler(this);
		mProgressDialog = new ProgressDialog(this);
		mUiTask = new UiTask();
		mContext = this;

		// 建立 GoogleApiClient。
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.build();

		// getSupportActionBar() can return null when the theme has no action bar, so the up arrow
		// is enabled only when a bar exists; its press arrives as android.R.id.home in
		// onOptionsItemSelected.
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("");
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this);
		
		//reset ui
		mUIComponent = new Ui();
		// The new Ui re-reads the login mode and re-attaches every listener on each resume, and
		// its initMail restarts the email fetch that onPause cancelled if sMail is still empty.
		initUI();
	}

	private void initUI() {
		mUIComponent.initUiBehavior();
	}

	public ProgressDialog getmProgressDialog() {
		return mProgressDialog;
	}

	/**
	 * Resets the shared dialog for a task: a cancelable spinner with the refresh title and
	 * message, then a message for the type. Example: TASK_UPDATE_PASSWORD is 0, so case 0 replaces
	 * the refresh message with the update-password text; any other type keeps the refresh message.
	 */
	private void initProgressDialog(int type){
		mProgressDialog.setCancelable(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(R.string.profile_refreshing);
		mProgressDialog.setMessage(getResources().getString(R.string.profile_refreshing_message));
		switch (type) {
			case TASK_UPDATE_PASSWORD:
				mProgressDialog.setMessage(getResources().getString(R.string.settings_update_passwor));
				break;
			default:
				break;

		}
	}

	/**
	 * Holds the activity only through a WeakReference, so a pending reply does not keep a finished
	 * activity alive; msg.obj is read as a JSONObject with an int "status".
	 */
	private static class SettingHandler extends Handler {
		private WeakReference<Activity> mActivity;

		public SettingHandler(Activity activity)
		{
			mActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SettingActivity activity = (SettingActivity)mActivity.get();
			// The activity may already be gone when the reply arrives.
			if(activity == null)
				return;
			// Defaults to failure, so a null obj or a JSON without a readable status shows the
			// failure toast.
			int status = ErrorCode.EC_FAIL;

			//parse web result status
			try{
				if(msg.obj != null)
				{
					// An obj that is not a JSONObject throws ClassCastException here; it is caught
					// below and status stays EC_FAIL.
					status = ((JSONObject) msg.obj).getInt("status");
				}
			}catch(Exception e){
				// logging itself may fail, e.g. on a null message
				try{
					Log.e(LOG_TAG, e.getMessage());
				}catch(Exception logError){
					Log.e(LOG_TAG, logError.getMessage());
					// Only when even logging fails is the dialog closed and the reply dropped;
					// otherwise handling goes on with status still EC_FAIL.
					activity.getmProgressDialog().cancel();
					return;
				}
			}

			//modify ui
			try{
				switch (msg.what) {
					case 3: // password update finished
						// Any status other than EC_SUCCESS, including the EC_FAIL default, is
						// reported as a connection failure.
						if(status == ErrorCode.EC_SUCCESS)
							Toast.makeText(activity.getApplicationContext(), R.string.update_password_success, Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(activity.getApplicationContext(), R.string.connectfailed, Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
				// Runs for every message type, not only case 3, so any reply closes a spinner that
				// is still showing.
				if(activity.getmProgressDialog().isShowing())
					activity.getmProgressDialog().cancel();
			}catch(Exception e){
				Log.e(LOG_TAG, e.getMessage());
				activity.getmProgressDialog().cancel();
			}

		}
	}

	/* ---------------------Child class---------------------*/
	private class Ui{
		//account info
		RelativeLayout mailLayout;
		LinearLayout changePassword;
		LinearLayout terms;
		LinearLayout about;
		TextView email;
		TextView aboutText;
		TextView logout;
		TextView basic;
		
		View divider_email;
		View divider_password;
		View empty;
		
		/**
		 * The views are looked up at construction, so the layout must already be set; onCreate
		 * calls setContentView before onResume creates a Ui.
		 */
		public Ui()
		{
			initUi();
		}

		private void initUi(){
			mailLayout = (RelativeLayout)findViewById(R.id.setting_email_layout);
			changePassword = (LinearLayout)findViewById(R.id.settings_change_password);
			terms = (LinearLayout)findViewById(R.id.settings_terms);
			about = (LinearLayout)findViewById(R.id.settings_about);
			email = (TextView)findViewById(R.id.settings_email);
			aboutText = (TextView)findViewById(R.id.settings_about_text);
			logout = (TextView)findViewById(R.id.settings_textview_logout);
			basic = (TextView)findViewById(R.id.settings_basic);
			divider_email = findViewById(R.id.setting_divider_email);
			divider_password = findViewById(R.id.setting_divider_password);
			empty = findViewById(R.id.setting_empty);
		}

		/**
		 * The account rows are only ever made visible in these methods, never hidden again, so
		 * their starting visibility comes from the layout.
		 */
		private void initUiBehavior(){
			initChangePassword();
			initLogout();
			initTerms();
			initAbout();
			initMail();
			initBasic();
		}
		
		private void initBasic(){
			// Same login-mode test as initMail and initChangePassword: any mode other than
			// GOOGLEPLUS or FACEBOOK.
			if(StatusCtl.sLoginMode != LOGIN_MODE.GOOGLEPLUS && StatusCtl.sLoginMode != LOGIN_MODE.FACEBOOK)
			{
				basic.setVisibility(View.VISIBLE);
				divider_email.setVisibility(View.VISIBLE);
				divider_password.setVisibility(View.VISIBLE);
				empty.setVisibility(View.VISIBLE);
			}
		}

		private void initMail(){
			if(StatusCtl.sLoginMode != LOGIN_MODE.GOOGLEPLUS && StatusCtl.sLoginMode != LOGIN_MODE.FACEBOOK)
			{
				mailLayout.setVisibility(View.VISIBLE);
				email.setText(sMail);

				// Empty means not fetched yet or cleared by logout. A new UiTask is built each
				// time because an AsyncTask instance can be executed only once.
				if(sMail.length() == 0){
					mUiTask = new UiTask();
					mUiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}

		private void initAbout(){
			about.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/app/Home/About"));
					startActivity(i);
				}
			});
			try{
				// Appends the app's version name; if the package lookup throws, the title is shown
				// without a version.
				aboutText.setText(getResources().getString(R.string.settings_title_about_triary) + " v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			}catch(Exception e){
				e.printStackTrace();
				aboutText.setText(getResources().getString(R.string.settings_title_about_triary));
			}
		}

		private void initTerms(){
			terms.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appmaker.example/app/Terms.html"));
					startActivity(i);
				}
			});
		}

		private void initChangePassword(){
			if(StatusCtl.sLoginMode != LOGIN_MODE.GOOGLEPLUS && StatusCtl.sLoginMode != LOGIN_MODE.FACEBOOK)
			{
				changePassword.setVisibility(View.VISIBLE);
				changePassword.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						View layout = inflater.inflate(R.layout.change_password_dialog, (ViewGroup)findViewById(R.id.change_password_dialog));
						final EditText password = (EditText) layout.findViewById(R.id.change_password_dialog_password);
						final EditText password_confirm = (EditText) layout.findViewById(R.id.change_password_dialog_password_confirm);

						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(R.string.settings_change_password);

						builder.setView(layout);
						builder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final String p = password.getText().toString();
								String p_confirm = password_confirm.getText().toString();
								// Empty or mismatched entries only clear both fields and send
								// nothing; the positive button still closes the dialog.
								if(p.length() <= 0 || !p.equals(p_confirm)){
									password.setText("");
									password_confirm.setText("");
								}else{
									initProgressDialog(TASK_UPDATE_PASSWORD);
									mProgressDialog.show();
									// This thread only builds the request and starts
									// AccountManagerThread, whose result goes to mHandler; the
									// handler then shows the toast and cancels the spinner shown
									// just above.
									Thread thread = new Thread(new Runnable() {
										@Override
										public void run() {
											//web relative
											AccountObj acc = new AccountObj();
											acc.sessionKey = SettingsPreference.getInstance(mContext).getSessionKey();
											acc.password = p;
											AccountManagerThread amt = new AccountManagerThread(mContext, acc);
											amt.setCallBackHandler(mHandler);
											amt.setFuncType(AccountManagerThread.UPDATE_PASSWORD);
											amt.start();
										}
									});
									thread.start();
								}
							}
						});
						builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						builder.show();
					}
				});
			}
		}

		/**
		 * Logout goes through a confirmation dialog; only the positive button calls doLogout, and
		 * cancel does nothing.
		 */
		private void initLogout(){
			View.OnClickListener listener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(R.string.settings_check_logout);
					builder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doLogout();
						}
					});
					builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}
			};
			logout.setOnClickListener(listener);
		}
	}


	/**
	 * Reads the stored email off the main thread into the static sMail, then puts it in the email
	 * view of the current Ui.
	 */
	private class UiTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			sMail = SettingsPreference.getInstance(mContext).getEmail();
			return null;
		}

		@Override
		protected void onPostExecute(Void result){
			mUIComponent.email.setText(sMail);
		}
	}

	/* ---------------------LogOut---------------------*/
	private void doLogout() {
		// Cleared first so the next visit to settings reads the email again.
		sMail = "";

		StatusCtl.cleanLoginStatus();
		if(LoginManager.getInstance() != null)
			LoginManager.getInstance().logOut();
		// This check runs after cleanLoginStatus, so the Google+ branch is taken only if
		// sLoginMode is still GOOGLEPLUS at this point.
		if(StatusCtl.sLoginMode == LOGIN_MODE.GOOGLEPLUS)
		{
			if (mGoogleApiClient.isConnected()) {
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				mGoogleApiClient.disconnect();

				Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
						.setResultCallback(new ResultCallback<Status>() {
							@Override
							public void onResult(Status status) {
							}
						});
			}
		}
		// Removes the account's local data through the engine Factory before finishing back to the
		// parent screen.
		Factory.getInstance(mContext, this).cleanUserData();

		//back to parent activity
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//Handle the toolbar item behavior
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
			// The up arrow enabled in onCreate just finishes this activity.
			case android.R.id.home:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
		
		// Cancelling the email task means its onPostExecute does not run, so it cannot write into
		// mUIComponent after the pause; the next resume starts a new task if the email is still
		// empty.
		sFinishSettingActivity = true;
		if(mUiTask != null)
			mUiTask.cancel(true);
	}

	/**
	 * Needed by the connection callback interfaces; connect, suspend and failure events cause no
	 * action here.
	 */
	@Override
	public void onConnected(Bundle bundle) {

	}

	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}
}
