/*
 * Shows one tour as a drawer-based page. A background TourTask reads the tour document from the
 * local Couchbase Lite database, then on the UI thread fills the collapsing header with the cover
 * photo and title, sets the like icon, and rebuilds the paragraph grid and the left drawer. The
 * drawer groups paragraphs by day and lists their places in a tree; tapping a day or place scrolls
 * the grid. External tours show a WebView and skip the grid and drawer. Like changes update the
 * screen first, then write on a pool thread and reload. enumMenuItems must run before any load or
 * flip reaches the toolbar like icon.
 */
package com.welreto.triary.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.welreto.triary.R;
import com.welreto.triary.config.LayoutCtl;
import com.welreto.triary.ui.ViewTourFullScreenActivity;
import com.welreto.triary.webctl.DatabaseManager;
import com.welreto.triary.webctl.ParagraphLikeManager;
import com.welreto.triary.webctl.TourLikeManager;
import com.welreto.triary.webctl.TourManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Inflates R.layout.tour_page into itself and keeps every later view reference in mUi. Nothing is
 * loaded until setTourId or setExternalTour supplies a tour id.
 */
public class TourPage extends DrawerLayout {
    static String TAG = "TourPage";

    Context mContext;
    LayoutInflater mInflater;
    /**
     * Holds values read from the styled attributes. They are read once, in the constructor.
     */
    Attribute mAttr;
    /**
     * Filled by the constructor, except for the three menu items, which enumMenuItems sets later.
     */
    Ui mUi;
    /**
     * Null until setTourId or setExternalTour runs. TourTask and the like tasks read it on worker
     * threads.
     */
    String mTourId;

    TourManager mTm;
    TourLikeManager mTlm;
    ParagraphLikeManager mPlm;
    Database mDb;
    /**
     * Written by TourTask on a worker thread and read by both adapters' refresh methods on the UI
     * thread. It stays null if getDocument returns nothing.
     */
    Document mTourDoc;

    RvAdapter mRvAdapter;
    RecyclerView.LayoutManager mRvLayoutManager;
    ImageLoader mImageLoader;
    DrawerAdapter mDrawerAdapter;

    /**
     * Shown state of the tour like. flipTourLike writes it on the UI thread, and TourTask
     * overwrites it from the document's "liked" property when that property exists.
     */
    boolean mLiked;

    /**
     * When true, TourTask's onPostExecute leaves the grid and drawer unrefreshed.
     */
    boolean mIsExternalTour;
    String mTourUrl;

    /**
     * With null attrs the styled attributes give their defaults, so editMode is false.
     */
    public TourPage(Context context) {
        this(context, null);
    }

    public TourPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In a layout editor preview, construction stops here, leaving every field unset and no
        // manager or database touched.
        if (isInEditMode()) {
            return;
        }

        mContext = context;

        mInflater = LayoutInflater.from(mContext);
        mAttr = new Attribute();
        mUi = new Ui();
        mTourId = null;

