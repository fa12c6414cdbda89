/*
 * Binds a list of tours to cards in a RecyclerView: title, cover photo with a download progress
 * bar, publish time, like and comment counts, source and author. Tapping the cover opens
 * ViewTourActivity for that tour. On the Achievement tab of the local user an option icon opens an
 * edit/delete menu: edit starts AddTourActivityNew, asking first when a locally stored edit
 * exists, and delete calls TourManager on a new thread, then either notifies the handler and frees
 * the matching stored tour or shows an error dialog on the UI thread.
 */
package com.welreto.triary.viewdefine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.engine.Tour;
import com.welreto.triary.ui.AddTourActivityNew;
import com.welreto.triary.ui.ProfileTourListFragment;
import com.welreto.triary.ui.StoreObject;
import com.welreto.triary.ui.ViewTourActivity;
import com.welreto.triary.view.RoundedImageView;
import com.welreto.triary.webctl.ErrorCode;
import com.welreto.triary.webctl.TourManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TourAdapter extends RecyclerView.Adapter<TourAdapter.TourViewHolder> {

	/**
	 * Holds the card's child views, looked up once when the holder is built so each rebind only
	 * sets their contents.
	 */
	public static class TourViewHolder extends RecyclerView.ViewHolder {
		Context mContext;
		CardView mCard;
		TextView mTitle;
		ImageView mOption;
		
		LinearLayout mUserContainer;
		RoundedImageView mAvatar;
		TextView mName;
		TextView mDate;
		
		ImageView mNoImg;
		ProgressBar mProgressBar;
		ImageView mCoverPhoto;
		TextView mTime;
		TextView mLikes;
		TextView mComments;
		LinearLayout mSourceLayout;
		TextView mSourceTextView;
		
		public TourViewHolder(Context context, View v) {
			super(v);
			mContext = context;
			mCard = (CardView)v.findViewById(R.id.single_tour_card);
			mTitle = (TextView)v.findViewById(R.id.single_tour_title);
			mOption = (ImageView)v.findViewById(R.id.single_tour_option);
			
			mUserContainer = (LinearLayout)v.findViewById(R.id.single_tour_user_container);
			mAvatar = (RoundedImageView)v.findViewById(R.id.single_tour_avatar);
			mName = (TextView)v.findViewById(R.id.single_tour_name);
			mDate = (TextView)v.findViewById(R.id.single_tour_date);
			
			mNoImg = (ImageView)v.findViewById(R.id.single_tour_noimg);
			mProgressBar = (ProgressBar)v.findViewById(R.id.single_tour_progress);
			mCoverPhoto = (ImageView)v.findViewById(R.id.single_tour_cover_photo);
			mTime = (TextView)v.findViewById(R.id.single_tour_time);
			mLikes = (TextView)v.findViewById(R.id.single_tour_like);
			mComments = (TextView)v.findViewById(R.id.single_tour_comment);
			mSourceLayout = (LinearLayout)v.findViewById(R.id.single_tour_li_source_container);
			mSourceTextView = (TextView)v.findViewById(R.id.single_tour_li_source);
		}
	}
	
	private static class TourClickListener implements View.OnClickListener {

		private Tour mTour;
		private Context mContext;
		
		public TourClickListener(Context context, Tour t) {
			mTour = t;
			mContext = context;
		}

		@Override
		public void onClick(View v) {
			// open ViewTourActivity; external tours also pass their url
			Intent intent = new Intent();
			intent.putExtra("tour_id", mTour.getTourID());
			if (mTour.isIsExternalTour()) {
				intent.putExtra("is_external", true);
				intent.putExtra("tour_url", mTour.getTourUrl());
			}
			intent.setClass(mContext,ViewTourActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			
		}
	}
	
	/**
	 * Shows a two-item menu whose indices follow the selections array: 0 is edit, 1 is delete.
	 * Tour, activity and handler are fixed when the listener is built at bind time.
	 */
	private static class EditTourListener implements View.OnClickListener {

		private Tour mTour;
		private Activity mActivity;
		private Handler mHandler;
		
		public EditTourListener(Tour t, Activity a, Handler h) {
			mTour = t;
			mActivity = a;
			mHandler = h;
		}

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			String[] selections = {mActivity.getResources().getString(R.string.edit),mActivity.getResources().getString(R.string.delete)};
			builder.setItems(selections, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case 0:
						//Edit
						if (StoreObject.checkExistEditTour(mActivity)) {
							//if local already exist modify tour
							//ask to continue modify
							AlertDialog.Builder builder_modify = new AlertDialog.Builder(mActivity);
							// Continuing opens the editor on this tour despite the stored edit;
							// cancelling leaves everything as it is.
							builder_modify.setMessage(R.string.profile_check_modify_tour);
							builder_modify.setPositiveButton(R.string.continue_modify, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent intent = new Intent();
									intent.putExtra("tour_id", mTour.getTourID());
									intent.setClass(mActivity,AddTourActivityNew.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									mActivity.startActivity(intent);
								}
							});
							builder_modify.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
								}
							});
							builder_modify.show();
						} else {
							Intent intent = new Intent();
							intent.putExtra("tour_id", mTour.getTourID());
							intent.setClass(mActivity,AddTourActivityNew.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mActivity.startActivity(intent);
						}
						break;
					case 1:
						AlertDialog.Builder builder_delete = new AlertDialog.Builder(mActivity);
						builder_delete.setMessage(R.string.sure_to_delete_tour);
						builder_delete.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								// The wait dialog is shown before the thread starts and dismissed
								// as soon as deleteTour returns, whatever the outcome.
								final ProgressDialog waitDialog = new ProgressDialog(mActivity);
								waitDialog.setMessage(mActivity.getResources().getString(R.string.loading_tour));
								waitDialog.show();
								// deleteTour runs off the UI thread; its result is read on this
								// thread and only the error dialog is passed back to the UI
								// thread.
								Thread deleteTour = new Thread() {
									@Override
									public void run() {
										JSONObject res = TourManager.getInstance(mActivity).deleteTour(mTour.getTourID());
										waitDialog.dismiss();
										// 99 stays as the shown code when there is no response or
										// its status cannot be read; otherwise the server's status
										// is shown, e.g. any status other than EC_SUCCESS.
										int errorcode = 99;
										if (res != null) {
											try {
												errorcode = res.getInt("status");
												Log.i(LOG_TAG, "Delete tour errorcode: " + errorcode);
												if (errorcode == ErrorCode.EC_SUCCESS) {
													// The handler receives MSG_UPDATE_TOUR so the owning
													// list can refresh after the delete.
													Message msg = new Message();
													msg.what = ProfileTourListFragment.MSG_UPDATE_TOUR;
													mHandler.sendMessage(msg);
													// drop the locally stored tour if it is the deleted one
													StoreObject.loadFromFile(mActivity);
													if (StoreObject.mTourObj != null && StoreObject.mTourObj.id.equals(mTour.getTourID())) {
														StoreObject.freeStoreObject(mActivity);
													}
													// Returning here skips the error dialog, which is
													// reached only when the response is null, unreadable
													// or not EC_SUCCESS.
													return;
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
										// errorcode is reassigned above, so the anonymous Runnable
										// needs this final copy to read it.
										final int shownErrorcode = errorcode;
										// dialogs must be shown on the UI thread
										mActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
												builder.setMessage(mActivity.getString(R.string.connectfailed)
														+ "Error Code: " + shownErrorcode);
												builder.setPositiveButton(R.string.ok,
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int id) {
																	}
																});
												builder.show();
											}
										});
									}
								};
								deleteTour.start();
							}
						});
						builder_delete.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
						builder_delete.show();
						break;
					}
					
				}
			});
			builder.show();
		}
	}

	private static final String LOG_TAG = "ProfileTourAdapter";
	private ArrayList<Tour> mTourList;
	private Activity mActivity;
	private ProfileTourListFragment.Tab_Mode mTabMode;
	private ImageLoader mImageLoader;
	/**
	 * Receives MSG_UPDATE_TOUR after a successful delete.
	 */
	private Handler mHandler;
	/**
	 * Together with mTabMode, decides whether cards offer the edit/delete option.
	 */
	private boolean mIsLocalUser = true;
	
	public TourAdapter(Activity activity, ArrayList<Tour> data, ProfileTourListFragment.Tab_Mode mode, Handler h, boolean local) {
		mActivity = activity;
		mTourList = data;
		mTabMode = mode;
		mImageLoader = ImageLoader.getInstance();
		mHandler = h;
		mIsLocalUser = local;
	}
	
    @Override
    public TourViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with attachToRoot false because the RecyclerView adds the view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.profile_single_tour, viewGroup, false);
        return new TourViewHolder(mActivity,view);
    }

	@Override
	public void onBindViewHolder(TourViewHolder holder, int i) {
		Tour t = mTourList.get(i);
		holder.mTitle.setText(t.getTourTitle());
		// The holder is stored on the cover view so the progress callback, which receives only the
		// view, can reach the progress bar of the card that view currently belongs to.
		holder.mCoverPhoto.setTag(R.id.tag_holder, holder);
		// Placeholder, cover and progress bar visibility are set in both branches, so a recycled
		// card does not keep the previous tour's state.
		if (t.hasCoverPhoto()) {
			holder.mNoImg.setVisibility(View.GONE);
			holder.mCoverPhoto.setVisibility(View.VISIBLE);
			holder.mProgressBar.setVisibility(View.VISIBLE);
			// Each update resets the bar's max to total and its progress to current, so e.g. 40 of
			// 200 shows one fifth filled.
			mImageLoader.displayImage(t.getCoverPhotoUrl(), holder.mCoverPhoto, null, null, new ImageLoadingProgressListener(){
				@Override
				public void onProgressUpdate(String imageUri, View view,
						int current, int total) {
					TourViewHolder holder = (TourViewHolder) view.getTag(R.id.tag_holder);
					holder.mProgressBar.setMax(total);
					holder.mProgressBar.setProgress(current);
				}
				
			});
		} else {
			holder.mNoImg.setVisibility(View.VISIBLE);
			holder.mCoverPhoto.setVisibility(View.GONE);
			holder.mProgressBar.setVisibility(View.GONE);
		}
		
		if (t.hasPublishTime()) {
			holder.mTime.setVisibility(View.VISIBLE);
			holder.mTime.setText(t.getPublishTime());
		} else {
			// INVISIBLE keeps the time's space in the layout, unlike GONE used for the other
			// optional parts.
			holder.mTime.setVisibility(View.INVISIBLE);
		}
		// The counts are ints, boxed to Integer only to call toString.
		holder.mLikes.setText(((Integer)(t.getTourLikesCount())).toString());
		holder.mComments.setText(((Integer)(t.getTourCommentCount())).toString());
		// The option icon is made visible and wired only in this case.
		if (mTabMode == ProfileTourListFragment.Tab_Mode.Achievement && mIsLocalUser) {
			holder.mOption.setVisibility(View.VISIBLE);
			holder.mOption.setOnClickListener(new EditTourListener(mTourList.get(i), mActivity, mHandler));
		}
		// A new listener per bind ties the tap to the tour now at position i, even after the
		// holder is recycled.
		holder.mCoverPhoto.setOnClickListener(new TourClickListener(mActivity,mTourList.get(i)));
		
		if (t.hasSource()) {
			holder.mSourceLayout.setVisibility(View.VISIBLE);
			holder.mSourceTextView.setText(t.getSource());
		} else {
			holder.mSourceLayout.setVisibility(View.GONE);
		}
		
		if (t.hasUserData()) {
			holder.mUserContainer.setVisibility(View.VISIBLE);
			holder.mAvatar.setId(t.getUserID());
			// Without a user avatar a default person icon is set, so a recycled card does not keep
			// the previous user's picture.
			if(t.hasUserAvatar()) {
				mImageLoader.displayImage(t.getTourUserAvatarUrl(), holder.mAvatar);
			} else {
				holder.mAvatar.setImageResource(R.drawable.ic_action_person);
			}
			holder.mName.setText(t.getUserName());
		} else {
			holder.mUserContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public int getItemCount() {
		// Reads the size of the list passed to the constructor on every call.
		return mTourList.size();
	}


}
