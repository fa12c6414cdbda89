/*
 * Shows the comments on one tour in a staggered grid and lets a logged-in user post a new one.
 * onCreate reads the tour id and attaches an RvAdapter to the list. onStart and each submitted
 * comment start a LoadCommentTask, which reads the comments through the shared TourCommentManager
 * off the UI thread and gives the JSON to the adapter. The adapter keeps the last good comment
 * array and binds each entry's user, text and relative time into a card holder. A submit also sets
 * a result code for the caller, and a sign-in result is passed on to the login dialog fragment.
 */
package com.welreto.triary.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.config.LayoutCtl;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.property.PropertyDefine;
import com.welreto.triary.view.LoginDialog;
import com.welreto.triary.view.RoundedImageView;
import com.welreto.triary.webctl.ErrorCode;
import com.welreto.triary.webctl.TourCommentManager;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class TourCommentActivity extends AppCompatActivity {
    static final String LOG_TAG = "TourCommentActivity";
    /**
     * ViewTourActivity passes this request code when it opens this screen; RESPONSE_TOUR_COMMENT
     * is the result code set after a submit, and both happen to be 1.
     */
    static final int REQUEST_TOUR_COMMENT = 1;
    static final int RESPONSE_TOUR_COMMENT = 1;

    /**
     * Taken from the "tour_id" extra and used both to read comments and to create new ones.
     */
    String mTourId;
    Ui mUi;
    Context mContext;
    TourCommentManager mTcm;
    RecyclerView.LayoutManager mRvLayoutManager;
    /**
     * Set by initUiContent in onCreate, which runs before onStart, so it exists before any
     * LoadCommentTask calls setCommentList on it.
     */
    RvAdapter mAdapter = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tour_comment);

        mContext = this;
        mTourId = getIntent().getStringExtra("tour_id");
        mTcm = TourCommentManager.getInstance(this);

        initUi();
        initUiContent();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible again, for example after returning from
        // sign-in, so the list is refreshed.
        loadComments();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for other items lets the framework go on handling them.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = false;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // login request, forwarded to the login dialog
            case LoginDialog.RC_GOOGLE_PLUS_SIGN_IN:
                // The tag must match the one used when the LoginDialog is shown in onClick, or the
                // sign-in result is dropped.
                Fragment f = getSupportFragmentManager().findFragmentByTag("LoginDialog");
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                break;
        }
    }

    private void initUi() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        mUi = new Ui();
        mUi.list = (RecyclerView)findViewById(R.id.tour_comment_list);
        mUi.new_comment = (EditText)findViewById(R.id.tour_comment_new_comment);
    }

    private void initUiContent() {
        mAdapter = new RvAdapter();
        // one column per 650dp of screen width
        int columns = LayoutCtl.ScreenWidthDp / 650 + 1;
        // Integer division gives, for example, 1 column below 650dp and 1300 / 650 + 1 = 3 columns
        // at 1300dp.
        mRvLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        mUi.list.setLayoutManager(mRvLayoutManager);
        mUi.list.setAdapter(mAdapter);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.tour_comment_submit:
                if (!StatusCtl.IsLoggedIn) {
                    // When the user is not logged in, the typed text stays in the field, so it can
                    // be sent after signing in.
                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                } else {
                    String c = mUi.new_comment.getText().toString();
                    // Empty input is ignored; otherwise the field is cleared, the comment is
                    // created, the list is reloaded and the caller is told with
                    // RESPONSE_TOUR_COMMENT.
                    if (!c.isEmpty()) {
                        mUi.new_comment.setText("");
                        mTcm.create(mTourId, c);
                        loadComments();
                        setResult(RESPONSE_TOUR_COMMENT);
                    }
                }
                break;

            default:
                break;
        }
    }

    private void loadComments() {
        (new LoadCommentTask(this, this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * An inner class, so it reads the outer mTcm, mTourId and mAdapter directly; onPostExecute
     * runs on the UI thread, where changing the adapter is allowed.
     */
    private class LoadCommentTask extends AsyncTask<Void, JSONObject, JSONObject> {
        Context mContext;
        TourCommentActivity mActivity;

        public LoadCommentTask(Context c, TourCommentActivity a) {
            mContext = c;
            mActivity = a;
        }

        @Override
        protected JSONObject doInBackground(Void... v) {
            // The result may be null; setCommentList then keeps the current list.
            return mTcm.read(mTourId);
        }

        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            mAdapter.setCommentList(result);
        }
    }

    /**
     * mCommentArray stays null until the first successful load, so the list starts empty.
     */
    public class RvAdapter extends RecyclerView.Adapter<RvViewHolder> {
        JSONArray mCommentArray;

        public RvAdapter() {
        }

        @Override
        public RvViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tour_comment_item, parent, false);
            return new RvViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RvViewHolder holder, int position) {
            // Each value starts as null and stays null if its key is missing; the binding below
            // then shows a blank or a default.
            String avatar_url = null;
            String display_name = null;
            String uid = null;
            String comment = null;
            String timestamp = null;

            // A single try covers all reads, so a failure partway keeps the values already read;
            // for example, a create_time that cannot be parsed still shows the name and comment
            // with a blank time.
            try {
                JSONObject pc = mCommentArray.getJSONObject(position);
                // Only a nested object counts: if "user" is any other kind of value, the name is
                // blank and the default avatar is shown.
                if (pc.has("user") && (pc.get("user") instanceof JSONObject)) {
                    JSONObject user = pc.getJSONObject("user");
                    if (user.has("avatar_url")) {
                        avatar_url = user.getString("avatar_url");
                    }
                    if (user.has("displayName")) {
                        display_name = user.getString("displayName");
                    }
                    if (user.has("_id")) {
                        uid = user.getString("_id");
                    }
                }
                if (pc.has("comment")) {
                    comment = pc.getString("comment");
                }
                if (pc.has("create_time")) {
                    String ct = pc.getString("create_time");
                    // PrettyTime turns the parsed UTC date into relative text in the device
                    // locale, such as "3 hours ago".
                    Date dt = PropertyDefine.DATE_TIME_UTC_FORMATTER2.parse(ct);
                    PrettyTime pt = new PrettyTime(Locale.getDefault());
                    timestamp = pt.format(dt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Every branch sets each view, because holders are recycled and would otherwise show
            // values from an earlier row.
            if (avatar_url != null) {
                Picasso.with(mContext)
                        .load(avatar_url)
                        .into(holder.mAvatar);
                holder.mAvatar.setId(uid);
            } else {
                Picasso.with(mContext)
                        .load(R.drawable.ic_action_person)
                        .into(holder.mAvatar);
            }

            if (display_name != null) {
                holder.mUsername.setText(display_name);
            } else {
                holder.mUsername.setText("");
            }

            if (comment != null) {
                holder.mComment.setText(comment);
            } else {
                holder.mComment.setText("");
            }

            if (timestamp != null) {
                holder.mTimestamp.setText(timestamp);
            } else {
                holder.mTimestamp.setText("");
            }
        }

        @Override
        public int getItemCount() {
            // A null array gives 0 rows.
            return mCommentArray == null ? 0 : mCommentArray.length();
        }

        /**
         * The array is replaced only for a non-null result whose status is EC_SUCCESS and which
         * has "comments"; otherwise the old list stays, so a failed reload leaves the previous
         * comments on screen.
         */
        public void setCommentList(JSONObject result) {
            try {
                if (result != null) {
                    // If "status" is missing, getInt throws and notifyDataSetChanged is skipped.
                    if (result.getInt("status") == ErrorCode.EC_SUCCESS && result.has("comments")) {
                        mCommentArray = result.getJSONArray("comments");
                    }
                }
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The root of tour_comment_item must be a CardView, because the constructor casts the item
     * view to one.
     */
    public class RvViewHolder extends RecyclerView.ViewHolder {
        CardView mCard;
        RoundedImageView mAvatar;
        TextView mUsername;
        TextView mComment;
        TextView mTimestamp;

        public RvViewHolder(View v) {
            super(v);
            mCard = (CardView)v;
            mAvatar = (RoundedImageView)v.findViewById(R.id.tour_comment_item_avatar);
            mUsername = (TextView)v.findViewById(R.id.tour_comment_item_username);
            mComment = (TextView)v.findViewById(R.id.tour_comment_item_comment);
            mTimestamp = (TextView)v.findViewById(R.id.tour_comment_item_timestamp);
        }
    }

    /**
     * Holds the views looked up once in initUi.
     */
    private class Ui {
        RecyclerView list;
        EditText new_comment;
    }
}
