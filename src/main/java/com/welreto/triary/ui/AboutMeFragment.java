/*
 * Shows the profile fields of the host ProfileActivity (nickname, sex, current city, hometown and
 * birthday) as rows in a RecyclerView, and lets the local user edit them. A tap on an editable row
 * opens a dialog. The chosen value is kept in one of the mTemp fields and sent with the stored
 * session key through an AccountManagerThread, whose callback goes to AboutMeHandler. On a reply
 * with status 0, the handler copies the pending value into Factory, refreshes the adapter and
 * shows a toast; in most cases it also closes the shared progress dialog. City and hometown values
 * arrive as local broadcasts, which are received only between onResume and onPause.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.engine.Factory;
import com.welreto.triary.property.PropertyDefine;
import com.welreto.triary.webctl.AccountManagerThread;
import com.welreto.triary.webctl.AccountObj;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * The host activity must be a ProfileActivity, because onCreate casts to it, and it must also
 * implement OnFragmentInteractionListener, because onAttach casts to it. Otherwise attaching or
 * creating the fragment throws ClassCastException.
 */
public class AboutMeFragment extends Fragment {
    private static final String ARG_USER_ID = "UserID";
    private static final String ARG_LOCAL_USER = "LocalUser";

    /**
     * Holds the label "Male" or "Female" from the sex dialog, not the "M"/"F" code that is sent,
     * so a successful reply stores the label in Factory.
     */
    private String mTempSex = "";

    private static final String LOG_TAG = "AboutMeFragment";
    /**
     * Stays true when the fragment has no arguments, so rows are editable unless newInstance
     * explicitly passed false.
     */
    private boolean mIsLocalUser = true;
    /**
     * Set in onCreate. The adapter's title array and every dialog use it, so the adapter must not
     * be built before onCreate has run.
     */
    private ProfileActivity mActivity;
    private Ui mUIComponent;

    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper and
     * may touch views and dialogs.
     */
    private AboutMeHandler mHandler;

    /**
     * The TASK_ constants only pick the message text in initProgressDialog. They are separate from
     * the PropertyDefine codes the handler switches on.
     */
    private static final int TASK_UPDATE_NICKNAME = 0;

    private static final int TASK_UPDATE_SEXUALITY = 1;
    private String mTempNickname = "";
    private static final int TASK_UPDATE_CURRENT_CITY = 2;
    private String mTempCurCity = "";
    private static final int TASK_UPDATE_HOMETOWN = 3;
    private String mTempHometown = "";

    private static final int TASK_UPDATE_BIRTHDAY = 4;
    /**
     * Unlike the other pending values, this starts as null, so a birthday success reply that came
     * before any date was picked would pass null to Factory.
     */
    private String mTempBirthday;
    /**
     * A single dialog shared by every update type. Whichever request is started last sets its
     * message, and the first callback that reaches the handler closes it.
     */
    private ProgressDialog mProgressDialog;

    private OnFragmentInteractionListener mListener;

    /**
     * Created by Ui.initUi during onCreateView. updateUI and the handler call notifyDataSetChanged
     * on it, so both rely on the view having been created.
     */
    public BaseInfoAdapter mAdapter;



