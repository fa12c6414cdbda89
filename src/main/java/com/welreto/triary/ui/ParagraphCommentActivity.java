/*
 * Shows the comments on one paragraph in a staggered grid and lets a logged-in user post a new
 * one. The paragraph id comes from the launching intent. The list is fetched on a background
 * thread through ParagraphCommentManager at each onStart and again after each post. The JSON
 * result goes to the adapter on the main thread. Posting while logged out opens the login dialog
 * instead. The Google sign-in result is passed back to that dialog by its fragment tag.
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
import com.welreto.triary.webctl.ParagraphCommentManager;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ocpsoft.prettytime.PrettyTime;

public class ParagraphCommentActivity extends AppCompatActivity {
  static final String LOG_TAG = "ParagraphCommentActivity";
  
  static final int REQUEST_PARAGRAPH_COMMENT   = 1;
  /**
   * Result code set after a comment is posted; it has the same value, 1, as the request code.
   */
  static final int RESPONSE_PARAGRAPH_COMMENT = 1;
  
  Context mContext;
  String mParagraphId;
  ParagraphCommentManager mPcm;

  RvAdapter mAdapter = null;
  RecyclerView.LayoutManager mRvLayoutManager;
  
  Ui mUi;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.paragraph_comment);
    
    mContext = this;
    // If the extra is missing this stays null and is passed unchanged to read and create.
    mParagraphId = getIntent().getStringExtra("paragraph_id");
    mPcm         = ParagraphCommentManager.getInstance(this);
    
    initUi();
    initUiContent();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // Reloading here rather than in onCreate refreshes the list each time the activity becomes
    // visible again.
    loadComments();
  }
  
  @Override 
  public boolean onOptionsItemSelected(MenuItem item) {
    // Stays false for any item other than home, so other handlers still get those items.
    boolean ret_val = false;
    
    switch(item.getItemId()) {
      case android.R.id.home:
        finish();
        ret_val = true;
        break;
      default: break;
    }
    
    return ret_val;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch(requestCode) {
      case LoginDialog.RC_GOOGLE_PLUS_SIGN_IN:
        // forward the login result to the login dialog, if it is shown
        Fragment login_dialog = getSupportFragmentManager().findFragmentByTag("LoginDialog");
        // The tag must match the one used when the dialog is shown in onClick; with no such
        // fragment the result is dropped.
        if (login_dialog != null) {
          login_dialog.onActivityResult(requestCode, resultCode, data);
        }
        break;
      default: break;
    }
  }
  
  private void initUi() {
    ActionBar action_bar = getSupportActionBar();
    if (action_bar != null) {
      action_bar.setDisplayHomeAsUpEnabled(true);
      action_bar.setTitle("");
    }
    
    mUi = new Ui();
    
    mUi.list        = (RecyclerView)findViewById(R.id.paragraph_comment_list);
    mUi.new_comment = (EditText)findViewById(R.id.paragraph_comment_new_comment);
  }
  
  private void initUiContent() {
    mAdapter = new RvAdapter();
    
    // one extra column for every 650dp of screen width
    int num_of_columns = LayoutCtl.ScreenWidthDp / 650;
    mRvLayoutManager   = new StaggeredGridLayoutManager(num_of_columns+1, StaggeredGridLayoutManager.VERTICAL);
    mUi.list.setLayoutManager(mRvLayoutManager);
    mUi.list.setAdapter(mAdapter);
  }
  
  /**
   * Only home and the submit button are acted on; any other view id falls through unchanged.
   */
  public void onClick(View v) { 
    switch(v.getId()) {
      case android.R.id.home: {
        finish();
        break;
      }
      case R.id.paragraph_comment_submit: {
        // The typed text is left in place, so the user can submit it again after logging in.
        if (!StatusCtl.IsLoggedIn) {
          LoginDialog ld = new LoginDialog();
          ld.show(getSupportFragmentManager(), "LoginDialog");
          break;
        }
        
        String comment = mUi.new_comment.getText().toString();
        // Only an empty string is ignored; text made only of spaces is not trimmed and is posted.
        if (!comment.isEmpty()) {
          mUi.new_comment.setText("");
          mPcm.create(mParagraphId, comment);
          // The list is reloaded right after create is called, so the view reflects the server
          // state.
          loadComments();
          
          Intent result_intent = new Intent();
          result_intent.putExtra("para_id", mParagraphId);
          // Tells the caller which paragraph got a new comment; set again on each post.
          setResult(RESPONSE_PARAGRAPH_COMMENT, result_intent);
        }
        break;
      }
      default: break;
    }
  }
  
  private void loadComments() {
    LoadCommentTask lct = new LoadCommentTask(this, this);
    // Runs on the shared thread pool rather than the default serial executor.
    lct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  private class LoadCommentTask extends AsyncTask<Void, JSONObject, JSONObject> {
    Context mContext;
    ParagraphCommentActivity mActivity;
    
    public LoadCommentTask(Context context, ParagraphCommentActivity activity) {
      mContext  = context;
      mActivity = activity;
    }
    
    @Override
    protected JSONObject doInBackground(Void... voids) {
      // Runs off the main thread and uses the outer activity's manager and paragraph id.
      return mPcm.read(mParagraphId);
    }

    @Override
    protected void onPostExecute(JSONObject jo) {
      super.onPostExecute(jo);
      // Runs on the main thread; a null result is handled by setCommentList.
      mAdapter.setCommentList(jo);
    }
  }
  
  public class RvAdapter extends RecyclerView.Adapter<RvViewHolder> {
    /**
     * Null until the first successful load, in which case getItemCount reports zero rows.
     */
    JSONArray mCommentArray;

    @Override
    public RvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.paragraph_comment_item, parent, false);
      return new RvViewHolder(v);
    }
  
    @Override
    public void onBindViewHolder(RvViewHolder holder, int position) {
      String avatar_url = null;
      String display_name = null;
      String comment = null;
      String timestamp = null;
      String uid = null;
      
      // Any exception leaves the remaining fields null, and they then show as empty text or the
      // placeholder avatar.
      try {
        JSONObject comment_jo = mCommentArray.getJSONObject(position);
        // The instanceof check skips a "user" value that is not an object.
        if (comment_jo.has("user") && comment_jo.get("user") instanceof JSONObject) {
          JSONObject user_jo = comment_jo.getJSONObject("user");
          if (user_jo.has("avatar_url"))
            avatar_url = user_jo.getString("avatar_url");
          if (user_jo.has("displayName"))
            display_name = user_jo.getString("displayName");
          if (user_jo.has("_id"))
            uid = user_jo.getString("_id");
        }
        
        if (comment_jo.has("comment"))
          comment = comment_jo.getString("comment");
        
        if (comment_jo.has("create_time")) {
          String time_string = comment_jo.getString("create_time");
          // The parsed date is turned into a relative phrase in the device locale.
          Date d = PropertyDefine.DATE_TIME_UTC_FORMATTER2.parse(time_string);
          PrettyTime pt = new PrettyTime(Locale.getDefault());
          timestamp = pt.format(d);
        }
      } catch (Exception e) {e.printStackTrace();}
      
      if (avatar_url != null) {
        Picasso.with(mContext).load(avatar_url).into(holder.mAvatar);
        // The user id is stored on the avatar only when an avatar URL is present.
        holder.mAvatar.setId(uid);
      }
      else 
        Picasso.with(mContext).load(R.drawable.ic_action_person).into(holder.mAvatar);
      // Every text field is set, even to empty, because holders are reused and would otherwise
      // keep an earlier row's text.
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
      if (mCommentArray == null)
        return 0;
      else
        return mCommentArray.length();
    }

    public void setCommentList(JSONObject jo) {
      try {
        // Only a status equal to EC_SUCCESS replaces the array; otherwise the previous comments
        // stay. If "status" is missing, getInt throws and the exception is caught, so
        // notifyDataSetChanged is skipped.
        if (jo != null && jo.getInt("status") == ErrorCode.EC_SUCCESS) {
          if (jo.has("comments")) {
            mCommentArray = jo.getJSONArray("comments");
          }
        }
        notifyDataSetChanged();
      } catch (Exception e) {e.printStackTrace();}
    }
  }
  
  /**
   * The cast assumes the root of the item layout is a CardView.
   */
  public class RvViewHolder extends RecyclerView.ViewHolder {
    CardView mCard;
    RoundedImageView mAvatar;
    TextView mUsername;
    TextView mComment;
    TextView mTimestamp;

    public RvViewHolder(View v) {
      super(v);

      mCard     = (CardView)v;
      mAvatar   = (RoundedImageView)v.findViewById(R.id.paragraph_comment_item_avatar);
      mUsername = (TextView)v.findViewById(R.id.paragraph_comment_item_username);
      mComment  = (TextView)v.findViewById(R.id.paragraph_comment_item_comment);
      mTimestamp  = (TextView)v.findViewById(R.id.paragraph_comment_item_timestamp);
    }
  }
  
  /**
   * Holds the view references looked up once in initUi.
   */
  private class Ui {
    RecyclerView list;
    EditText     new_comment;
  }
}
