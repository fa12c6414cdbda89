/*
 * Shows a tour's paragraphs full screen in a swipeable pager, with one page per photo of each
 * paragraph and like and comment counts on each page. onCreate loads the tour document from the
 * local database and counts the pages for each paragraph. It then builds the pager, whose adapter
 * fills the paragraph-to-first-page map that initAdapter needs to open on the requested paragraph
 * and photo. Each page is a ParagraphFragment that maps its pager position back to a paragraph and
 * a photo index. Like and comment taps reach onClick, which starts background tasks that fetch
 * fresh counts from the server and write them into the fragment that was current when the task was
 * made.
 */
package com.welreto.triary.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.view.LoginDialog;
import com.welreto.triary.webctl.DatabaseManager;
import com.welreto.triary.webctl.ParagraphCommentManager;
import com.welreto.triary.webctl.ParagraphLikeManager;
import com.welreto.triary.webctl.TourManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class ViewTourFullScreenActivity extends AppCompatActivity {
    private static final String LOG_TAG = "ViewTourFS";

    public static final int REQUEST_FULL_SCREEN = 1;
    /**
     * Request code for ParagraphCommentActivity; its result triggers a refresh of the comment
     * count.
     */
    public static final int REQUEST_PARAGRAPH_COMMENT = 2;

    // UI Reference
    UI ui = null;
    /**
     * Holds the activity-level views, looked up once in initUi.
     */
    private class UI {
        ViewPager pager;
        ProgressBar progress;
    }

    Context mContext;
    Database mDb;
    Document mTourDoc;
    /**
     * Raw list of paragraph maps taken from the tour document's "paragraphs" property; each entry
     * is read as a Map with keys such as "_id", "photo_urls", "likers" and "comments_count".
     */
    ArrayList mParagraphs;
    FullScreenAdapter mAdapter = null;
    /**
     * Sum of all page counts; it is both the pager's page count and the progress bar's maximum.
     */
    int mParagraphTotalSubCount = 0;
    /**
     * Parallel to mParagraphs: entry i is the number of pages for paragraph i, never less than 1.
     */
    ArrayList<Integer> mParagraphSubCountList;

    String mTourId;
    String mTargetParagraphId;
    /**
     * Photo index within the target paragraph; defaults to 0 when the Intent has no such extra.
     */
    int mTargetParaImgIndex;

    ImageLoader mImageLoader;
    // paragraph id -> index of its first page in the pager
    TreeMap<String, Integer> mParagraphFirstPage;

    TourManager mTourManager;
    ParagraphCommentManager mParagraphCommentManager;
    ParagraphLikeManager mParagraphLikeManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_tour_full_screen);

        mContext = this;

        // get arguments from Intent
        mTourId = getIntent().getStringExtra("tour_id");
        mTargetParagraphId = getIntent().getStringExtra("paragraph_id");
        mTargetParaImgIndex = getIntent().getIntExtra("paragraph_img_index", 0);
        mParagraphFirstPage = new TreeMap<String, Integer>();

        // load paragraphs
        mDb = DatabaseManager.getInstance(mContext).getDatabase();
        mTourDoc = mDb.getDocument(mTourId);
        mParagraphs = (ArrayList) mTourDoc.getProperty("paragraphs");

        // each paragraph gets one page per photo, at least one page
        mParagraphSubCountList = new ArrayList<>(mParagraphs.size());
        // A paragraph with zero or one photo URL, or none at all, still takes one page so its text
        // can be shown.
        for (int i = 0; i < mParagraphs.size(); i++) {
            Object p = mParagraphs.get(i);
            Object urls = ((Map) (p)).get("photo_urls");
            if (urls == null) {
                mParagraphSubCountList.add(1);
            } else {
                ArrayList url_list = (ArrayList)(urls);
                if (url_list.size()<=1) {
                    mParagraphSubCountList.add(1);
                } else {
                    mParagraphSubCountList.add(url_list.size());
                }
            }
            // For example, photo_urls sizes of 3, absent and 2 give counts 3, 1 and 2, for a total
            // of 6.
            mParagraphTotalSubCount += (int)mParagraphSubCountList.get(i);
        }

        // tour manager
        mTourManager = TourManager.getInstance(this);
        mParagraphCommentManager = ParagraphCommentManager.getInstance(this);
        mParagraphLikeManager = ParagraphLikeManager.getInstance(this);

        // Init ImageLoader
        mImageLoader = ImageLoader.getInstance();

        // init UI
        initUi();

        // init Adapter
        initAdapter();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LoginDialog.RC_GOOGLE_PLUS_SIGN_IN:
                // onClick shows the dialog under this same tag, so the Google sign-in result can
                // be handed back to it here.
                Fragment f = getSupportFragmentManager().findFragmentByTag("LoginDialog");
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case REQUEST_PARAGRAPH_COMMENT:
                // data is null when the comment screen finishes without setting a result Intent;
                // in that case no refresh runs.
                if (data != null) {
                    String para_id = data.getStringExtra("para_id");
                    new ParagraphCommentTask(ViewTourFullScreenActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, para_id);
                }

                break;
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vtfsp_like:
                if (!StatusCtl.IsLoggedIn) {
                    new LoginDialog().show(getSupportFragmentManager(), "LoginDialog");
                } else {
                    String para_id = (String) v.getTag();
                    // This call must come before the task is built, because the task's field
                    // initializers copy mCurrentFragment and its already flipped mIsLiked, and
                    // that copy decides whether the like is created or deleted.
                    mCurrentFragment.flipLike();
                    new ParagraphLikeTask(ViewTourFullScreenActivity.this, ParagraphLikeTask.FLIP).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, para_id);
                }
                break;
            case R.id.vtfsp_comment: {
                // The tag holds the paragraph's "_id", set in onCreateView.
                String para_id = (String) v.getTag();
                Intent it = new Intent(this, ParagraphCommentActivity.class);
                it.putExtra("paragraph_id", para_id);
                startActivityForResult(it, REQUEST_PARAGRAPH_COMMENT);
                break;
            }
        }
    }

    private void initUi() {
        ui = new UI();
        ui.pager = (ViewPager) findViewById(R.id.vtfs_pager);
        ui.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The fragment the pager shows for this page, also the one it restored after the
                // screen turned.
                mCurrentFragment = (ParagraphFragment) mAdapter.instantiateItem(ui.pager, position);
            }

            public void onPageSelected(int position) {
                // Positions are 0-based and progress is 1-based, so the first page shows as 1 out
                // of mParagraphTotalSubCount.
                ui.progress.setProgress(position + 1);
            }

            public void onPageScrollStateChanged(int state) {
            }
        });
        ui.progress = (ProgressBar) findViewById(R.id.vtfs_progress);
        ui.progress.setMax(mParagraphTotalSubCount);
        ui.progress.setProgress(1);
    }

    private void initAdapter() {
        mAdapter = new FullScreenAdapter(getSupportFragmentManager());
        ui.pager.setAdapter(mAdapter);
        // The map is filled by the adapter constructor called just above. With counts 3, 1 and 2,
        // the first pages are 0, 3 and 4, so the third paragraph with photo index 1 opens on page
        // 5.
        ui.pager.setCurrentItem(mParagraphFirstPage.get(mTargetParagraphId)+mTargetParaImgIndex);
    }

    private class FullScreenAdapter extends FragmentStatePagerAdapter {
        List<ParagraphFragment> fragments;

        public FullScreenAdapter(FragmentManager fm) {
            super(fm);

            String prevId=null;
            for (int i = 0; i < mParagraphs.size(); i++) {
                Map p = (Map)(mParagraphs.get(i));
                // Each paragraph's first page is the previous paragraph's first page plus the
                // previous paragraph's page count. Keys are "_id" strings, so a repeated id keeps
                // only its later entry.
                mParagraphFirstPage.put(p.get("_id").toString(), i==0?0:(mParagraphFirstPage.get(prevId)+mParagraphSubCountList.get(i-1)) );
                prevId = p.get("_id").toString();
            }

            // One null slot per page; getCount relies on mParagraphTotalSubCount, which onCreate
            // has already computed.
            this.fragments = new ArrayList<ParagraphFragment>(Collections.nCopies(this.getCount(), (ParagraphFragment) null));
        }

        @Override
        public Fragment getItem(int position) {
            // The pager calls this when it has no saved fragment for the page; each position's
            // fragment is built once and then reused from the list.
            if (fragments.get(position) == null) {
                ParagraphFragment f = new ParagraphFragment(position);
                this.fragments.set(position, f);
            }

            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return mParagraphTotalSubCount;
        }

    }

    private class ParagraphFragment extends Fragment {
        /**
         * Walks the cumulative page counts to find the paragraph whose range holds this page. With
         * counts 3, 1 and 2, page 4 skips ranges [0,3) and [3,4) and lands in [4,6), giving
         * paragraph 2 and photo 0. If no range matches, both indexes stay 0.
         */
        public ParagraphFragment(int sub_position) {
            mSubPosition = sub_position;

            // find the paragraph and photo index for this page
            int firstPage=0;
            for (int i = 0; i < mParagraphs.size(); i++) {
                if (firstPage <= sub_position && sub_position < firstPage + mParagraphSubCountList.get(i)) {
                    mPosition = i;
                    mImgPosition = mSubPosition - firstPage;
                    break;
                }

                firstPage += mParagraphSubCountList.get(i);
            }

            mParagraph = (Map) (mParagraphs.get(mPosition));
        }

        Map mParagraph = null;
        boolean mIsLiked = false;
        int mLikesCount = 0;
        int mCommentsCount = 0;

        FragmentUi mFragmentUi = new FragmentUi();
        int mSubPosition;
        int mPosition;
        int mImgPosition;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The instance survives configuration changes, so fields such as mIsLiked and the
            // counts outlive a rotation.
            setRetainInstance(true);
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.view_tour_full_screen_paragraph, container, false);
            mFragmentUi.progress = (ProgressBar) rootView.findViewById(R.id.vtfsp_img_progress);
            mFragmentUi.img = (PhotoView) rootView.findViewById(R.id.vtfsp_img);
            mFragmentUi.text = (TextView) rootView.findViewById(R.id.vtfsp_text);
            mFragmentUi.like = (TextView) rootView.findViewById(R.id.vtfsp_like);
            mFragmentUi.comment  = (TextView) rootView.findViewById(R.id.vtfsp_comment);

            if (mParagraph != null) {
                // Thumbnails are preferred over original photos, but both are indexed by
                // mImgPosition, which was counted from photo_urls.
                Object obj = mParagraph.get("thumbnail_urls");
                if (obj == null) {
                    obj = mParagraph.get("photo_urls");
                    Log.i(LOG_TAG, "use original photo.");
                } else {
                    Log.i(LOG_TAG, "use thumbnail_urls.");
                }

                // The image and its spinner are hidden together when there is no URL list or the
                // list is empty.
                boolean hide = true;
                if (obj != null) {
                    ArrayList urls = (ArrayList) obj;
                    if (urls.size() != 0) {
                        hide = false;
                        mImageLoader.displayImage(urls.get(mImgPosition).toString(), mFragmentUi.img);

                    }
                }

                int visibility = hide ? View.GONE : View.VISIBLE;
                mFragmentUi.progress.setVisibility(visibility);
                mFragmentUi.img.setVisibility(visibility);

                obj = mParagraph.get("comment");
                if (obj == null) {
                    mFragmentUi.text.setVisibility(View.GONE);
                } else {
                    String comment = obj.toString();
                    mFragmentUi.text.setVisibility(View.VISIBLE);
                    mFragmentUi.text.setText(comment);
                }

                // The page shows as liked when the likers list contains the current user's id, and
                // the like count is the list's size.
                ArrayList likers = (ArrayList) mParagraph.get("likers");
                String uid = SettingsPreference.getInstance(mContext).getUserId2();
                if (likers.contains(uid)) {
                    mIsLiked = true;
                } else {
                    mIsLiked = false;
                }
                mLikesCount = likers.size();
                if (mIsLiked) {
                    mFragmentUi.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_black_18dp, 0, 0, 0);
                } else {
                    mFragmentUi.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_border_black_18dp, 0, 0, 0);
                }
                mFragmentUi.like.setText(new Integer(mLikesCount).toString());
                // The tag carries the paragraph id back to onClick when the button is tapped.
                mFragmentUi.like.setTag(mParagraph.get("_id"));

                // The value is parsed through toString and parseDouble, so a stored 4.0 and a
                // stored 4 both give 4.
                mCommentsCount = (int)(Double.parseDouble(mParagraph.get("comments_count").toString()));
                mFragmentUi.comment.setText(new Integer(mCommentsCount).toString());
                mFragmentUi.comment.setTag(mParagraph.get("_id"));


            }

            return rootView;
        }

        /**
         * Updates the page before the server answers. For example, liked with 5 becomes unliked
         * with 4; ParagraphLikeTask.onPostExecute later overwrites both values with the server's.
         */
        void flipLike() {
            if (mIsLiked) {
                mIsLiked = false;
                --mLikesCount;
            } else {
                mIsLiked = true;
                ++mLikesCount;
            }
            reloadActionBar();
        }

        /**
         * Redraws the heart icon and both counts from the fragment's fields alone; it does not
         * read the paragraph map again.
         */
        void reloadActionBar() {
            if (mIsLiked) {
                mFragmentUi.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_black_18dp, 0, 0, 0);
            } else {
                mFragmentUi.like.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_border_black_18dp, 0, 0, 0);
            }
            mFragmentUi.like.setText(new Integer(mLikesCount).toString());
            mFragmentUi.comment.setText(new Integer(mCommentsCount).toString());
        }

        private class FragmentUi {
            TextView text;
            TextView like;
            TextView comment;
            PhotoView img;
            ProgressBar progress;
        }
    }

    /**
     * Set in onPageScrolled, then read by the like click and by both tasks when they are
     * constructed.
     */
    ParagraphFragment mCurrentFragment;

    /**
     * Fetches a paragraph's comments off the main thread and shows their count on the captured
     * page.
     */
    private class ParagraphCommentTask extends AsyncTask<String, Void, Void> {
        String mParagraphId;
        Context mContext;
        // The page current when the task is made; the count is shown there even after a swipe.
        ParagraphFragment mFragment = mCurrentFragment;
        int mCommentsCount;

        ParagraphCommentTask(Context c) {
            mContext = c;
        }

        @Override
        protected Void doInBackground(String... params) {
            mParagraphId = params[0];

            // The count is the length of the "comments" array when status is at least 0 and the
            // field is not null; otherwise, or when parsing throws, it stays 0.
            JSONObject res = mParagraphCommentManager.read(mParagraphId);
            int c = 0;
            try {
                if (res.getInt("status") >= 0 && !res.isNull("comments")) {
                    JSONArray ja = res.getJSONArray("comments");
                    c = ja.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCommentsCount = c;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread, so the fragment's views can be updated here.
            mFragment.mCommentsCount = mCommentsCount;
            mFragment.reloadActionBar();

        }

    }

    /**
     * Sends a like change for one paragraph, then reads back the liked state and likers count, so
     * the page ends up showing the server's values.
     */
    private class ParagraphLikeTask extends AsyncTask<String, Void, Void> {
        public static final int LIKE = 1;
        public static final int DISLIKE = 2;
        public static final int FLIP = 3;

        String mParagraphId;
        int mAction;
        Context mContext;
        // The page tapped, and its flipped state; the server's answer is shown there even after a
        // swipe.
        ParagraphFragment mFragment = mCurrentFragment;
        boolean mIsLiked = mCurrentFragment.mIsLiked;
        /**
         * The likes count is filled from the server's likers list in doInBackground.
         */
        int mLikesCount;

        ParagraphLikeTask(Context c, int action) {
            mContext = c;
            mAction = action;
        }

        @Override
        protected Void doInBackground(String... params) {
            mParagraphId = params[0];
            if (mAction == LIKE) {
                mParagraphLikeManager.create(mParagraphId);
            }
            if (mAction == DISLIKE) {
                mParagraphLikeManager.delete(mParagraphId);
            }
            // For FLIP, mIsLiked already holds the state after the optimistic flip, so true
            // creates the like and false deletes it.
            if (mAction == FLIP) {
                if (mIsLiked) {
                    mParagraphLikeManager.create(mParagraphId);
                } else {
                    mParagraphLikeManager.delete(mParagraphId);
                }
            }

            // get if liked
            mIsLiked = mParagraphLikeManager.read(mParagraphId);

            // get likes_count
            JSONObject res = mParagraphLikeManager.readEx(mParagraphId);
            // As with comments, the count is 0 when status is negative, "likers" is null, or
            // parsing throws.
            int c = 0;
            try {
                if (res.getInt("status") >= 0 && !res.isNull("likers")) {
                    JSONArray ja = res.getJSONArray("likers");
                    c = ja.length();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLikesCount = c;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // These values replace the optimistic ones set by flipLike.
            mFragment.mIsLiked = mIsLiked;
            mFragment.mLikesCount = mLikesCount;
            mFragment.reloadActionBar();

        }

    }
}
