/*
 * Shows a user's profile: a collapsing header with avatar and nickname over a three-page tab
 * pager. The pager holds an about-me page and two tour lists. The user id comes from the intent or
 * from Factory. Cached Factory data is used for the local user; otherwise GetUserInfoTask fetches
 * it and calls updateUI when done. For the local user, tapping the avatar runs camera or gallery,
 * then crop, then upload through AccountManagerThread. ProfileHandler handles the upload reply,
 * stores the bitmap on a worker thread and then posts to itself to finish on the main thread. The
 * two static URIs carry the image between these steps.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.engine.UserInfo;
import com.welreto.triary.property.PropertyDefine;
import com.welreto.triary.rest.Http;
import com.welreto.triary.util.Utility;
import com.welreto.triary.view.RoundedImageView;
import com.welreto.triary.webctl.AccountManagerThread;
import com.welreto.triary.webctl.AccountObj;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Hosted fragments cast the activity to their listener interface in onAttach, so it must implement
 * both even though onFragmentInteraction does nothing.
 */
public class ProfileActivity extends AppCompatActivity
        implements ProfileTourListFragment.OnFragmentInteractionListener,
                   AboutMeFragment.OnFragmentInteractionListener{

    private static final String LOG_TAG = "ProfileActivity";

    /**
     * The request codes are matched in onActivityResult's switch and must stay distinct from each
     * other and from Crop.REQUEST_CROP; TASK_UPLOAD_AVATAR is only a progress-dialog mode.
     */
    private static final int TASK_UPLOAD_AVATAR = 0;
    /**
     * getItem maps position 0 to the about-me page and every other position to a tour list, but
     * getPageTitle only has titles for 0 to 2, so a larger count gives null titles.
     */
    private static final int NUMBER_OF_TABS     = 3;
    private static final int PICK_FROM_CAMERA   = 1;

    private static final int PICK_FROM_FILE = 3;

    /**
     * Static, so the capture source and crop target are shared by every instance of this activity
     * while the process lives. onActivityResult reads them after the camera or cropper returns;
     * the saved instance state carries them into an activity recreated in a new process.
     */
    private static Uri sImageCaptureUri   = null;
    private static Uri sOutputImageUri    = null;

    private SectionsPagerAdapter mSectionsPagerAdapter;

    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private TabLayout tabs;
    private CollapsingToolbarLayout mColToolbar;

    /**
     * Either replaced with Factory's cached object in onCreate or filled in place by
     * GetUserInfoTask on its background thread.
     */
    public UserInfo mUserInfo = new UserInfo();
    /**
     * Passed both to the info fetch and to every tab fragment, so all pages show the same user.
     */
    private String mUserID = "";

    private ImageLoader mImageLoader;
    public RoundedImageView mProfileImage;

    private Activity mActivity;

    // 主要用來接在外面被取回來的頭像 (還沒被存取)
    private Bitmap mAvatarImage;

    /**
     * Stays null when onCreate used cached user info, which also means onStop and onResume have
     * nothing to cancel or restart.
     */
    private GetUserInfoTask mTask;

    private ProgressDialog mProgressDialog;

    public static final String BUNDLE_TAG_LOCAL_USER = "local user";
    public static final String BUNDLE_TAG_ID = "id";

    /**
     * Defaults to true when the extra is absent; gates the avatar picker, the options menu and the
     * Factory cache shortcut.
     */
    private boolean mIsLocalUser = true;

    private ProfileHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the URIs written in onSaveInstanceState, so a crop or upload result can still
        // be handled after the process was killed while the camera app was in front.
        if (savedInstanceState != null) {
            sImageCaptureUri = savedInstanceState.getParcelable("image_capture_uri");
            sOutputImageUri  = savedInstanceState.getParcelable("output_image_uri");
        }

        Intent intent = getIntent();

        // With no id extra, the profile shown is the logged-in user's, with the uid taken from
        // Factory.
        if ( null != intent.getStringExtra(BUNDLE_TAG_ID))
            mUserID = intent.getStringExtra(BUNDLE_TAG_ID);
        else {
            Factory factory = Factory.getInstance(this , this);
            mUserID = factory.getUserUid();
        }

        mIsLocalUser = intent.getBooleanExtra(BUNDLE_TAG_LOCAL_USER , true);

        // Must come before initView, which looks up views in this layout.
        setContentView(R.layout.profile);

        mActivity = this;
        // Created on the main thread here, so messages posted from worker threads are handled on
        // the main thread.
        mHandler  = new ProfileHandler(this);

        initView();

        // 先判斷有沒有抓到 如果有就還是自己的Profile
        // 沒抓到 就去執行取得User Info的工作
        if ( mIsLocalUser && Factory.isFinishLoading() )
            mUserInfo = Factory.getUserInfo();
        else {
            // Also taken for the local user before Factory finishes loading.
            mTask = new GetUserInfoTask(this , mUserID);
            mTask.execute();
        }
    }

    /**
     * Wires the toolbar, the pager and its tabs, and the shared progress dialog. For the local
     * user it also installs the avatar picker dialog.
     */
    private void initView() {
        mImageLoader  = ImageLoader.getInstance();
        mProfileImage = (RoundedImageView) findViewById(R.id.profile_avatar);
        mToolbar      = (Toolbar) findViewById(R.id.profile_toolbar_layout);
        setSupportActionBar(mToolbar);

        // Pages are created lazily through getItem when the pager first needs them.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = (ViewPager) findViewById(R.id.profile_pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(0);

        tabs = (TabLayout) findViewById(R.id.profile_sliddingtabs);
        // Tab labels come from the adapter's getPageTitle.
        tabs.setupWithViewPager(mViewPager);

        mColToolbar = (CollapsingToolbarLayout) findViewById(R.id.tp_collapsing_toolbar);
        mColToolbar.setExpandedTitleTextAppearance(R.style.ProfileExpandedAppBar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // One dialog is reused for every task; initProgressDialog reconfigures it before each
        // show.
        mProgressDialog = new ProgressDialog(this);

        // Only the local user may change the avatar; for anyone else taps on the image are
        // ignored.
        if (mIsLocalUser) {
            mProfileImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final String[] items = new String[] {"Take from camera", "Select from gallery"};
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item, items);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    builder.setTitle("Select Image");
                    builder.setAdapter(adapter,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Index 0 is the first entry of items, the camera; any other index
                            // opens the gallery.
                            if (item == 0) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // The current time makes each capture a new file, such as
                                // tmp_avatar_1700000000000.jpg. The tmp_avatar_ prefix is what
                                // deleteTmpAvatar checks before deleting.
                                sImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                                        "tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg"));

                                intent.putExtra(MediaStore.EXTRA_OUTPUT, sImageCaptureUri);

                                // Catches, for example, ActivityNotFoundException when no app
                                // handles the capture intent, and shows a toast instead of
                                // crashing.
                                try {

                                    intent.putExtra("return-data", true);

                                    startActivityForResult(intent, PICK_FROM_CAMERA);

                                } catch (Exception e) {

                                    e.printStackTrace();
                                    Toast.makeText(mActivity, R.string.camera_unavailable, Toast.LENGTH_SHORT).show();

                                }

                            } else {
                                Intent intent = new Intent();

                                intent.setType("image/*");
                                intent.setAction(Intent.ACTION_GET_CONTENT);

                                // The chooser result comes back under PICK_FROM_FILE, with the
                                // picked image's URI in the result intent's data.
                                startActivityForResult(Intent.createChooser(intent,"Complete action using"), PICK_FROM_FILE);

                            }

                        }

                    } );

                    final AlertDialog dialog = builder.create();

                    dialog.show();

                }

            });
        }else
            mProfileImage.setClickable(false);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not return from this method, so the code below still runs.
        if (!StatusCtl.IsLoggedIn)
            finish();

        // Covers cached or already-fetched data, including returning from another screen.
        if (mUserInfo.hasSetData())
            updateUI();
        // A fetch that onStop cancelled before it filled user info starts again.
        else if (mTask != null && mTask.isCancelled()) {
            mTask = new GetUserInfoTask(this , mUserID);
            mTask.execute();
        }
    }

    /**
     * Camera and gallery results both go to doCrop, which needs sImageCaptureUri set. The crop
     * result starts the upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker, camera or cropper was cancelled
        if (resultCode != RESULT_OK)
            return;

        switch (requestCode) {
            case PICK_FROM_CAMERA:
                doCrop();

                break;
            case PICK_FROM_FILE:

                // The picked image replaces the camera URI as the crop source.
                sImageCaptureUri = data.getData();

                doCrop();
                break;

            case Crop.REQUEST_CROP: {
                // The dialog stays up until ProfileHandler cancels it after the upload and store
                // steps.
                initProgressDialog(TASK_UPLOAD_AVATAR);

                mProgressDialog.show();

                // Decodes the crop output file, which doCrop always places at the same cache path.
                mAvatarImage = BitmapFactory.decodeFile(sOutputImageUri.getPath());

                // Runs on its own thread and reads sImageCaptureUri, whose file the crop has
                // already consumed; only a camera file is removed.
                deleteTmpAvatar();
                // 將裁切完的頭像轉成 base64
                String base64 =  Utility.convertBitmapToBase64(mAvatarImage);

                // 更新
                AccountObj acc = new AccountObj();
                acc.base64Img  = base64;
                // The stored session key is sent with the upload.
                acc.sessionKey = SettingsPreference.getInstance(this).getSessionKey();

                // The reply reaches ProfileHandler, which handles it under MSG_UPLOAD_AVATAR.
                AccountManagerThread amt = new AccountManagerThread(this, acc);
                amt.setCallBackHandler(mHandler);
                amt.setFuncType(AccountManagerThread.UPLOAD_AVATAR);
                amt.start();

                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the static URIs so the camera-then-crop sequence survives the activity being
        // recreated.
        outState.putParcelable("image_capture_uri", sImageCaptureUri);
        outState.putParcelable("output_image_uri", sOutputImageUri);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Used by ProfileHandler to close the dialog once a reply is handled.
     */
    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    private void initProgressDialog(int task) {
        // When cancellable, the user can dismiss the dialog with back, but the upload thread keeps
        // running.
        mProgressDialog.setCancelable(true);

        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mProgressDialog.setTitle(R.string.profile_refreshing);

        // Any other task code keeps the message from the previous show.
        switch (task) {
            case TASK_UPLOAD_AVATAR:
                mProgressDialog.setMessage(getResources().getString(R.string.settings_update_avatar_message));
                break;
        }

    }

    /**
     * Removes the camera's temporary crop source file on a worker thread; failures are only
     * logged. A picked gallery file is the user's own and stays.
     */
    private void deleteTmpAvatar() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    File f = new File(sImageCaptureUri.getPath());

                    // The prefix check limits deletion to files created by the camera branch.
                    if (f.exists() && f.getName().startsWith("tmp_avatar_"))
                        f.delete();

                } catch (Exception e) {
                    Log.d(LOG_TAG, "Exception in deleteTmpAvatar()" + e.getMessage());
                }
            }
        });

        thread.start();
    }

    /**
     * Shows the avatar URL and nickname. It also sends a local "update profile" broadcast;
     * receivers must register that exact action string.
     */
    private void updateUI() {

        mImageLoader.displayImage(mUserInfo.getAvatarUrl(), mProfileImage);
        mColToolbar.setTitle(mUserInfo.getNickName());

        Intent intent = new Intent("update profile");

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Only the local user gets the menu with its settings entry; returning true still shows an
        // empty menu for others.
        if (mIsLocalUser)
            getMenuInflater().inflate(R.menu.profile, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        switch (id) {
            // The up arrow enabled in initView simply closes the profile.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_settings:
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), SettingActivity.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Tracks the page the pager last made primary, for getCurrentFragment callers.
         */
        private Fragment mCurrentFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 1 and 2 are passed on as the tab mode, which the fragment maps to
            // Achievement and Collection.
            if (position == 0)
                return AboutMeFragment.newInstance(mUserID , mIsLocalUser);
            else
                return ProfileTourListFragment.newInstance(position , mUserID , mIsLocalUser);

        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // The casts mirror getItem's mapping; changing one without the other would throw
            // ClassCastException.
            if (position == 0) {
                if (mCurrentFragment != object)
                    mCurrentFragment = (AboutMeFragment) object;
            }
            else{
                if (mCurrentFragment != object)
                    mCurrentFragment = (ProfileTourListFragment) object;
            }

            super.setPrimaryItem(container, position, object);

        }

        @Override
        public int getCount() {
            return NUMBER_OF_TABS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device's default locale.
            Locale l = Locale.getDefault();

            switch (position) {
                case 0:
                    return getString(R.string.profile_about_me).toUpperCase(l);
                case 1:
                    return getString(R.string.profile_achievement).toUpperCase(l);
                case 2:
                    return getString(R.string.profile_collection).toUpperCase(l);
            }

            return null;
        }

    }

    /**
     * Each crop writes to the same cache file, "cropped". A square crop is requested, and its
     * result returns under Crop.REQUEST_CROP.
     */
    private void doCrop() {
        sOutputImageUri = Uri.fromFile(new File(getCacheDir(), "cropped"));

        Crop.of(sImageCaptureUri, sOutputImageUri).asSquare().start(this) ;

    }

    /**
     * Fetches the profile on a background thread and applies it in onPostExecute on the main
     * thread. AsyncTask skips onPostExecute after cancel, which is what onStop relies on.
     */
    private static class GetUserInfoTask extends AsyncTask<Void , Void , Void >{

        private ProfileActivity mActivity;
        private String mUserID = "";

        public GetUserInfoTask(ProfileActivity activity , String userID) {
            mActivity = activity;
            mUserID = userID;
        }

        @Override
        protected Void doInBackground(Void... params) {

            getUserInfo();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Redraws even on failure; the toast appears only when user info is still unset.
            mActivity.updateUI();
            if (!mActivity.mUserInfo.hasSetData())
                Toast.makeText(mActivity, R.string.connectfailed, Toast.LENGTH_SHORT).show();
        }

        private void getUserInfo() {
            JSONObject res;
            JSONObject req = new JSONObject();

            // Builds a POST to the stored HTTPS base plus travelapi/User.svc/GetUserInfo, with a
            // JSON body of session_key and uid.
            String server = SettingsPreference.getInstance(mActivity).getHttpsWebServiceSite()
                    + "travelapi/User.svc/";

            try {
                req.put("session_key", SettingsPreference.getInstance(mActivity).getSessionKey());
                req.put("uid" , mUserID);

                Http http   = new Http();
                res = http.Request(server + "GetUserInfo" , Http.HTTP_REQUEST_METHOD.POST , req.toString());

                // Network or JSON failures are logged and leave mUserInfo unchanged;
                // onPostExecute still redraws and says the connection failed.
                getDataFromJson(res);
            } catch (Exception e) {
                Log.e(LOG_TAG , e.getMessage());
            }
        }

        /**
         * Reads the "user" object. id and nick_name are required: if either is missing, a
         * JSONException is logged, although setUserID has already run when only nick_name is
         * absent. An empty id leaves user info untouched. The remaining fields are set only if
         * present.
         */
        private void getDataFromJson(JSONObject res) {
            try {
                JSONObject userData = res.getJSONObject("user");

                String uid = userData.getString("id");

                if (uid.length() != 0) {
                    mActivity.mUserInfo.setUserID(uid);
                    mActivity.mUserInfo.setUserNickName(userData.getString("nick_name"));

                    if (userData.has("avatar_url")) mActivity.mUserInfo.setAvatarUrl(userData.getString("avatar_url"));

                    if (userData.has("gender")) mActivity.mUserInfo.setSexuality(userData.getString("gender"));

                    if (userData.has("current_city")) mActivity.mUserInfo.setCurrentCity(userData.getString("current_city"));

                    if (userData.has("hometown")) mActivity.mUserInfo.setHometown(userData.getString("hometown"));

                    if (userData.has("birthday")) mActivity.mUserInfo.setBirthday(userData.getString("birthday"));

                }
            } catch (Exception e) {
                Log.e(LOG_TAG , e.getMessage());
            }
        }
    }

    /**
     * Holds the activity weakly so queued upload replies don't keep a closed activity in memory.
     */
    private static class ProfileHandler extends Handler {

        private WeakReference<ProfileActivity> mActivity;
        /**
         * Self-reference the worker runnable uses to post MSG_STORE_AVATAR back to this handler.
         */
        private ProfileHandler mHandler;

        public ProfileHandler(ProfileActivity activity) {
            mActivity = new WeakReference<ProfileActivity>(activity);
            mHandler  = this;
        }

        @Override
        public void handleMessage(Message msg) {

            ProfileActivity activity = mActivity.get();
            // The activity may already be gone when the reply arrives.
            if (activity == null)
                return;

            // Stays -1 when msg.obj is null or has no status, so anything but an explicit 0 counts
            // as failure.
            int response = -1;

            try {
                try {
                    if (null != msg.obj)
                        response = ((JSONObject)msg.obj).getInt("status");

                } catch (Exception e) {
                    Log.e(LOG_TAG, e.getMessage());
                }

                switch (msg.what) {

                    case PropertyDefine.MSG_UPLOAD_AVATAR: {
                        if (response != 0) {
                            Toast.makeText(activity.getApplicationContext(),R.string.connectfailed, Toast.LENGTH_SHORT).show();

                            break;
                        }

                        // Saving the bitmap runs off the main thread. The return skips closing the
                        // dialog, which stays until MSG_STORE_AVATAR arrives.
                        Thread th = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                Utility.storeAvatarImage(activity.getAvatarImage(), activity);

                                Message msg = new Message();
                                msg.what = PropertyDefine.MSG_STORE_AVATAR;
                                mHandler.sendMessage(msg);

                            }

                        });

                        th.start();

                        return;
                    }

                    case PropertyDefine.MSG_STORE_AVATAR: {
                        // Factory gets the new bitmap first, and the image view is then set from
                        // Factory's copy.
                        Factory.setUserAvatar(activity.getAvatarImage());
                        Factory.getInstance(activity.getApplicationContext(), activity);
                        activity.mProfileImage.setImageBitmap(Factory.getUserAvatar());

                        Toast.makeText(activity.getApplicationContext(), R.string.upload_avatar_success, Toast.LENGTH_SHORT).show();

                        break;
                    }
                }

                // Reached after a failed upload (break) or after the store finished.
                if (activity.getProgressDialog().isShowing())
                    activity.getProgressDialog().cancel();

            } catch (Exception e) {
                Log.e(LOG_TAG , e.getMessage());

                // Any exception while handling a reply also closes the dialog, so it is not left
                // spinning.
                activity.getProgressDialog().cancel();
            }
        }

    }

    /**
     * The cropped bitmap decoded in onActivityResult; ProfileHandler reads it to store it and
     * update Factory.
     */
    public Bitmap getAvatarImage() {
        return mAvatarImage;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops a pending profile fetch so its result isn't applied after the screen is no longer
        // visible; onResume starts it again.
        if (mTask != null)
            mTask.cancel(true);
    }
}