    public AboutMeFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the arguments into a Bundle so they survive the fragment being recreated by the
     * system. Only the local-user flag is read back, in onCreate.
     */
    public static AboutMeFragment newInstance(String userID, boolean isLocalUser) {
        AboutMeFragment fragment = new AboutMeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userID);
        args.putBoolean(ARG_LOCAL_USER, isLocalUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mIsLocalUser = getArguments().getBoolean(ARG_LOCAL_USER);
        }
        mActivity = (ProfileActivity)getActivity();
        // Passing this wraps the fragment in a weak reference, so queued replies do not keep a
        // destroyed fragment alive.
        mHandler = new AboutMeHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_about_me, container, false);
        mUIComponent = new Ui(view);
        // The progress dialog is bound to the activity and is built here, so initProgressDialog
        // and show work only after the view exists.
        mProgressDialog = new ProgressDialog(getActivity());
        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails fast when the host does not implement the callback; the rethrown
            // exception names the offending activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so city broadcasts sent while the screen is
        // paused are not delivered here.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the rows first, because profile data may have changed while no receiver was
        // registered.
        updateUI();
        IntentFilter filter = new IntentFilter();
        filter.addAction("update current city");
        filter.addAction("update hometown");
        filter.addAction("update profile");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, filter);
    }

    /**
     * Dispatches on the action string. Both city actions go to updateCity with the action passed
     * along, and updateCity uses it to pick the field to send. Any other action is ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "update profile":
                    updateUI();
                    break;
                case "update current city":
                    // The new value is read from the "city" extra; if the sender omits it, null is
                    // passed through as the city.
                    updateCity(intent.getStringExtra("city"), intent.getAction());
                    break;
                case "update hometown":
                    updateCity(intent.getStringExtra("city"), intent.getAction());
                    break;
            }

        }
    };

    private void updateUI() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Uses the action three times: to set the progress message and pending field, to fill the
     * matching AccountObj field, and to pick the request type. For example, "update hometown" sets
     * mTempHometown and acc.hometown and selects UPDATE_HOMETOWN. It runs on the main thread from
     * the receiver and starts the request thread directly.
     */
    public void updateCity(String city, String action) {

        if (action.equals("update current city")) {
            initProgressDialog(TASK_UPDATE_CURRENT_CITY);
            mTempCurCity = city;
        } else if (action.equals("update hometown")) {
            initProgressDialog(TASK_UPDATE_HOMETOWN);
            mTempHometown = city;
        }
        // The show call is guarded because the dialog may already be up from an earlier update
        // that has not been answered yet.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
        // Only the session key and one location field are filled in, so this request carries just
        // that one change.
        AccountObj acc = new AccountObj();
        acc.sessionKey = SettingsPreference.getInstance(mActivity).getSessionKey();
        if (action.equals("update current city")) {
            acc.current_city = city;
        } else if (action.equals("update hometown")) {
            acc.hometown = city;
        }
        AccountManagerThread amt = new AccountManagerThread(mActivity, acc);
        amt.setCallBackHandler(mHandler);
        if (action.equals("update current city")) {
            amt.setFuncType(AccountManagerThread.UPDATE_CURRENT_CITY);
        } else if (action.equals("update hometown")) {
            amt.setFuncType(AccountManagerThread.UPDATE_HOMETOWN);
        }

        amt.start();
    }


    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private class Ui {
        private View parent;
        RecyclerView recyclerView;

        public Ui(View view) {
            parent = view;
            initUi();
        }

        private void initUi() {
            mAdapter = new BaseInfoAdapter();
            recyclerView = (RecyclerView) parent.findViewById(R.id.about_me_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
            recyclerView.setAdapter(mAdapter);
        }


    }

    /**
     * Sets the common title and a default refreshing message, then replaces the message according
     * to the task. A task value outside the five constants keeps the default. Cancelable is true,
     * so the user can dismiss the spinner while the request is still running.
     */
    private void initProgressDialog(int task) {
        mProgressDialog.setCancelable(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(R.string.profile_refreshing);
        mProgressDialog.setMessage(getResources().getString(R.string.profile_refreshing_message));
        switch (task) {
            case TASK_UPDATE_NICKNAME:
                mProgressDialog.setMessage(getResources().getString(R.string.settings_update_nickname_message));
                break;
            case TASK_UPDATE_SEXUALITY:
                mProgressDialog.setMessage(getResources().getString(R.string.settings_update_sex));
                break;
            case TASK_UPDATE_CURRENT_CITY:
                mProgressDialog.setMessage(getResources().getString(R.string.settings_update_current_city));
                break;
            case TASK_UPDATE_HOMETOWN:
                mProgressDialog.setMessage(getResources().getString(R.string.settings_update_hometown));
                break;
            case TASK_UPDATE_BIRTHDAY:
                mProgressDialog.setMessage(getResources().getString(R.string.settings_update_birthday));
        }

    }

    private ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    /**
     * These accessors let the static AboutMeHandler read the pending values through its weak
     * reference once a reply arrives.
     */
    private String getTempSex() {
        return mTempSex;
    }

    private String getTempNickname() {
        return mTempNickname;
    }

    private String getTempCurCity() {
        return mTempCurCity;
    }

    private String getTempHometown() {
        return mTempHometown;
    }

    private String getTempBirthday() {
        return mTempBirthday;
    }

    /**
     * Has one row per entry of mTitleList. The row position decides which profile field is shown
     * and which editor a tap opens.
     */
    public class BaseInfoAdapter extends RecyclerView.Adapter<BaseInfoAdapter.BaseInfoViewHolder> {

        private static final int INDEX_NICKNAME = 0;
        private static final int INDEX_GENDER = 1;
        private static final int INDEX_CURRENT_CITY =  2;
        private static final int INDEX_HOMETOWN = 3;
        private static final int INDEX_BIRTHDAY = 4;

        /**
         * The order of these titles must match the INDEX_ constants, because onBindViewHolder uses
         * the position both to index this array and to choose the field.
         */
        private String[] mTitleList = {mActivity.getResources().getString(R.string.settings_profile_nickname),
                mActivity.getResources().getString(R.string.settings_profile_sex),
                mActivity.getResources().getString(R.string.settings_current_city),
                mActivity.getResources().getString(R.string.settings_hometown),
                mActivity.getResources().getString(R.string.settings_birthday)};



        @Override
        public BaseInfoViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.base_info_recyclerview, parent, false);
            return new BaseInfoViewHolder(mActivity, view);
        }

        @Override
        public void onBindViewHolder(BaseInfoViewHolder holder, int i) {

            holder.title.setText(mTitleList[i]);
            switch (i) {
                case INDEX_NICKNAME:
                    // Content text is set only when the activity's user info reports data.
                    // Otherwise the row shows only its title and the content view keeps whatever
                    // text it already had.
                    if (mActivity.mUserInfo.hasSetData()) {
                        holder.content.setText(mActivity.mUserInfo.getNickName());
                    }
                    // Click listeners are attached only for the local user, so the rows of another
                    // user's profile do nothing when tapped.
                    if (mIsLocalUser) {
                        initChangeNickname(holder.layout);
                    }
                    break;
                case INDEX_GENDER:
                    if (mActivity.mUserInfo.hasSetData()) {
                        holder.content.setText(mActivity.mUserInfo.getSexuality());
                    }
                    if (mIsLocalUser) {
                        initChangeSex(holder.layout);
                    }
                    break;
                case INDEX_CURRENT_CITY:
                    if (mActivity.mUserInfo.hasSetData()) {
                        holder.content.setText(mActivity.mUserInfo.getCurrentCity());
                    }
                    if (mIsLocalUser) {
                        initChangeCurrentCity(holder.layout);
                    }
                    break;
                case INDEX_HOMETOWN:
                    if (mActivity.mUserInfo.hasSetData()) {
                        holder.content.setText(mActivity.mUserInfo.getHometown());
                    }
                    if (mIsLocalUser) {
                        initChangeHomeTown(holder.layout);
                    }
                    break;
                case INDEX_BIRTHDAY:
                    if (mActivity.mUserInfo.hasSetData()) {
                        holder.content.setText(mActivity.mUserInfo.getBirthday());
                    }
                    if (mIsLocalUser) {
                        initChangeBirthday(holder.layout);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // Always five rows, because the count comes from the fixed title array.
            return mTitleList.length;
        }

        private void initChangeNickname(RelativeLayout layout) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.settings_change_nickname);
                    final EditText input = new EditText(mActivity);
                    // The returned instance is ignored. Only the static getter on the next line is
                    // used to prefill the field with the current nickname.
                    Factory.getInstance(mActivity, mActivity);
                    input.setText(Factory.getUserNickname());
                    builder.setView(input);
                    builder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String newNickname = input.getText().toString();
                            // A single digit selects the server index instead of renaming
                            if (newNickname.length() == 1) {
                                if (TextUtils.isDigitsOnly(newNickname)) {
                                    int index = Integer.parseInt(newNickname);
                                    SettingsPreference.getInstance(mActivity).setServerIndex(index);
                                    return;
                                }
                            }
                            Factory.getInstance(mActivity, mActivity);
                            // An unchanged or empty nickname sends no request and shows no dialog.
                            if (newNickname.length() != 0 && !newNickname.equals(Factory.getUserNickname())) {
                                // The dialog is set up and shown on the main thread before the
                                // background thread starts, so it is showing before the request is
                                // made.
                                initProgressDialog(TASK_UPDATE_NICKNAME);
                                mProgressDialog.show();
                                // This thread only builds the AccountObj and starts the
                                // AccountManagerThread, which performs the actual request.
                                Thread thread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AccountObj acc = new AccountObj();
                                        acc.sessionKey = SettingsPreference.getInstance(mActivity).getSessionKey();

                                        acc.nickname = newNickname;
                                        if (acc.nickname.length() != 0) {
                                            // Stored before the request starts, so the handler can
                                            // read the pending nickname when the status-0 reply
                                            // arrives.
                                            mTempNickname = acc.nickname;
                                            AccountManagerThread amt = new AccountManagerThread(mActivity, acc);
                                            amt.setCallBackHandler(mHandler);
                                            amt.setFuncType(AccountManagerThread.UPDATE_NICKNAME);
                                            amt.start();
                                        }
                                    }
                                });
                                thread.start();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        }

        private void initChangeSex(RelativeLayout layout) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle(R.string.settings_change_sex);
                    builder.setPositiveButton(R.string.settings_male, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The thread starts before the dialog is shown. Because the handler's
                            // messages are processed on the main looper after this click handler
                            // returns, the dialog is up before any reply is handled.
                            ChangeSexThread thread = new ChangeSexThread("Male");
                            thread.start();
                            initProgressDialog(TASK_UPDATE_SEXUALITY);
                            mProgressDialog.show();
                        }
                    });
                    builder.setNegativeButton(R.string.settings_female, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ChangeSexThread thread = new ChangeSexThread("Female");
                            thread.start();
                            initProgressDialog(TASK_UPDATE_SEXUALITY);
                            mProgressDialog.show();
                        }
                    });
                    builder.show();
                }
            });
        }
        private void initChangeCurrentCity(RelativeLayout layout) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action string passed here is the same one the receiver listens for,
                    // which ties the picked place to the current-city update.
                    ChoosePlaceDialog dialog = new ChoosePlaceDialog(mActivity, "update current city");
                    dialog.show();
                }
            });

        }
        private void initChangeHomeTown(RelativeLayout layout) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChoosePlaceDialog dialog = new ChoosePlaceDialog(mActivity, "update hometown");
                    dialog.show();
                }
            });

        }


        private void initChangeBirthday(RelativeLayout layout) {
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DatePickerDialog.OnDateSetListener datePicker = new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            // DatePicker months are zero-based, so one is added: a month index of
                            // 11 is written as 12. Day and month are not zero-padded, so a
                            // single-digit day comes out as one digit.
                            final String date = year + "/" + (month+1) + "/" + day;
                            ChangeBirthdayThread thread = new ChangeBirthdayThread(date);
                            thread.start();
                            initProgressDialog(TASK_UPDATE_BIRTHDAY);
                            mProgressDialog.show();

                        }
                    };
                    // The picker opens on the current device date, not on the stored birthday.
                    DatePickerDialog dialog = new DatePickerDialog(mActivity,datePicker, Calendar.getInstance().get(Calendar.YEAR),
                            Calendar.getInstance().get(Calendar.MONTH),
                            Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                    dialog.show();
                }
            });
        }



        /**
         * Looks up the row's clickable layout, its title and its content views once, so binding
         * does not repeat findViewById. The context argument is not stored.
         */
        public class BaseInfoViewHolder extends RecyclerView.ViewHolder{
            RelativeLayout layout;
            TextView title;
            TextView content;
            public BaseInfoViewHolder(Context context, View v) {

                super(v);
                layout = (RelativeLayout) v.findViewById(R.id.base_info_layout);
                title = (TextView)v.findViewById(R.id.base_info_title);
                content = (TextView)v.findViewById(R.id.base_info_content);
            }
        }
    }

    /**
     * Runs off the main thread, maps the label to the one-letter code the request carries, records
     * the pending label and starts the network request.
     */
    private class ChangeSexThread extends Thread {
        private String mSex = "";
        public ChangeSexThread(String sex) {
            super();
            mSex = sex;
        }
        @Override
        public void run() {
            AccountObj acc = new AccountObj();
            acc.sessionKey = SettingsPreference.getInstance(mActivity).getSessionKey();
            // Only "Male" maps to "M"; any other label, including "Female", is sent as "F".
            if (mSex.equals("Male")) {
                acc.sexuality = "M";
            } else {
                acc.sexuality = "F";
            }
            // This write happens on this worker thread and is read later by the handler on the
            // main thread when the reply arrives.
            mTempSex = mSex;
            AccountManagerThread amt = new AccountManagerThread(mActivity, acc);
            amt.setCallBackHandler(mHandler);
            amt.setFuncType(AccountManagerThread.UPDATE_SEXUALITY);
            amt.start();

        }
    }

    /**
     * Same pattern as ChangeSexThread: it sends the birthday string exactly as formatted by the
     * date picker and keeps it as the pending value for the success path.
     */
    private class ChangeBirthdayThread extends Thread {
        private String mBirthday = "";
        public ChangeBirthdayThread(String date) {
            super();
            mBirthday = date;
        }
        @Override
        public void run() {
            AccountObj acc = new AccountObj();
            acc.sessionKey = SettingsPreference.getInstance(mActivity).getSessionKey();
            acc.birthday = mBirthday;
            mTempBirthday = mBirthday;
            AccountManagerThread amt = new AccountManagerThread(mActivity, acc);
            amt.setCallBackHandler(mHandler);
            amt.setFuncType(AccountManagerThread.UPDATE_BIRTHDAY);
            amt.start();

        }
    }

    /**
     * A static class holding only a WeakReference, so messages waiting in the queue do not keep
     * the fragment from being collected.
     */
    private static class AboutMeHandler extends Handler {
        private WeakReference<AboutMeFragment> mFragment;
        public AboutMeHandler(AboutMeFragment fragment) {
            super();
            mFragment = new WeakReference<AboutMeFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            AboutMeFragment fragment = mFragment.get();
            // The profile screen may be gone by the time the server answers; then nothing is left
            // to update or close.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            Activity activity = fragment.getActivity();
            // Stays -1 when the message has no object, or when the object is not JSON or has no
            // integer "status". Such replies take the failure branch and show the
            // connection-failed toast.
            int response = -1;
            try {
                if (msg.obj != null) {
                    response = ((JSONObject) msg.obj).getInt("status");
                }
            } catch (Exception e){

            }
            try {
                switch (msg.what) {
                    case PropertyDefine.MSG_MODIFY_SEXUALITY:
                        // Only status 0 counts as success. The pending value is then written to
                        // Factory and the rows are rebound. Any other status leaves Factory
                        // unchanged.
                        if (response == 0) {
                            Factory.setUserSexuality(fragment.getTempSex());
                            fragment.mAdapter.notifyDataSetChanged();
                            Toast.makeText(activity.getApplicationContext(), R.string.update_sex_success, Toast.LENGTH_SHORT	).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.connectfailed, Toast.LENGTH_SHORT	).show();
                        }
                        break;
                    case PropertyDefine.MSG_MODIFY_NICKNAME:
                        if (response == 0) {
                            Factory.setUserNickname(fragment.getTempNickname());
                            fragment.mAdapter.notifyDataSetChanged();
                            Toast.makeText(activity.getApplicationContext(), R.string.update_nickname_success, Toast.LENGTH_SHORT	).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.connectfailed, Toast.LENGTH_SHORT	).show();
                        }
                        break;

                    case PropertyDefine.MSG_MODIFY_CURRENT_CITY:
                        if (response == 0) {
                            Factory.setsUserCurCity(fragment.getTempCurCity());
                            fragment.mAdapter.notifyDataSetChanged();
                            Toast.makeText(activity.getApplicationContext(), R.string.update_cur_city_success, Toast.LENGTH_SHORT	).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.connectfailed, Toast.LENGTH_SHORT	).show();
                        }
                        break;

                    case PropertyDefine.MSG_MODIFY_HOMETOWN:
                        if (response == 0) {
                            Factory.setsUserHometown(fragment.getTempHometown());
                            fragment.mAdapter.notifyDataSetChanged();
                            Toast.makeText(activity.getApplicationContext(), R.string.update_hometown_success, Toast.LENGTH_SHORT	).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.connectfailed, Toast.LENGTH_SHORT	).show();
                        }
                        break;

                    case PropertyDefine.MSG_MODIFY_BIRTHDAY:
                        if (response == 0) {
                            Factory.setsUserBirthday(fragment.getTempBirthday());
                            fragment.mAdapter.notifyDataSetChanged();
                            Toast.makeText(activity.getApplicationContext(), R.string.update_birthday_success, Toast.LENGTH_SHORT	).show();
                        } else {
                            Toast.makeText(activity.getApplicationContext(), R.string.connectfailed, Toast.LENGTH_SHORT	).show();
                        }
                        break;
                }
                // Runs after every message that finds the screen, including a what value no case
                // handles, so any such callback ends the spinner.
                if (fragment.getProgressDialog().isShowing()) {
                    fragment.getProgressDialog().cancel();
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
                fragment.getProgressDialog().cancel();
            }
        }
    }

}