        mTm = TourManager.getInstance(mContext);
        mTlm = TourLikeManager.getInstance(mContext);
        mPlm = ParagraphLikeManager.getInstance(mContext);
        // The managers and the database come from getInstance singletons, so every TourPage works
        // on the same shared instances.
        mDb = DatabaseManager.getInstance(mContext).getDatabase();
        mTourDoc = null;
        mRvAdapter = new RvAdapter();
        // Integer division adds one column per 650 dp of screen width. For example, 400 dp gives 0
        // + 1 = 1 column, and 1300 dp gives 2 + 1 = 3.
        int columns = LayoutCtl.ScreenWidthDp / 650 + 1;
        mRvLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);
        mImageLoader = ImageLoader.getInstance();
        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TourPageOptions, 0, 0);
        mAttr.editMode = a.getBoolean(R.styleable.TourPageOptions_editMode, false);
        // The TypedArray must not be used after recycle, so editMode is copied out first.
        a.recycle();

        // With attachToRoot true, inflate returns this TourPage. Its first child is the inflated
        // DrawerLayout, and the drawer calls below go to that inner layout rather than to this
        // one.
        TourPage tp = (TourPage) mInflater.inflate(R.layout.tour_page, this, true);
        mUi.root = (DrawerLayout) tp.getChildAt(0);
        mUi.coordinator = (CoordinatorLayout) mUi.root.findViewById(R.id.tp_coordinator);
        mUi.app_bar = (AppBarLayout) mUi.coordinator.findViewById(R.id.tp_app_bar);
        mUi.collapsing_toolbar = (CollapsingToolbarLayout) mUi.app_bar.findViewById(R.id.tp_collapsing_toolbar);

        mUi.header = (ImageView) mUi.collapsing_toolbar.findViewById(R.id.tp_header);
        mUi.anim_toolbar = (Toolbar) mUi.collapsing_toolbar.findViewById(R.id.tp_anim_toolbar);

        mUi.scrollable_view = (RecyclerView) mUi.coordinator.findViewById(R.id.tp_scrollable_view);

        mUi.fab = (FloatingActionButton) mUi.coordinator.findViewById(R.id.tp_fab);

        mUi.external = (LinearLayout) mUi.coordinator.findViewById(R.id.tp_external);
        mUi.web_progress = (ProgressBar) mUi.coordinator.findViewById(R.id.tp_web_progress);
        mUi.nested = (NestedScrollView) mUi.coordinator.findViewById(R.id.tp_nested);
        mUi.web = (WebView) mUi.coordinator.findViewById(R.id.tp_web);

        mUi.left_drawer = (ListView) mUi.root.findViewById(R.id.tp_left_drawer);
        mDrawerAdapter = new DrawerAdapter();
        // The adapter starts with no days, so the drawer is empty until the first TourTask
        // finishes.
        mUi.left_drawer.setAdapter(mDrawerAdapter);

        mUi.scrollable_view.setLayoutManager(mRvLayoutManager);
        mUi.scrollable_view.setAdapter(mRvAdapter);

        // Setup WebView
        mUi.web_progress.setMax(100);
        // Passing true also deletes the disk cache, not only the in-memory one.
        mUi.web.clearCache(true);
        mUi.web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mUi.web_progress.setProgress(newProgress);
            }
        });
        mUi.web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads the requested URL in this same WebView, so links open inside the page
                // instead of in another app.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bar is visible from page start to page finish, and the chrome client
                // advances it in between.
                mUi.web_progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mUi.web_progress.setVisibility(View.GONE);
            }
        });
        // A scale of 1, together with overview mode and the wide viewport, zooms the page out to
        // fit the view's width.
        mUi.web.setInitialScale(1);
        mUi.web.getSettings().setJavaScriptEnabled(true);
        mUi.web.getSettings().setLoadWithOverviewMode(true);
        mUi.web.getSettings().setUseWideViewPort(true);

        // In edit mode the fab shows an add icon, and no click or drawer listener is attached
        // here.
        if (mAttr.editMode) {
            mUi.fab.setImageResource(R.drawable.ic_add_white_24dp);
        } else {
            // The Ui holder is stored on the drawer's tag so the slide callback can reach the fab
            // through the drawer view it receives.
            mUi.left_drawer.setTag(R.id.tag_holder, mUi);
            mUi.root.setDrawerListener(new DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // slideOffset 0.0~1.0 => alpha 1.0~0.0
                    Ui ui = (Ui) drawerView.getTag(R.id.tag_holder);
                    // For example, a drawer opened a quarter of the way (0.25) leaves the fab at
                    // alpha 0.75.
                    ui.fab.setAlpha(1.0f - slideOffset);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerStateChanged(int newState) {
                }
            });

            mUi.fab.setImageResource(R.drawable.ic_list_white_24dp);
            // The click handler finds the drawer through this tag and opens it from the start
            // side.
            mUi.fab.setTag(R.id.tag_holder, mUi);
            mUi.fab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Ui ui = (Ui) v.getTag(R.id.tag_holder);
                    ui.root.openDrawer(Gravity.START);
                }
            });
        }
    }

    /**
     * Looks up the like, comment and share items in the inflated toolbar menu. The like item must
     * be found before TourTask.onPostExecute or flipTourLike sets its icon, because both call
     * setIcon on it directly.
     */
    public void enumMenuItems(Menu menu) {
        mUi.anim_toolbar_comment = menu.findItem(R.id.tpm_comment);
        mUi.anim_toolbar_like = menu.findItem(R.id.tpm_favorite);
        mUi.anim_toolbar_share = menu.findItem(R.id.tpm_share);
    }

    /**
     * Returns the document from the latest finished TourTask. It is null before the first load or
     * when the database has no document for the id.
     */
    public Document getTourDoc() {
        return mTourDoc;
    }

    /**
     * Hides the external panel and clears the external flag, so the next reload refreshes the grid
     * and drawer.
     */
    public void setTourId(String tour_id) {
        mUi.external.setVisibility(GONE);

        mIsExternalTour = false;
        mTourId = tour_id;
        reload();
    }

    /**
     * Locks the drawer closed and hides the grid and fab. The WebView starts loading the URL
     * before the document reload begins, so the header still gets the tour's cover and title.
     */
    public void setExternalTour(String tour_id, String tour_url) {
        mUi.root.setDrawerLockMode(LOCK_MODE_LOCKED_CLOSED);
        mUi.scrollable_view.setVisibility(GONE);
        mUi.fab.setVisibility(GONE);

        mIsExternalTour = true;
        mTourId = tour_id;
        mTourUrl = tour_url;
        mUi.web.loadUrl(mTourUrl);

        reload();
    }

    public void reload() {
        // execute() queues on AsyncTask's serial executor, so reloads run one after another in
        // call order.
        new TourTask().execute();
    }

    /**
     * The state flips on screen first. The background task made here takes the new mLiked to
     * choose between create and delete, and the reload that follows shows the document's stored
     * value.
     */
    public void flipTourLike() {
        mLiked = !mLiked;
        if (mLiked) {
            mUi.anim_toolbar_like.setIcon(R.drawable.ic_favorite_white_24dp);
        } else {
            mUi.anim_toolbar_like.setIcon(R.drawable.ic_favorite_border_white_24dp);
        }

        // The thread pool executor keeps the write from waiting behind TourTasks queued on the
        // serial executor.
        new TourLikeTask(TourLikeTaskAction.flip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public class PhotoGridViewHolder {
        FrameLayout mRoot;
        ProgressBar mProgress;
        ImageView mPhoto;
    }

    /**
     * Grid adapter over one paragraph's photo URLs. It keeps the given list reference and the
     * paragraph id, and the id is passed on when a photo is tapped.
     */
    public class PhotoGridAdapter extends BaseAdapter {
        ArrayList mUrls;
        String mParaId;

        public PhotoGridAdapter(ArrayList urls, String para_id) {
            mUrls = urls;
            mParaId = para_id;
        }

        @Override
        public int getCount() {
            return mUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return mUrls.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are only stable while the URL list is unchanged.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PhotoGridViewHolder holder;

            // A recycled view carries its holder in its tag. The photo view also carries the
            // holder, so the progress listener can find the matching bar from the view it
            // receives.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tour_page_item_photo_grid, null);
                holder = new PhotoGridViewHolder();
                holder.mRoot = (FrameLayout) convertView;
                holder.mProgress = (ProgressBar) convertView.findViewById(R.id.tpipg_progress);
                holder.mPhoto = (ImageView) convertView.findViewById(R.id.tpipg_photo);
                holder.mPhoto.setTag(R.id.tag_holder, holder);
                convertView.setTag(holder);
            } else {
                holder = (PhotoGridViewHolder) convertView.getTag();
            }

            // The position is re-stored on every bind because a recycled cell may now show a
            // different photo, and the click handler reads it back from the tag.
            holder.mRoot.setTag(R.id.tag_tpi_para_img_position, position);
            holder.mRoot.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String para_id = mParaId;
                    // For example, tapping the third photo of a paragraph opens the full-screen
                    // activity with paragraph_img_index 2.
                    int para_img_index = (int) view.getTag(R.id.tag_tpi_para_img_position);
                    Intent intent = new Intent(mContext, ViewTourFullScreenActivity.class);
                    intent.putExtra("tour_id", mTourId);
                    intent.putExtra("paragraph_id", para_id);
                    intent.putExtra("paragraph_img_index", para_img_index);
                    mContext.startActivity(intent);
                }
            });

            String url = (String) mUrls.get(position);
            // Displays with default options. Progress is reported through the listener, and the
            // holder is looked up from the target view's tag.
            mImageLoader.displayImage(url, holder.mPhoto, null, null, new ImageLoadingProgressListener() {
                @Override
                public void onProgressUpdate(String imageUri, View view, int current, int total) {
                    PhotoGridViewHolder holder = (PhotoGridViewHolder) view.getTag(R.id.tag_holder);
                    // The maximum is set before the current value, so 40960 of 81920 bytes shows
                    // the bar half full.
                    holder.mProgress.setMax(total);
                    holder.mProgress.setProgress(current);
                }
            });

            return convertView;
        }
    }

    /**
     * Looks up one paragraph card's child views once, when the card is created.
     */
    public class RvViewHolder extends RecyclerView.ViewHolder {
        CardView mCard;
        GridView mPhotos;
        TextView mText;
        TextView mPlace;
        TextView mLike;
        TextView mComment;

        public RvViewHolder(View v) {
            super(v);
            mCard = (CardView) v;
            mPhotos = (GridView) v.findViewById(R.id.tpi_photos);
            mText = (TextView) v.findViewById(R.id.tpi_text);
            mPlace = (TextView) v.findViewById(R.id.tpi_place);
            mLike = (TextView) v.findViewById(R.id.tpi_like);
            mComment = (TextView) v.findViewById(R.id.tpi_comment);

            mCard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Binds each entry of the tour document's "paragraphs" list to a card. A nested
     * PhotoGridAdapter per position shows that paragraph's photos.
     */
    public class RvAdapter extends RecyclerView.Adapter<RvViewHolder> {
        ArrayList mParagraphs;
        /**
         * Keyed by adapter position. Entries survive rebinds until refresh clears them.
         */
        SparseArray<PhotoGridAdapter> mPhotoGridAdapterList = new SparseArray<PhotoGridAdapter>();

        @Override
        public RvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tour_page_item, parent, false);
            return new RvViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RvViewHolder holder, int position) {
            Object obj = mParagraphs.get(position);
            // An entry that is not a map is skipped and leaves the holder's views as they were.
            if (!(obj instanceof Map)) {
                return;
            }
            Map para = (Map) obj;

            // Thumbnails are preferred. The full-size "photo_urls" list is used only when
            // "thumbnail_urls" is absent.
            obj = para.get("thumbnail_urls");
            if (obj == null) {
                obj = para.get("photo_urls");
                Log.i(TAG, "use original photo.");
            } else {
                Log.i(TAG, "use thumbnail_urls photo.");
            }
            // The grid is hidden both when there is no list and when the list is empty.
            if (obj == null) {
                holder.mPhotos.setVisibility(GONE);
            } else {
                ArrayList urls = (ArrayList) obj;
                if (urls.size() == 0) {
                    holder.mPhotos.setVisibility(GONE);
                } else {
                    holder.mPhotos.setVisibility(VISIBLE);
                    holder.mPhotos.setTag(R.id.tag_tpi_para_id, para.get("_id"));
                    holder.mPhotos.setTag(R.id.tag_holder, holder);

                    // Grid adapters are cached by adapter position and built on the first bind of
                    // that position after each refresh(), which clears this cache.
                    PhotoGridAdapter adapter = mPhotoGridAdapterList.get(position);
                    if (adapter == null) {
                        // Requires the paragraph to have an "_id", since toString is called on it.
                        adapter = new PhotoGridAdapter(urls, para.get("_id").toString());
                        mPhotoGridAdapterList.put(position, adapter);
                    }
                    holder.mPhotos.setAdapter(adapter);
                }
            }

            obj = para.get("comment");
            if (obj == null) {
                holder.mText.setVisibility(GONE);
            } else {
                holder.mText.setVisibility(VISIBLE);
                holder.mText.setTag(R.id.tag_tpi_para_id, para.get("_id"));
                holder.mText.setText((String) obj);
            }

            // The place name comes from place.google_place.detail.name. Each level is checked with
            // containsKey, but only the "place" value is null-checked before use.
            String place = null;
            if (para.containsKey("place")) {
                Map place_para = (Map) para.get("place");
                if (place_para != null && place_para.containsKey("google_place")) {
                    Map google_place_para = (Map) place_para.get("google_place");
                    if (google_place_para.containsKey("detail")) {
                        Map detail_place_para = (Map) google_place_para.get("detail");
                        if (detail_place_para.containsKey("name")) {
                            place = (String) detail_place_para.get("name");
                        }
                    }
                }
            }
            if (place == null) {
                // INVISIBLE rather than GONE keeps the row's height, so cards with and without a
                // place stay aligned.
                holder.mPlace.setVisibility(INVISIBLE);
            } else {
                holder.mPlace.setVisibility(VISIBLE);
                holder.mPlace.setText(place);
            }

            if (para.containsKey("liked") && (boolean) para.get("liked")) {
                holder.mLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_black_18dp, 0, 0, 0);
                // The liked flag, likes count and paragraph id stored on the like view are what
                // flipParagraphLike reads and updates.
                holder.mLike.setTag(R.id.tag_tpi_liked, true);
            } else {
                holder.mLike.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_border_black_18dp, 0, 0, 0);
                holder.mLike.setTag(R.id.tag_tpi_liked, false);
            }

            int likes = 0;
            if (para.containsKey("likes_count")) {
                // Document numbers arrive as Double, and intValue truncates them, so 3.0 becomes
                // 3.
                likes = ((Double) para.get("likes_count")).intValue();
            }
            holder.mLike.setText(Integer.toString(likes));
            holder.mLike.setTag(R.id.tag_tpi_likes_count, likes);
            holder.mLike.setTag(R.id.tag_tpi_para_id, para.get("_id"));

            int comments = 0;
            if (para.containsKey("comments_count")) {
                comments = ((Double) para.get("comments_count")).intValue();
            }
            holder.mComment.setText(Integer.toString(comments));
            holder.mComment.setTag(R.id.tag_tpi_para_id, para.get("_id"));
        }

        @Override
        public int getItemCount() {
            // Reports zero items until the first refresh assigns the list.
            return mParagraphs == null ? 0 : mParagraphs.size();
        }

        /**
         * Requires mTourDoc to be loaded. The grid cache is cleared because the same position may
         * now hold a different paragraph, and notifyDataSetChanged rebinds every card.
         */
        public void refresh() {
            mParagraphs = (ArrayList) mTourDoc.getProperty("paragraphs");
            mPhotoGridAdapterList.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Options read from the TourPageOptions styled attributes.
     */
    class Attribute {
        boolean editMode;
    }

    /**
     * References to the page's views and toolbar menu items, shared by the listeners through view
     * tags.
     */
    class Ui {
        DrawerLayout root;
        CoordinatorLayout coordinator;
        AppBarLayout app_bar;
        CollapsingToolbarLayout collapsing_toolbar;
        ImageView header;
        Toolbar anim_toolbar;
        MenuItem anim_toolbar_comment;
        MenuItem anim_toolbar_like;
        MenuItem anim_toolbar_share;
        RecyclerView scrollable_view;
        FloatingActionButton fab;
        LinearLayout external;
        ProgressBar web_progress;
        NestedScrollView nested;
        WebView web;
        ListView left_drawer;
    }

    /**
     * Loads the tour document on a worker thread and applies it to the views in onPostExecute on
     * the UI thread.
     */
    private class TourTask extends AsyncTask<Void, Void, Void> {
        String mCoverPhoto;
        String mTitle;

        public TourTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // readTour is called before the local document is fetched.
            mTm.readTour(mTourId);
            mTourDoc = mDb.getDocument(mTourId);
            // With no document, mLiked, the cover and the title keep their previous values, and
            // the adapters are still refreshed in onPostExecute.
            if (mTourDoc != null) {
                Object property = mTourDoc.getProperty("liked");
                if (property != null) {
                    mLiked = (boolean) property;
                }

                property = mTourDoc.getProperty("cover_photo");
                if (property != null) {
                    mCoverPhoto = (String) property;
                }

                property = mTourDoc.getProperty("title");
                if (property != null) {
                    mTitle = (String) property;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The icon follows mLiked, which is now the stored value or, if the document has no
            // "liked", the value it had before.
            if (mLiked) {
                mUi.anim_toolbar_like.setIcon(R.drawable.ic_favorite_white_24dp);
            } else {
                mUi.anim_toolbar_like.setIcon(R.drawable.ic_favorite_border_white_24dp);
            }

            // A missing or malformed cover URL leaves the header image as it was.
            if (URLUtil.isValidUrl(mCoverPhoto)) {
                mImageLoader.displayImage(mCoverPhoto, mUi.header);
            }

            if (mTitle != null) {
                mUi.collapsing_toolbar.setTitle(mTitle);
            }

            // Both refreshes read mTourDoc, so a missing document reaches them here for internal
            // tours.
            if (!mIsExternalTour) {
                mRvAdapter.refresh();
                mDrawerAdapter.refresh();
            }
        }
    }

    /**
     * Requested operation for TourLikeTask. flip chooses create or delete from mFlipToLiked.
     */
    enum TourLikeTaskAction {like, dislike, flip}

    private class TourLikeTask extends AsyncTask<String, Void, Void> {
        TourLikeTaskAction mAction;
        /**
         * The field initializer runs in the constructor, on the UI thread, right after
         * flipTourLike toggles mLiked.
         */
        boolean mFlipToLiked = mLiked;

        TourLikeTask(TourLikeTaskAction action) {
            mAction = action;
        }

        @Override
        protected Void doInBackground(String... params) {
            // The three checks are independent, and each action matches exactly one of them.
            if (mAction == TourLikeTaskAction.like) {
                mTlm.create(mTourId);
            }

            if (mAction == TourLikeTaskAction.dislike) {
                mTlm.delete(mTourId);
            }

            if (mAction == TourLikeTaskAction.flip) {
                // Uses mLiked as flipTourLike set it when this task was made, so a reload that
                // rewrites mLiked meanwhile does not change the choice. Two quick flips can still
                // run create and delete in either order.
                if (mFlipToLiked) {
                    mTlm.create(mTourId);
                } else {
                    mTlm.delete(mTourId);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The reload replaces the optimistic icon with whatever the document now stores.
            reload();
        }
    }

    /**
     * v must be a like view bound by onBindViewHolder, because its liked and likes-count tags are
     * unboxed without null checks. For example, a liked paragraph with 5 likes becomes unliked
     * with 4 on screen before anything is written.
     */
    public void flipParagraphLike(String para_id, View v) {
        boolean current_liked = (boolean) v.getTag(R.id.tag_tpi_liked);
        int likes_count = (int) v.getTag(R.id.tag_tpi_likes_count);
        TextView tv = (TextView) v;

        if (current_liked) {
            v.setTag(R.id.tag_tpi_liked, false);
            v.setTag(R.id.tag_tpi_likes_count, likes_count - 1);
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_border_black_18dp, 0, 0, 0);
            tv.setText(Integer.toString(likes_count - 1));
        } else {
            v.setTag(R.id.tag_tpi_liked, true);
            v.setTag(R.id.tag_tpi_likes_count, likes_count + 1);
            tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_black_18dp, 0, 0, 0);
            tv.setText(Integer.toString(likes_count + 1));
        }

        Log.i(TAG, "flipParagraphLike() flip " + current_liked);
        // The background flip decides from the stored state, not from the tag just changed on
        // screen.
        new ParagraphLikeTask(para_id, ParagraphLikeTaskAction.flip).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    enum ParagraphLikeTaskAction {like, dislike, flip}

    private class ParagraphLikeTask extends AsyncTask<String, Void, Void> {
        String mParaId;
        ParagraphLikeTaskAction mAction;

        ParagraphLikeTask(String id, ParagraphLikeTaskAction action) {
            mParaId = id;
            mAction = action;
        }

        @Override
        protected Void doInBackground(String... params) {
            if (mAction == ParagraphLikeTaskAction.like) {
                mPlm.create(mParaId);
            }

            if (mAction == ParagraphLikeTaskAction.dislike) {
                mPlm.delete(mParaId);
            }

            if (mAction == ParagraphLikeTaskAction.flip) {
                // Reads the stored like first, so the write always inverts what is stored,
                // whatever the screen showed.
                if (mPlm.read(mParaId)) {
                    mPlm.delete(mParaId);
                } else {
                    mPlm.create(mParaId);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Reloading rebinds every card, replacing the on-screen count and icon with the
            // document's values.
            reload();
        }
    }

    private class DrawerViewHolder {
        LinearLayout root;
    }

    /**
     * One row per day. Each row holds its own tree, with the day as the parent node and that day's
     * named places as children. mDays and mTreeRoots are kept in the same order, so row N uses the
     * tree of the Nth day.
     */
    private class DrawerAdapter extends BaseAdapter {
        Map mDays;
        ArrayList mTreeRoots;
        ArrayList mParagraphs;

        public DrawerAdapter() {
            mDays = new LinkedHashMap();
            mTreeRoots = new ArrayList();
        }

        @Override
        public int getCount() {
            return mDays.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not looked up through items or ids. getView reads mTreeRoots by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DrawerViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.tour_page_drawer_item, null);
                holder = new DrawerViewHolder();
                holder.root = (LinearLayout) convertView;
                convertView.setTag(holder);
            } else {
                holder = (DrawerViewHolder) convertView.getTag();
            }

            // A new tree view is built on every getView call, and it replaces whatever the
            // recycled row held before.
            AndroidTreeView tView = new AndroidTreeView(mContext, (TreeNode) mTreeRoots.get(position));
            holder.root.removeAllViews();
            holder.root.addView(tView.getView());

            return convertView;
        }

        void refresh() {
            // Requires the tour document to be loaded. A document without a paragraphs list has
            // no days.
            Object property = mTourDoc.getProperty("paragraphs");
            mParagraphs = property == null ? new ArrayList() : (ArrayList) property;

            // Both collections are rebuilt from scratch, so refreshing twice does not duplicate
            // days.
            mDays.clear();
            mTreeRoots.clear();

            for (Object o : mParagraphs) {
                if (!(o instanceof Map)) {
                    continue;
                }

                Map m = (Map) o;
                if (!m.containsKey("ts")) {
                    continue;
                }

                // The day key is the text before the first space. For example, "d1 10:20" gives
                // "d1", and a ts with no space uses the whole string.
                String ts = m.get("ts").toString();
                String[] parts = ts.split(" ");
                String date = parts[0];

                if (!mDays.containsKey(date)) {
                    // mDays keeps insertion order, so rows come out in the order the paragraphs
                    // appear.
                    mDays.put(date, new ArrayList());
                }

                ArrayList dayParas = (ArrayList) mDays.get(date);
                dayParas.add(m);
            }

            // Running count of grouped paragraphs before the current day, used as that day's first
            // scroll position.
            int temp_position = 0;

            Set days = mDays.keySet();
            Iterator iterator = days.iterator();
            while (iterator.hasNext()) {
                Object day = iterator.next();

                ArrayList dayParas = (ArrayList) mDays.get(day);
                // A separate root per day, so each drawer row renders only its own day.
                TreeNode root = TreeNode.root();

                // 修正後のスクロール座標を計算するため idx_root + idx_leaf によりポジションを算出
                DateIconTreeItem dateNodeItem = new DateIconTreeItem(R.drawable.day_dot, day.toString(), temp_position);

                // The day node starts with the plain dot icon and switches to the open icon below
                // once at least one place is added.
                TreeNode parent = new TreeNode(dateNodeItem).setViewHolder(new DrawerAdapter.DateNodeHolder(mContext));
                parent.setClickListener(new TreeNode.TreeNodeClickListener() {
                    @Override
                    public void onClick(TreeNode treeNode, Object o) {
                        DateIconTreeItem item = (DateIconTreeItem) o;
                        // Toggles between the open and closed icons, redraws the node through its
                        // holder, then scrolls the grid to the day's first paragraph.
                        if (item.icon == R.drawable.day_dot_bottom) {
                            // Close
                            item.icon = R.drawable.day_dot_right_short;
                        } else {
                            // Open
                            item.icon = R.drawable.day_dot_bottom;
                        }

                        DrawerAdapter.DateNodeHolder holder = (DrawerAdapter.DateNodeHolder) treeNode.getViewHolder();
                        holder.reloadUi();

                        mUi.scrollable_view.scrollToPosition(item.position);
                    }
                });

                for (int i = 0; i < dayParas.size(); i++) {
                    Map para = (Map) dayParas.get(i);

                    // Each nesting level is checked with instanceof, which also rejects null, so a
                    // paragraph without a full place path adds no node.
                    if (!(para.get("place") instanceof Map)) {
                        continue;
                    }
                    Map place = (Map) para.get("place");

                    if (!(place.get("google_place") instanceof Map)) {
                        continue;
                    }
                    Map googlePlace = (Map) place.get("google_place");

                    if (!(googlePlace.get("detail") instanceof Map)) {
                        continue;
                    }
                    Map detail = (Map) googlePlace.get("detail");

                    if (!detail.containsKey("name")) {
                        continue;
                    }
                    String name = detail.get("name").toString();

                    PlaceIconTreeItem placeNodeItem;
                    // The end icon depends on the paragraph's index in the day, not on whether it
                    // is the last place added. With 3 paragraphs, index 2 gets place_dot_top.
                    if (i == dayParas.size() - 1) {
                        // For example, with a second day starting at 3, the paragraph at i = 1
                        // scrolls to position 4.
                        placeNodeItem = new PlaceIconTreeItem(R.drawable.place_dot_top, name, temp_position + i);
                    } else {
                        placeNodeItem = new PlaceIconTreeItem(R.drawable.place_dot_top_bottom, name, temp_position + i);
                    }
                    TreeNode placeNode = new TreeNode(placeNodeItem).setViewHolder(new DrawerAdapter.PlaceNodeHolder(mContext));
                    placeNode.setClickListener(new TreeNode.TreeNodeClickListener() {
                        @Override
                        public void onClick(TreeNode treeNode, Object o) {
                            PlaceIconTreeItem item = (PlaceIconTreeItem) o;
                            mUi.scrollable_view.scrollToPosition(item.position);
                        }
                    });

                    parent.addChildren(placeNode);

                    DateIconTreeItem value = (DateIconTreeItem) parent.getValue();
                    value.icon = R.drawable.day_dot_bottom;
                }

                // Advances by every paragraph of the day, including those with no place. Days with
                // 3 and 2 paragraphs start at 0 and 3.
                temp_position = temp_position + dayParas.size();

                // Expanded, so the places show when the row first appears.
                parent.setExpanded(true);
                root.addChild(parent);

                mTreeRoots.add(root);
            }

            notifyDataSetChanged();
        }

        /**
         * Keeps the views it creates so reloadUi can redraw the icon after a click without
         * rebuilding the node.
         */
        public class DateNodeHolder extends TreeNode.BaseNodeViewHolder<DateIconTreeItem> {
            ImageView mIcon;
            TextView mDate;
            TreeNode mNode;

            public DateNodeHolder(Context context) {
                super(context);
            }

            @Override
            public View createNodeView(TreeNode node, DateIconTreeItem value) {

                final LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.tour_page_drawer_item_node_day, null, false);

                // The node is kept so reloadUi can read the current item, whose icon the click
                // handler has changed.
                mNode = node;
                mDate = (TextView) view.findViewById(R.id.tpdi_day);
                mDate.setText(value.date);
                mIcon = (ImageView) view.findViewById(R.id.tpdi_day_icon);
                mIcon.setImageResource(value.icon);

                return view;
            }

            /**
             * Must only run after createNodeView, because it uses the views stored there.
             */
            private void reloadUi() {
                DateIconTreeItem value = (DateIconTreeItem) mNode.getValue();
                mDate.setText(value.date);
                mIcon.setImageResource(value.icon);
            }
        }
    
        /**
         * Creates the view for a place node. It keeps no state, since place items are never
         * redrawn after creation.
         */
        public class PlaceNodeHolder extends TreeNode.BaseNodeViewHolder<PlaceIconTreeItem> {
            public PlaceNodeHolder(Context context) {
                super(context);
            }

            @Override
            public View createNodeView(TreeNode node, PlaceIconTreeItem value) {

                final LayoutInflater inflater = LayoutInflater.from(context);
                final View view = inflater.inflate(R.layout.tour_page_drawer_item_node_place, null, false);

                TextView tvValue = (TextView) view.findViewById(R.id.tpdi_place);
                tvValue.setText(value.place);

                ImageView icon = (ImageView) view.findViewById(R.id.tpdi_place_icon);
                icon.setImageResource(value.icon);

                return view;
            }
        }

        /**
         * Value of a day node. icon changes on click, and position is the grid position of the
         * day's first paragraph.
         */
        public class DateIconTreeItem {
            public int icon;
            public String date;
            public int position;

            DateIconTreeItem(int _icon, String _date, int _position) {
                icon = _icon;
                date = _date;
                position = _position;
            }
        }

        /**
         * Value of a place node. position is the grid position of its paragraph, used when the
         * node is tapped.
         */
        public class PlaceIconTreeItem {
            public int icon;
            public String place;
            public int position;

            PlaceIconTreeItem(int _icon, String _place, int _position) {
                icon = _icon;
                place = _place;
                position = _position;
            }
        }
    }

}
