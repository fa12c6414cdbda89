/*
 * Shows the latest tours as a staggered card grid that loads page by page from TourManager, with
 * pull-to-refresh and loading more when scrolled to the end. A date cursor, mPublishDate, drives
 * paging: while it is null the adapter's getItemCount starts a load, and each finished ToursTask
 * moves it back to the oldest time it received. Search text, certain preference changes and
 * pull-to-refresh all call RvAdapter.reset, which clears the list and cursor so the next count
 * request starts over. Loads run one at a time, guarded by mIsRefreshing, and stop once a page
 * reports nothing fetched.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.config.LayoutCtl;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.engine.AreaObj;
import com.welreto.triary.property.PropertyDefine;
import com.welreto.triary.view.RoundedImageView;
import com.welreto.triary.viewdefine.OnSearchListener;
import com.welreto.triary.viewdefine.Searchable;
import com.welreto.triary.webctl.TourManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class ExploreLatestFragment extends Fragment {

	static final String LOG_TAG = "ExploreLatestViewObject";

	Context mContext;

	TourManager mTourManager;
	ImageLoader mImageLoader;

	SettingsPreference mSp;
	SharedPreferences.OnSharedPreferenceChangeListener mSpcl;

	RvAdapter mRvAdapter;
	RecyclerView.LayoutManager mRvLayoutManager;

	Ui mUi = new Ui();

	String mSearchString;

	/**
	 * True from the moment update starts a ToursTask until its onPostExecute finishes, so at most
	 * one page load runs at a time.
	 */
	AtomicReference<Boolean> mIsRefreshing = new AtomicReference<Boolean>(false);
	/**
	 * Set when a page reports nothing fetched; update then starts no more loads until reset clears
	 * it.
	 */
	AtomicReference<Boolean> mIsNoMore = new AtomicReference<Boolean>(false);

	/**
	 * Paging cursor: the time sent with the next request. Null means no page has loaded since the
	 * last reset, which makes getItemCount report zero and start a load.
	 */
	Date mPublishDate = null;

	private static final String ARG_COUNTRY = "Country";
	private static final String ARG_COUNTRY_ID = "CountryId";
	/**
	 * Area name and id from the arguments; the id is sent with every tour request and stays empty
	 * when the fragment was made without arguments.
	 */
	public String mClassifyArea = "";
	public String mClassifyAreaID = "";
	public static boolean sFromClassify = false;

	/**
	 * Ids of the tours in mTourList, kept in step with it so addTour can drop a tour already
	 * shown.
	 */
	private List<String> mTourIdList = new ArrayList<String>();
	private List<JSONObject> mTourList = new ArrayList<JSONObject>();

	@Override
	public void onResume() {
		super.onResume();
		mListener.onUsingExploreLatestFragment();
		if (mClassifyArea != "")
			sFromClassify = true;
		else
			sFromClassify = false;
		FragmentMainActivity.sCurrentFragmentIndex = 1;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the spinner on leaving; mIsRefreshing is untouched, so a load still running keeps
		// blocking new ones until it finishes.
		if (mUi.swipe.isRefreshing())
			mUi.swipe.setRefreshing(false);
		FragmentMainActivity.sCurrentFragmentIndex = -1;
	}

	/**
	 * Carries the area's name and id in the arguments bundle, where onCreate reads them back into
	 * mClassifyArea and mClassifyAreaID.
	 */
	public static ExploreLatestFragment newInstance(AreaObj area) {
		ExploreLatestFragment fragment = new ExploreLatestFragment();
		Bundle args = new Bundle();
		args.putString(ARG_COUNTRY, area.getAreaName());
		args.putString(ARG_COUNTRY_ID, area.getAreaId());
		fragment.setArguments(args);
		return fragment;
	}

	public ExploreLatestFragment() {
	}

	private OnFragmentInteractionListener mListener;

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
		mTourManager = TourManager.getInstance(mContext);
		mImageLoader = ImageLoader.getInstance();
		mSp = SettingsPreference.getInstance(mContext);

		// for filter
		mSpcl = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				// Any change to a key starting with iso639 or source_filter empties the list and
				// cursor, so the next count request reloads under the new filter.
				if (key != null && (key.startsWith("iso639") || key.startsWith("source_filter"))) {
					mRvAdapter.reset();
				}
			}
		};
		mSp.registerListener(mSpcl);

		if (activity instanceof Searchable) {

			Searchable sa = (Searchable) activity;
			sa.setOnSearchListener(new OnSearchListener() {
				@Override
				public void search(String s) {
					// An empty query is stored as null, so the request carries no search term;
					// either way the list restarts from the first page.
					if (s.length() > 0)
						mSearchString = s;
					else
						mSearchString = null;
					mRvAdapter.reset();
				}

				@Override
				public void close() {
					mSearchString = null;
					mRvAdapter.reset();
				}
			});

		}

		try {
			// The host activity must implement OnFragmentInteractionListener; otherwise attach
			// fails with a ClassCastException naming the activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mClassifyArea = getArguments().getString(ARG_COUNTRY);
			mClassifyAreaID = getArguments().getString(ARG_COUNTRY_ID);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach, so a detached fragment no longer resets on
		// preference changes.
		mSp.unregisterListener(mSpcl);
		mListener = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mUi.swipe = (SwipeRefreshLayout) inflater.inflate(R.layout.explore_latest, container, false);
		mUi.rv = (RecyclerView) mUi.swipe.findViewById(R.id.explore_latest_rv);

		initUi();

		return mUi.swipe;
	}

	private void initUi() {
		mUi.swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				mRvAdapter.reset();
			}
		});
		mUi.rv.setHasFixedSize(true);
		int screenWidth = LayoutCtl.ScreenWidthDp;
		// Column count grows by one per full 650 of screen width: 360 gives 1 column, 700 gives 2,
		// 1400 gives 3.
		mRvLayoutManager = new StaggeredGridLayoutManager(screenWidth / 650 + 1, StaggeredGridLayoutManager.VERTICAL);
		mUi.rv.setLayoutManager(mRvLayoutManager);
		mRvAdapter = new RvAdapter();
		mUi.rv.setAdapter(mRvAdapter);
		mUi.rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Once scrolling stops, showing the last item asks for the next page; update
				// ignores the request while a load runs or after the last page.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					StaggeredGridLayoutManager slm = (StaggeredGridLayoutManager) mRvLayoutManager;
					int[] lastPositions = slm.findLastVisibleItemPositions(null);
					int lastVisPos = findMax(lastPositions);
					if (lastVisPos >= slm.getItemCount() - 1) {
						update();
					}
				}
			}

			int findMax(int[] a) {
				// Starts at the smallest int so any position in the array replaces it.
				int v = Integer.MIN_VALUE;
				for (int x : a)
					if (x > v)
						v = x;
				return v;
			}
		});
	}

	private void update() {
		// A call during a load only shows the spinner again, for example after onPause hid it.
		if (mIsRefreshing.get() == true)
			mUi.swipe.setRefreshing(true);

		if (mIsRefreshing.get() != true && mIsNoMore.get() != true) {
			mIsRefreshing.set(true);
			// The spinner is switched on through the view's message queue rather than inside this
			// call, which can be reached from getItemCount.
			mUi.swipe.post(new Runnable() {
				@Override
				public void run() {
					mUi.swipe.setRefreshing(true);
				}
			});
			// Runs on the shared thread pool, so the task does not wait behind other AsyncTasks on
			// the serial executor.
			new ToursTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}

	private class ToursTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {

			// Without a cursor the first page is requested as of now; later pages use the cursor
			// set by the previous page.
			Date publish_time = DateTime.now().toDate();
			if (mPublishDate != null)
				publish_time = mPublishDate;

			// A copy of the shared formatter, which the main thread uses meanwhile.
			DateFormat publish_formatter = (DateFormat) PropertyDefine.DATE_TIME_UTC_FORMATTER2.clone();
			publish_formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String publish_time_string = publish_formatter.format(publish_time);

			// Returns the raw response; all parsing happens in onPostExecute on the main thread.
			return mTourManager.readLatestTours(publish_time_string, mSearchString,mClassifyAreaID);
		}

		@Override
		protected void onPostExecute(JSONObject res) {
			super.onPostExecute(res);
			// The adapter's list and the cursor change here, on the main thread the RecyclerView
			// reads them from.
			JSONObject oldestIntTour = null;

			if (res != null) {
				try {
					// Tours from this array are appended in response order; the last one is taken
					// as the oldest and later supplies the cursor from its publish_time.
					JSONArray json_tours = res.getJSONArray("tours");
					if (json_tours != null) {
						int tours_count = json_tours.length();

						if (tours_count != 0) {

							oldestIntTour = json_tours.getJSONObject(tours_count - 1);

							for (int i = 0; i < tours_count; i++) {
								JSONObject t = json_tours.getJSONObject(i);
								mRvAdapter.addTour(t);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			JSONObject oldestExtTour = null;

			if (res != null) {
				try {
					// The second array is read the same way, but its oldest entry is dated by
					// create_time. A failure while reading one array does not stop the other from
					// being read.
					JSONArray json_exts = res.getJSONArray("exts");
					if (json_exts != null) {
						int tours_count = json_exts.length();

						if (tours_count != 0) {

							oldestExtTour = json_exts.getJSONObject(tours_count - 1);

							for (int i = 0; i < tours_count; i++) {
								JSONObject t = json_exts.getJSONObject(i);
								mRvAdapter.addTour(t);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				DateFormat formatter = PropertyDefine.DATE_TIME_UTC_FORMATTER2;
				formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

				// If both lists returned items, the newer of their oldest times becomes the cursor
				// for the next page, so the other list's items older than it are still loaded.
				if (oldestIntTour != null)
					mPublishDate = formatter.parse(oldestIntTour.getString("publish_time"));
				if (oldestExtTour != null) {
					Date extDate = formatter.parse(oldestExtTour.getString("create_time"));
					// Example: oldest tour at 10:00, oldest ext at 09:00; 09:00 is not after
					// 10:00, so the cursor stays 10:00. With no tours at all, the ext time is used
					// directly.
					if (oldestIntTour == null || extDate.after(mPublishDate))
						mPublishDate = extDate;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Cleared before the fetched check so a later scroll or reset can start another load.
			mIsRefreshing.set(false);
			mUi.swipe.setRefreshing(false);
			int fetched = 0;
			try {
				// A null response makes this call throw; it is caught and fetched stays zero, so
				// the result counts as an empty page.
				fetched = res.getInt("fetched");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Zero fetched marks the end, stopping loads until reset. If the very first page is
			// empty the cursor stays null, so getItemCount keeps returning zero and its update
			// calls start nothing.
			if (res != null && fetched > 0)
				mRvAdapter.notifyDataSetChanged();
			else
				mIsNoMore.set(true);
		}
	}

	public class RvViewHolder extends RecyclerView.ViewHolder {

		CardView mCard;
		TextView mTitle;
		ImageView mOption;
		LinearLayout mUserContainer;
		RoundedImageView mAvatar;
		TextView mName, mDate;
		ImageView mNoImg, mCoverPhoto;
		ProgressBar mProgressBar;
		LinearLayout mSourceContainer;
		TextView mSource, mTime, mLikes, mComments;

		public RvViewHolder(View v) {
			super(v);

			mCard = (CardView) v.findViewById(R.id.exp_latest_card);
			mTitle = (TextView) v.findViewById(R.id.exp_latest_li_title);
			mOption = (ImageView) v.findViewById(R.id.exp_latest_li_option);
			mUserContainer = (LinearLayout) v.findViewById(R.id.exp_latest_user_container);
			mAvatar = (RoundedImageView) v.findViewById(R.id.exp_latest_li_avatar);
			mName = (TextView) v.findViewById(R.id.exp_latest_li_name);
			mDate = (TextView) v.findViewById(R.id.exp_latest_li_date);
			mNoImg = (ImageView) v.findViewById(R.id.exp_latest_li_noimg);
			mProgressBar = (ProgressBar) v.findViewById(R.id.exp_latest_li_progress);
			mCoverPhoto = (ImageView) v.findViewById(R.id.exp_latest_li_cover_photo);
			mSourceContainer = (LinearLayout) v.findViewById(R.id.exp_latest_li_source_container);
			mSource = (TextView) v.findViewById(R.id.exp_latest_li_source);
			mTime = (TextView) v.findViewById(R.id.exp_latest_li_time);
			mLikes = (TextView) v.findViewById(R.id.exp_latest_li_like);
			mComments = (TextView) v.findViewById(R.id.exp_latest_li_comment);

			// The title's layout weight is set to 100 in code, replacing whatever the item layout
			// gave it.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTitle.getLayoutParams();
			lp.weight = 100;
			mTitle.setLayoutParams(lp);

			mOption.setVisibility(View.GONE);

			mCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the tags onBindViewHolder set on the card; a url tag marks an external
					// tour, and without one tour_url is sent as null.
					String tour_id = v.getTag(R.id.tag_tour_id).toString();
					Object url = v.getTag(R.id.tag_tour_url);
					String tour_url = null;
					boolean is_external = false;
					if (url != null) {
						is_external = true;
						tour_url = url.toString();
					}
					Intent intent = new Intent(mContext, ViewTourActivity.class);
					intent.putExtra("is_external", is_external);
					intent.putExtra("tour_id", tour_id);
					intent.putExtra("tour_url", tour_url);
					mContext.startActivity(intent);
				}
			});

		}
	}

	public class RvAdapter extends RecyclerView.Adapter<RvViewHolder> {

		@Override
		public RvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_latest_listitem, parent, false);
			return new RvViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RvViewHolder holder, int position) {
			JSONObject t = getTourItem(position);

			if (t != null) {
				try {

					// Id and url travel as view tags so the one click listener opens whichever
					// tour the recycled card now shows; the url tag is cleared when absent so an
					// earlier url cannot linger.
					holder.mCard.setTag(R.id.tag_tour_id, t.getString("_id"));

					if (t.has("url")) {
						holder.mCard.setTag(R.id.tag_tour_url, t.getString("url"));
					} else
						holder.mCard.setTag(R.id.tag_tour_url, null);

					String title = t.getString("title");
					holder.mTitle.setText(title);

					// A user object gets the avatar and name row; when missing or not an object
					// the row is hidden. Without avatar_url a default person icon is shown, and a
					// missing displayName shows an empty name.
					if (t.has("user") && t.get("user") instanceof JSONObject) {
						holder.mUserContainer.setVisibility(View.VISIBLE);
						JSONObject user = t.getJSONObject("user");
						holder.mAvatar.setId(user.getString("_id"));
						if (user.has("avatar_url")) {
							String avatar_url = user.getString("avatar_url");
							mImageLoader.displayImage(avatar_url, holder.mAvatar);
						} else {
							holder.mAvatar.setImageResource(R.drawable.ic_action_person);
						}
						String name = "";
						if (user.has("displayName"))
							name = user.getString("displayName");
						holder.mName.setText(name);

					} else {
						holder.mUserContainer.setVisibility(View.GONE);
					}

					// The holder is tagged on the cover view so the progress callback, which only
					// receives the view, updates the progress bar of the holder now using it.
					holder.mCoverPhoto.setTag(R.id.tag_holder, holder);

					if (t.has("cover_photo")) {
						String cover_photo = t.getString("cover_photo");
						holder.mNoImg.setVisibility(View.GONE);
						holder.mCoverPhoto.setVisibility(View.VISIBLE);
						holder.mProgressBar.setVisibility(View.VISIBLE);
						mImageLoader.displayImage(cover_photo, holder.mCoverPhoto, null, null, new ImageLoadingProgressListener() {
							@Override
							public void onProgressUpdate(String imageUri, View view, int current, int total) {
								if (view != null) {
									RvViewHolder holder = (RvViewHolder) view.getTag(R.id.tag_holder);
									holder.mProgressBar.setMax(total);
									holder.mProgressBar.setProgress(current);
								}

							}
						});
					} else {
						holder.mNoImg.setVisibility(View.VISIBLE);
						holder.mCoverPhoto.setVisibility(View.GONE);
						holder.mProgressBar.setVisibility(View.GONE);
					}

					if (t.has("source")) {
						holder.mSourceContainer.setVisibility(View.VISIBLE);
						holder.mSource.setText(t.getString("source"));
					} else {
						holder.mSourceContainer.setVisibility(View.GONE);
					}

					// start_date wins over publish_time: it shows month, day and weekday, while
					// publish_time adds hours and minutes. INVISIBLE keeps the line's space when
					// neither exists.
					if (t.has("start_date")) {
						holder.mTime.setVisibility(View.VISIBLE);
						String strTime = t.getString("start_date");
						DateFormat df = PropertyDefine.DATE_TIME_UTC_FORMATTER2;
						Date time = df.parse(strTime);
						holder.mTime.setText(new DateTime(time).toString("MM-dd E", Locale.getDefault()));
					} else if (t.has("publish_time")) {
						holder.mTime.setVisibility(View.VISIBLE);
						String strTime = t.getString("publish_time");
						DateFormat df = PropertyDefine.DATE_TIME_UTC_FORMATTER2;
						Date time = df.parse(strTime);
						holder.mTime.setText(new DateTime(time).toString("MM-dd HH:mm E", Locale.getDefault()));
					} else {
						holder.mTime.setVisibility(View.INVISIBLE);
					}

					// Missing counts show as 0.
					if (t.has("likes_count")) {
						holder.mLikes.setText(t.getString("likes_count"));
					} else
						holder.mLikes.setText("0");

					if (t.has("comments_count")) {
						holder.mComments.setText(t.getString("comments_count"));
					} else
						holder.mComments.setText("0");

				} catch (Exception e) {
					// A failure on any field ends binding there; views set further down keep what
					// this recycled holder showed before.
					e.printStackTrace();
				}

			}
		}

		@Override
		public int getItemCount() {
			// While the cursor is null the list counts as empty and a first-page load is started;
			// this is how both the initial load and every reset reach the server.
			if (mPublishDate == null) {
				update();
				return 0;
			} else
				return mTourList.size();
		}

		@Override
		public long getItemId(int position) {
			// Position serves as id; since tours are only appended between resets, a given
			// position keeps its tour until reset.
			return position;
		}

		public JSONObject getTourItem(int position) {
			// Out-of-range positions give null, which onBindViewHolder skips.
			if (position >= 0 && position < mTourList.size())
				return mTourList.get(position);
			else
				return null;
		}

		public void setHasStableIds(boolean hasStableIds) {
			// The argument is ignored: stable ids are turned on only when the settings report
			// server index 0.
			if (SettingsPreference.getInstance(mContext).getServerIndex() == 0)
				super.setHasStableIds(true);
			else
				super.setHasStableIds(false);
		}

		private boolean tourExist(String id) {
			// Linear search over the ids already added.
			return mTourIdList.contains(id);
		}

		public void addTour(JSONObject t) {
			try {
				// A tour without _id makes getString throw; it is caught and the tour is skipped.
				// A tour whose id is already listed is dropped, so overlapping pages add each tour
				// once.
				String id = t.getString("_id");
				if (!tourExist(id)) {
					mTourList.add(t);
					mTourIdList.add(id);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void reset() {
			// Clearing the cursor makes the next getItemCount, triggered by the notify below,
			// start a fresh first-page load; if a load is still running, update only shows the
			// spinner and that load's results are appended to the cleared list.
			mPublishDate = null;
			mIsNoMore.set(false);
			mTourIdList.clear();
			mTourList.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds the inflated SwipeRefreshLayout root and its RecyclerView, both set in onCreateView.
	 */
	private class Ui {
		public SwipeRefreshLayout swipe;
		public RecyclerView rv;
	}

	/**
	 * Implemented by the host activity; onResume calls it each time the fragment resumes.
	 */
	public interface OnFragmentInteractionListener {
		public void onUsingExploreLatestFragment();
	}
}
