/*
 * A drawer-based Android view that edits one tour: its title, access level, cover photo and list
 * of paragraphs, all held in the static StoreObject.mTourObj and StoreObject.ParagraphList. Each
 * edit updates that shared state, and StoreAndSendEditRecord then writes it to file and starts
 * TourParagraphUpdateService with a bundle naming the tour, an optional paragraph and a
 * function_id. Replies arrive on CallBack, which is registered with the service in the constructor
 * and unregistered in destroy(). They show error dialogs, drop deleted paragraphs or finish the
 * activity. setDefaultValue must run first: it loads the tour through RestoreToActivity and sets
 * the Handler that refreshTour later uses.
 */
package com.welreto.triary.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.config.LayoutCtl;
import com.welreto.triary.engine.GooglePOIData;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.property.PropertyWebService;
import com.welreto.triary.service.TourParagraphUpdateService;
import com.welreto.triary.ui.AddParagraphActivity;
import com.welreto.triary.ui.AddTourActivityNew;
import com.welreto.triary.ui.ChooseTourBackgroundActivity;
import com.welreto.triary.ui.GetResponseHandler;
import com.welreto.triary.ui.StoreObject;
import com.welreto.triary.util.DateHandler;
import com.welreto.triary.util.TriaryLog;
import com.welreto.triary.webctl.ErrorCode;
import com.welreto.triary.webctl.ParagraphsObj;
import com.welreto.triary.webctl.TourManager;
import com.welreto.triary.webctl.TourObj;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The constructor casts its Context to Activity and the callback to AddTourActivityNew, so this
 * view can only be inflated inside that activity.
 */
public class AddTourPage extends DrawerLayout {
	
	public static final int BACKGROUND_NOCHOOSE = 0;
	public static final int BACKGROUND_CHOOSE = 1;
	public static final int RESTORE_MODE = 0;
	public static final int MODIFY_MODE = 1;
	
	public static final int UPDATE_PARAGRAPH = 3;

	/**
	 * Each member below is set once in the constructor and reused for the life of the page.
	 */
	Context mContext = null;
	private static String LOG_TAG = "AddTourPage";
	LayoutInflater mInflater = null;
	Activity mActivity = null;
	Ui mUi = null;
	RvAdapter mRvAdapter = null;
	private int mCurrentMode = RESTORE_MODE;
	RecyclerView.LayoutManager mRvLayoutManager = null;
	ImageLoader mImageLoader = null;
	/**
	 * The shared progress dialog is shown before loads, deletes and finishes, and dismissed in
	 * onPostExecute or in CallBack when the matching reply arrives.
	 */
	private ProgressDialog mDialog = null;
	
	private CallBack callback = null;
	
	/**
	 * Runs off the UI thread so the file write does not block it. The StoreObject snapshot is
	 * written before the service is started, so each request is preceded by a save of the current
	 * local state.
	 */
	public class StoreAndSendEditRecord extends Thread {
		Intent intent = null;
		public StoreAndSendEditRecord(Intent intent) {
			this.intent = intent;
		}
		
		@Override
		public void run() {
			StoreObject.storeToFile(mContext);
			//for debugging
			TriaryLog.i(LOG_TAG, "===Before service update===");
			StoreObject.dumpStoreObject();
			
			mActivity.startService(intent);
		}
	}
	
	/**
	 * Holds the view references found once in the constructor, so later code does not repeat
	 * findViewById lookups.
	 */
	class Ui {
		FloatingActionButton fab;
		ListView left_drawer;
		DrawerLayout root;
		CollapsingToolbarLayout collapsing_toolbar;
		CoordinatorLayout coordinator;
		RecyclerView scrollable_view;
		AppBarLayout app_bar;
		Toolbar anim_toolbar;
		ImageView header;
		MenuItem anim_toolbar_settings;
		
	}
	
	/**
	 * Receives the tour's access level as the message "what" from refreshTour. It is null until
	 * setDefaultValue has run.
	 */
	private Handler mAddTourMenu = null;
	
	public AddTourPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mActivity = (Activity)context;
		mDialog = new ProgressDialog(mContext);
		mDialog.setMessage(mContext.getResources().getString(R.string.loading_tour));
		mUi = new Ui();
		mRvAdapter = new RvAdapter();
		// One column per 650dp of screen width, plus one: 600dp gives 1 column, 650dp gives 2,
		// 1300dp gives 3.
		int column = LayoutCtl.ScreenWidthDp/650 + 1;
		mRvLayoutManager = new StaggeredGridLayoutManager(column, StaggeredGridLayoutManager.VERTICAL);
		mImageLoader = ImageLoader.getInstance();
		// Inflating with attachToRoot true returns this view itself, so child 0 is the layout's
		// own root DrawerLayout.
		final AddTourPage addtp=(AddTourPage)mInflater.inflate(R.layout.add_tour_page, this, true);
		
		mUi.root = (DrawerLayout)addtp.getChildAt(0);
		// The drawer is locked closed, so the left drawer list cannot be swiped open.
		mUi.root.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mUi.coordinator = (CoordinatorLayout)mUi.root.findViewById(R.id.addtp_coordinator);
		mUi.app_bar = (AppBarLayout)mUi.coordinator.findViewById(R.id.addtp_app_bar);
		mUi.collapsing_toolbar = (CollapsingToolbarLayout)mUi.app_bar.findViewById(R.id.addtp_collapsing_toolbar);
		
		// Tapping the header opens a title editor pre-filled with the current title. Confirming
		// creates the tour object if needed, redraws the header and queues a create or update of
		// the tour.
		mUi.collapsing_toolbar.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder editTitle = new AlertDialog.Builder(mContext);
				final EditText titleText = new EditText(mContext);
				if(StoreObject.mTourObj!=null)
					titleText.setText(StoreObject.mTourObj.title);
				editTitle.setView(titleText);
				editTitle.setTitle(mContext.getResources().getString(R.string.addtour_title_hint));
				editTitle.setPositiveButton(R.string.yes,
				 new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface arg0, int arg1) {
						 if(StoreObject.mTourObj==null)
							 StoreObject.mTourObj = new TourObj();
						 StoreObject.mTourObj.title = titleText.getText().toString();
						 refreshTour();
						 //store and send update
						 handleTourUpdate(false);
					 }
				 });
				 editTitle.setNegativeButton(R.string.no,
				 new DialogInterface.OnClickListener() {	 			    
				 public void onClick(DialogInterface arg0, int arg1) {
				 }
				 });
				 editTitle.show();
			}
		});
		
		mUi.header = (ImageView)mUi.collapsing_toolbar.findViewById(R.id.addtp_header);
		mUi.anim_toolbar = (Toolbar)mUi.collapsing_toolbar.findViewById(R.id.addtp_anim_toolbar);
		mUi.scrollable_view = (RecyclerView)mUi.coordinator.findViewById(R.id.addtp_scrollable_view);
		mUi.fab = (FloatingActionButton)mUi.coordinator.findViewById(R.id.addtp_fab);
		mUi.left_drawer = (ListView)mUi.root.findViewById(R.id.addtp_left_drawer);
		
		mUi.scrollable_view.setLayoutManager(mRvLayoutManager);
		mUi.scrollable_view.setAdapter(mRvAdapter);
		
		mUi.fab.setImageResource(R.drawable.ic_add_white_24dp);
		// The Ui holder is stored as a tag on the button so views can reach the shared references
		// through the button.
		mUi.fab.setTag(R.id.tag_holder, mUi);
		mUi.fab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//activity add paragraph page
				Intent intent = new Intent();
				intent.setClass(mContext, AddParagraphActivity.class);
				// Request code 0 is used for every activity this page starts. The results are told
				// apart by resultCode in activityResult.
				mActivity.startActivityForResult(intent, 0);
			}
		});
		
		//access level options
		String[] accessLevelStr = new String[] {mContext.getString(R.string.private_tour), mContext.getString(R.string.public_tour)};
		ArrayAdapter<String> accessAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_dropdown_item, accessLevelStr);
		
		// Registered here and removed in destroy(), so service replies reach this page only while
		// it is alive.
		callback = new CallBack((AddTourActivityNew)mActivity, mContext);
		TourParagraphUpdateService.registerCallback(callback);
	}
	
	/**
	 * Returns true only when the tour has a title or at least one paragraph and also has a cover
	 * photo. In that case the level is stored and a tour update is queued. Otherwise a dialog
	 * explains what is missing and nothing changes.
	 */
	public boolean setAccessLevel(int level) {
		boolean ret = false;
		if(!checkTourModify()) {
			Builder back = new AlertDialog.Builder(mContext);
		    back.setMessage(R.string.empty_tour);
		    back.show();
		} else if (!checkTourCoverPhoto()) {
			Builder back = new AlertDialog.Builder(mContext);
		    back.setMessage(R.string.empty_cover_photo).show();
		} else {
			if(StoreObject.mTourObj==null)
				StoreObject.mTourObj = new TourObj();
			StoreObject.mTourObj.accessLevel = level;
			handleTourUpdate(false);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Only RESTORE_MODE and MODIFY_MODE do anything; other values leave the mode and handler
	 * unchanged. RESTORE_MODE passes a null id, so RestoreToActivity reads the local file.
	 * MODIFY_MODE passes tourId, so it reads the tour from the server.
	 */
	public void setDefaultValue(int type, String tourId, Handler handler) {
		switch(type) {
		case RESTORE_MODE:
			mCurrentMode = RESTORE_MODE;
			mAddTourMenu = handler;
			RestoreToActivity restoreAsync = new RestoreToActivity(null);
			restoreAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			// The dialog is shown after the task is queued. onPostExecute dismisses it when
			// loading ends.
			mDialog.show();
			break;
		case MODIFY_MODE:
			mCurrentMode = MODIFY_MODE;
			mAddTourMenu = handler;
			RestoreToActivity restoreAsync2 = new RestoreToActivity(tourId);
			restoreAsync2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			mDialog.show();
			break;
		}
	}
	
	/**
	 * Matches on resultCode, not requestCode. BACKGROUND_CHOOSE expects a serialized PhotoObj
	 * under "cover_photo", and UPDATE_PARAGRAPH expects "para_uuid". Any other code, including
	 * BACKGROUND_NOCHOOSE, is ignored.
	 */
	public void activityResult(int resultCode, Intent data) {
		switch(resultCode){
			case BACKGROUND_CHOOSE:
				PhotoObj photo = (PhotoObj)data.getSerializableExtra("cover_photo");
				setCoverPhoto(photo);
				//store and send update
				handleTourUpdate(false);
				break;
			case UPDATE_PARAGRAPH:
				String uuid = data.getExtras().getString("para_uuid");
				// The list is redrawn first, then the edited paragraph is sent for create or
				// update.
				refreshPara();
				fillandUpdateParagraphList(uuid);
				break;
			}
	}
	
	/**
	 * Call when the page goes away, so the service stops posting replies to a page that no longer
	 * exists.
	 */
	public void destroy() {
		TourParagraphUpdateService.unregisterCallback(callback);
		StoreObject.freeStoreObjectWithoutDelete();
	}
	
	/**
	 * On confirm, the progress dialog stays up until CallBack receives DELETE_TOUR, unless
	 * handleTourDelete finishes the activity at once.
	 */
	public void onDeleteTour() {
		AlertDialog.Builder deleteTourNotifyDialog = new AlertDialog.Builder(mContext);
		deleteTourNotifyDialog.setMessage(R.string.sure_to_delete_tour);
		deleteTourNotifyDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialog.show();
						//delete all the information in local storage
						//delete all the information in network
						handleTourDelete();
					}
				});
		deleteTourNotifyDialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
		deleteTourNotifyDialog.show();
	}
	
	/**
	 * Finds the paragraph by unique_id with a linear scan. A paragraph with an empty ParagraphId
	 * has no server copy, so it is removed and saved locally only. Otherwise the tour is first
	 * created on the server if it has no id, and a DELETE_PARAGRAPH request is queued.
	 */
	private void handleParagraphDelete(String deleteUuid) {
		//parse current tour and delete the specific paragraph
		parseToTourObj();
		int delete_para_idx = 0;
		if(StoreObject.ParagraphList==null || StoreObject.ParagraphList.size()==0){
			//Should not come here
			return;
		} else {
			while(delete_para_idx<StoreObject.ParagraphList.size() &&
				  !StoreObject.ParagraphList.get(delete_para_idx).unique_id.equals(deleteUuid) ) {
				delete_para_idx++;
			}
		}
		//no server para id, we need to do nothing, just delete it
		if(StoreObject.ParagraphList.get(delete_para_idx).ParagraphId.isEmpty()) {
			StoreObject.ParagraphList.remove(delete_para_idx);
			// The list is saved to file before the view is refreshed, so the local copy matches
			// what is on screen.
			StoreObject.storeToFile(mContext);
			//for debugging
			StoreObject.dumpStoreObject();
			
			fillParagraphList();
		} else if (StoreObject.mTourObj!=null){
			//store and send delete
			if(StoreObject.mTourObj.id.isEmpty()) {
				handleTourUpdate(false);
			}
			Intent intent = new Intent(mActivity, TourParagraphUpdateService.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("tour", StoreObject.mTourObj);
			bundle.putSerializable("paragraph", StoreObject.ParagraphList.get(delete_para_idx));
			// DELETE_PARAGRAPH asks the service to delete this paragraph; CallBack removes it from
			// the list.
			bundle.putInt("function_id", TourParagraphUpdateService.DELETE_PARAGRAPH); //center to delete paragraph
			
			intent.putExtras(bundle);
	
			StoreAndSendEditRecord storeEditRecord = new StoreAndSendEditRecord(intent);
			storeEditRecord.start();
		} else {
			//should not come here
		}
	}
	
	/**
	 * With no tour, or a tour with no server id, there is nothing to delete remotely. The local
	 * state is cleared and the activity closes at once. Otherwise the activity closes when the
	 * DELETE_TOUR reply arrives.
	 */
	private void handleTourDelete() {
		Log.i(LOG_TAG, "handleTourDelete");
		if(StoreObject.mTourObj==null) {
			cleanCurrentTour();
			mActivity.finish();
		} else {
			//parse current tour
			parseToTourObj();
			if(StoreObject.mTourObj.id.isEmpty()) {
				//no server tour id, should not update
				cleanCurrentTour();
				mActivity.finish();
			} else {
				deleteTour();
			}
		}
	}
	
	/**
	 * Sends only the tour object. Clearing local state and closing the activity happen in CallBack
	 * on success.
	 */
	private void deleteTour() {
		Intent intent = new Intent(mActivity, TourParagraphUpdateService.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("tour", StoreObject.mTourObj);
		bundle.putInt("function_id", TourParagraphUpdateService.DELETE_TOUR); //center to delete tour
		
		intent.putExtras(bundle);

		StoreAndSendEditRecord storeEditRecord = new StoreAndSendEditRecord(intent);
		storeEditRecord.start();
	}
	
	/**
	 * Checks in the same order as setAccessLevel. An empty tour offers to keep editing or to
	 * discard. Discarding finishes the activity without clearing StoreObject. A missing cover
	 * photo only shows a message. A complete tour is sent with FINISH_TOUR.
	 */
	public void saveAndClose() {
		if(!checkTourModify()) {
			Builder back = new AlertDialog.Builder(mContext);
		    back.setMessage(R.string.empty_tour_notify);
		    back.setPositiveButton(R.string.continue_modify, new DialogInterface.OnClickListener() { 
	        // Continuing to edit only closes the dialog.
	        public void onClick(DialogInterface dialog, int which) { 
                
	        }});
	        back.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
	        	@Override
	              public void onClick(DialogInterface dialog, int which) {
	        		//tour not modified, discard it
					mActivity.finish();
	            }});
		    back.show();
		} else if (!checkTourCoverPhoto()) {
			Builder back = new AlertDialog.Builder(mContext);
		    back.setMessage(R.string.empty_cover_photo).show();
		} else {
			mDialog.show();
			handleTourFinish();
		}
	}
	
	/**
	 * parseToTourObj is called first so StoreObject.mTourObj is non-null when it goes into the
	 * bundle.
	 */
	private void handleTourFinish() {
		Log.i(LOG_TAG, "handleTourPublish");
		//parse current tour
		parseToTourObj();
		finishTour();
	}
	
	private void finishTour() {
		Intent intent = new Intent(mActivity, TourParagraphUpdateService.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("tour", StoreObject.mTourObj);
		bundle.putInt("function_id", TourParagraphUpdateService.FINISH_TOUR); //center to finish tour
		
		intent.putExtras(bundle);
	
		StoreAndSendEditRecord storeEditRecord = new StoreAndSendEditRecord(intent);
		storeEditRecord.start();
	}
	
	/**
	 * A tour counts as modified when it exists and has a non-empty title or at least one
	 * paragraph. An empty title with a null or empty list gives false.
	 */
	private boolean checkTourModify() {
		boolean res = false;
		if(StoreObject.mTourObj==null)
			return res;
		if(StoreObject.mTourObj.title.equals("") && 
			(StoreObject.ParagraphList==null || StoreObject.ParagraphList.size()==0)) {
			Log.i(LOG_TAG, "Modify nothing.");
		} else {
			res = true;
		}
		return res;
	}
	
	/**
	 * A cover photo counts as present when it exists and has a non-empty local path or URL.
	 */
	private boolean checkTourCoverPhoto() {
		boolean res = false;
		if(StoreObject.mTourObj==null)
			return res;
		PhotoObj cp = StoreObject.mTourObj.cover_photo;
		if(cp==null || (cp.path.isEmpty() && cp.url.isEmpty())) {
			//means no cover photo
		} else {
			res = true;
		}
		return res;
	}
	
	/**
	 * The chooser's result comes back through the BACKGROUND_CHOOSE branch of activityResult.
	 */
	public void chooseCover() {
		Intent intent = new Intent();
		intent.setClass(mActivity, ChooseTourBackgroundActivity.class);
		mActivity.startActivityForResult(intent, 0);
	}
	
	/**
	 * Shows the title, or the hint when the title is empty. Any non-private access level is sent
	 * to mAddTourMenu, so setDefaultValue must have set that handler first. Passing null to
	 * setCoverPhoto redraws the current cover without changing it.
	 */
	public void refreshTour() {
		if(StoreObject.mTourObj!=null) {
			if(StoreObject.mTourObj.title.isEmpty())
				mUi.collapsing_toolbar.setTitle(mContext.getResources().getString(R.string.addtour_title_hint));
			else
				mUi.collapsing_toolbar.setTitle(StoreObject.mTourObj.title);
			
			if(StoreObject.mTourObj.accessLevel!=PropertyWebService.ACCESS_LEVEL_PRIVATE) {
				Message msg = mAddTourMenu.obtainMessage(StoreObject.mTourObj.accessLevel);
				msg.sendToTarget();
			}
		} else
			mUi.collapsing_toolbar.setTitle(mContext.getResources().getString(R.string.addtour_title_hint));
		setCoverPhoto(null);
	}
	
	public void refreshPara() {
		fillParagraphList();
	}
	
	/**
	 * Does nothing when the list is empty or the uuid is null or empty. Otherwise it sends the
	 * paragraph with that uuid.
	 */
	private void fillandUpdateParagraphList(String uuid) {
		Log.i(LOG_TAG, "fillandUpdateParagraphList");
		if(StoreObject.ParagraphList!=null && StoreObject.ParagraphList.size()>0) {
			if(uuid!=null && !uuid.equals("")) {
				handleParagraphUpdate(uuid);
			}
		}
	}
	
	/**
	 * parseToTourObj guarantees a tour object before its id is read. If the tour has no server id,
	 * a create is queued first. The paragraph is marked unfinished and sent with
	 * CREATE_UPDATE_PARAGRAPH.
	 */
	private void handleParagraphUpdate(String uuid) {
		parseToTourObj();
		if(StoreObject.mTourObj.id.isEmpty()) {
			handleTourUpdate(false);
		}
		int updateIdx = -1;
		for(int i=0; i<StoreObject.ParagraphList.size(); i++) {
			if(StoreObject.ParagraphList.get(i).unique_id.equals(uuid)) {
				updateIdx = i;
				break;
			}
		}
		
		StoreObject.ParagraphList.get(updateIdx).isFinish = false;
		
		//store and send update
		Intent intent = new Intent(mActivity, TourParagraphUpdateService.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("tour", StoreObject.mTourObj);
		bundle.putSerializable("paragraph", StoreObject.ParagraphList.get(updateIdx));
		bundle.putInt("function_id", TourParagraphUpdateService.CREATE_UPDATE_PARAGRAPH); //center to create and update paragraph
		
		intent.putExtras(bundle);

		StoreAndSendEditRecord storeAndSendEditRecord = new StoreAndSendEditRecord(intent);
		storeAndSendEditRecord.start();
	}
	
	/**
	 * bForceCreate is true only when CallBack retries after EC_TOUR_DOES_NOT_EXIST. All other
	 * callers pass false.
	 */
	private void handleTourUpdate(boolean bForceCreate) {
		Log.i(LOG_TAG, "handleTourUpdate\uff1a " + bForceCreate);
		parseToTourObj();
		
		createAndUpdateTour(bForceCreate);
	}
	
	/**
	 * A forced create clears the id, which is the same state other paths treat as a tour that is
	 * not yet on the server. isFinish is reset on every send.
	 */
	private void createAndUpdateTour(boolean bForceCreate) {
		Log.i(LOG_TAG, "createAndUpdateTour");
		//for force create, modify tour id to be empty
		if(bForceCreate)
			StoreObject.mTourObj.id = "";
		StoreObject.mTourObj.isFinish = false;
		//store and send update
		Intent intent = new Intent(mActivity, TourParagraphUpdateService.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("tour", StoreObject.mTourObj);
		bundle.putInt("function_id", TourParagraphUpdateService.CREATE_UPDATE_TOUR); //center to create and update tour
		intent.putExtras(bundle);

		StoreAndSendEditRecord storeAndSendEditRecord = new StoreAndSendEditRecord(intent);
		storeAndSendEditRecord.start();
	}
	
	/**
	 * Beyond logging the cover photo, its only effect is to create an empty TourObj when none
	 * exists. Callers rely on this before they dereference StoreObject.mTourObj.
	 */
	private void parseToTourObj() {
		if(StoreObject.mTourObj==null)
			StoreObject.mTourObj = new TourObj();
		//debugging information
		if(StoreObject.mTourObj.cover_photo!=null) {
			Log.i(LOG_TAG, "cover_photo.url: " + StoreObject.mTourObj.cover_photo.url);
		} else
			Log.i(LOG_TAG, "cover_photo null");
	}
	
	/**
	 * Its own mContext shadows the page's field and is used for the dialogs it shows.
	 */
	private class CallBack extends GetResponseHandler<AddTourActivityNew> {
		private Context mContext = null;
		public CallBack (AddTourActivityNew act, Context context) {
			super(act);
			mContext = context;
		}
		
		@Override
		public void handleMessage(Message msg) {
			// A null msg.obj is reported as connection failure with code 99.
			if(msg.obj==null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setMessage(mContext.getResources().getString(R.string.connectfailed) + "Error Code: 99");
				builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					});
				builder.show();
			} else {
				Bundle bundle = (Bundle)msg.obj;
				final int errorcode = bundle.getInt("errorcode");
			
				// Any non-success code shows a failure dialog. Only EC_TOUR_DOES_NOT_EXIST does
				// something on OK: it clears the tour id and sends a create again.
				if(errorcode!=ErrorCode.EC_SUCCESS) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage(mContext.getResources().getString(R.string.connectfailed) + 
									   "Error Code: " + errorcode);
					builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(errorcode==ErrorCode.EC_TOUR_DOES_NOT_EXIST) {
									//force to create the tour again
									handleTourUpdate(true);
								}
							}
						});
					builder.show();
				} else {
					// On success, msg.what carries the function_id of the original request, so
					// each branch finishes that operation.
					switch(msg.what) {
					case TourParagraphUpdateService.DELETE_TOUR:
						{
							Log.i(LOG_TAG, "Receive tour delete callback.");
							// Local state is cleared on a worker thread before the dialog is
							// dismissed and the activity finished.
							Thread deleteDB = new Thread(){
								@Override
								public void run() {
									cleanCurrentTour();
									mDialog.dismiss();
									mActivity.finish();
								}
							};
							deleteDB.start();
						}
						break;
					case TourParagraphUpdateService.FINISH_TOUR:
						mDialog.dismiss();
						cleanCurrentTour();
						mActivity.finish();
						break;
					// This reply only dismisses the dialog and finishes, without clearing the
					// stored tour.
					case 4:
						mDialog.dismiss();
						mActivity.finish();
						break;
					case TourParagraphUpdateService.DELETE_PARAGRAPH:
						Log.i(LOG_TAG, "Receive paragraph delete callback.");
						// The deleted paragraph is found by the unique_id returned in the "unique"
						// key. Only the first match is removed, then the list is redrawn.
						String unique = bundle.getString("unique");
						//remove the deleted paragraph from the list
						for(int i=0; i<StoreObject.ParagraphList.size(); i++) {
							if(StoreObject.ParagraphList.get(i).unique_id.equals(unique)) {
								StoreObject.ParagraphList.remove(i);
								break;
							}
						}
						refreshPara();
						mDialog.dismiss();
						break;
					}
				}
			}
		}
	}

	/**
	 * Redraws every item from StoreObject.ParagraphList. The adapter keeps no copy of its own.
	 */
	private void fillParagraphList() {
		mRvAdapter.refresh();
	}
	
	/**
	 * A non-null photo replaces the stored cover; null only redraws the current one. With no tour
	 * or no cover, the placeholder image is shown.
	 */
	public void setCoverPhoto(PhotoObj photo) {
		if(StoreObject.mTourObj == null) {
			mUi.header.setImageResource(R.drawable.temp_bg);
			return;
		} else {
			if(photo!=null)
				StoreObject.mTourObj.cover_photo = photo;
			if(StoreObject.mTourObj.cover_photo == null) {
				mUi.header.setImageResource(R.drawable.temp_bg);
				return;
			} else {
				TriaryLog.i(LOG_TAG, "StoreObject.mTourObj.cover_photo path: " + StoreObject.mTourObj.cover_photo.path);
				TriaryLog.i(LOG_TAG, "StoreObject.mTourObj.cover_photo url: " + StoreObject.mTourObj.cover_photo.url);
				//The background first choose local, then url
				File file = new File(StoreObject.mTourObj.cover_photo.path);
				if(file.exists()) {
					TriaryLog.i(LOG_TAG,"Use local for background: " + StoreObject.mTourObj.cover_photo.path);
					mImageLoader.displayImage("file://"+StoreObject.mTourObj.cover_photo.path, mUi.header);
				} else {
					Log.i(LOG_TAG,"Use url for background: " + StoreObject.mTourObj.cover_photo.url);
					mImageLoader.displayImage(StoreObject.mTourObj.cover_photo.url, mUi.header);
				}
				mUi.collapsing_toolbar.invalidate();
			}
		}
	}
	
	/**
	 * Reads the paragraph uuid that onBindViewHolder stored under tag_tpi_para_id. Choice 0
	 * (modify) opens the paragraph editor with that uuid, but only for the modify button's view
	 * id. Choice 1 (delete) shows the progress dialog and deletes the paragraph.
	 */
	public void onClick(View v) {
		AlertDialog.Builder itemConfirmDialog = new AlertDialog.Builder(mContext);
		CharSequence[] itemSelect = { 
				mContext.getResources().getString(R.string.modify), 
				mContext.getResources().getString(R.string.delete) };
		final String paraUuid = v.getTag(R.id.tag_tpi_para_id).toString();
		final int id = v.getId();
		itemConfirmDialog.setItems(itemSelect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					//Modify item
					switch(id) {
					case R.id.add_tour_modify_button:
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putString("para_uuid", paraUuid);
						intent.putExtras(bundle);
						intent.setClass(mActivity, AddParagraphActivity.class);
						mActivity.startActivityForResult(intent, 0);
						break;
					}
					break;
				case 1:
					//delete item
					mDialog.show();
					handleParagraphDelete(paraUuid);
					break;
				}
			}
		});
		itemConfirmDialog.show();
	}
	
	/**
	 * Reads StoreObject.ParagraphList directly, so any change to that list must be followed by
	 * refresh() before the view is redrawn.
	 */
	public class RvAdapter extends RecyclerView.Adapter<RvViewHolder> {
		
		@Override
		public RvViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
			                       .inflate(R.layout.add_tour_page_item, parent, false);
			return new RvViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RvViewHolder holder, int position) {
			// The early return matches getItemCount, which reports 0 items for a null or empty
			// list.
			if(StoreObject.ParagraphList==null || StoreObject.ParagraphList.size()==0)
				return;
			ParagraphsObj para = StoreObject.ParagraphList.get(position);
			// Only the first photo is shown. Its source is tried in this order: local path, then
			// thumbnail URL, then full URL. If all are empty, the image is left unchanged.
			if(para.photoObjList!=null && para.photoObjList.size()!=0) {
				holder.mPhotoHolder.setVisibility(android.view.View.VISIBLE);
				holder.mPhoto.setTag(R.id.tag_tpi_para_id, para.unique_id);
				holder.mImageButton.setTag(R.id.tag_tpi_para_id, para.unique_id);
				holder.mPhoto.setTag(R.id.tag_holder, holder);
				//local first
				if(para.photoObjList.get(0).path!=null && !para.photoObjList.get(0).path.isEmpty()) {
					mImageLoader.displayImage("file://"+para.photoObjList.get(0).path, 
							holder.mPhoto, 
							null, 
							null, 
							new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri, View view, int current, int total) {
								}
							}); 
				} else if(para.photoObjList.get(0).thumbnailUrl!=null && !para.photoObjList.get(0).thumbnailUrl.isEmpty()){
					mImageLoader.displayImage(para.photoObjList.get(0).thumbnailUrl, 
							holder.mPhoto, 
							null, 
							null, 
							new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri, View view, int current, int total) {
								}
							}); 
				} else if(para.photoObjList.get(0).url!=null && !para.photoObjList.get(0).url.isEmpty()){
					mImageLoader.displayImage(para.photoObjList.get(0).url, 
							holder.mPhoto, 
							null, 
							null, 
							new ImageLoadingProgressListener() {
								@Override
								public void onProgressUpdate(String imageUri, View view, int current, int total) {
								}
							}); 
				}	
			} else {
				holder.mPhotoHolder.setVisibility(android.view.View.GONE);
			}
			
			// A null comment hides the text with GONE, so it takes no space. A null place uses
			// INVISIBLE below, so its space is kept.
			if(para.comment == null)
				holder.mText.setVisibility(android.view.View.GONE);
			else {
				holder.mText.setVisibility(android.view.View.VISIBLE);
				holder.mText.setTag(R.id.tag_tpi_para_id, para.unique_id);
				holder.mImageButton.setTag(R.id.tag_tpi_para_id, para.unique_id);
				holder.mText.setText(para.comment);
			}
			
			if(para.place == null) {
				holder.mPlace.setVisibility(android.view.View.INVISIBLE);
			}
			else {
				holder.mPlace.setVisibility(android.view.View.VISIBLE);
				holder.mPlace.setText(para.place.name);
			}
		}

		@Override
		public int getItemCount() {
			return (StoreObject.ParagraphList!=null && StoreObject.ParagraphList.size()!=0)?StoreObject.ParagraphList.size():0;
		}
		
		public void refresh() {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Unlike destroy(), which calls freeStoreObjectWithoutDelete, this calls freeStoreObject with
	 * a Context. It is used after a tour is deleted, finished or discarded because it has no
	 * server id.
	 */
	private void cleanCurrentTour() {
		StoreObject.freeStoreObject(mContext);
	}
	
	public class RvViewHolder extends RecyclerView.ViewHolder {
		CardView mCard;
		FrameLayout mPhotoHolder;
		ImageView mPhoto;
		TextView mText;
		TextView mPlace;
		ProgressBar mProgressBar;
		ImageButton mImageButton;
		 
		public RvViewHolder(View v) {
			super(v);
			// The item layout's root must be a CardView, or this cast throws.
			mCard = (CardView)v;
			mPhotoHolder = (FrameLayout)v.findViewById(R.id.add_tpi_photo_holder);
			mPhoto = (ImageView)v.findViewById(R.id.add_tpi_photo);
			mProgressBar = (ProgressBar) v.findViewById(R.id.add_tpi_progress);
			mText = (TextView)v.findViewById(R.id.add_tpi_text);
			mPlace = (TextView)v.findViewById(R.id.add_tpi_place);
			mImageButton = (ImageButton)v.findViewById(R.id.add_tour_modify_button);
			
			mCard.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}
	
	
	//restore tour if there is 
	private class RestoreToActivity extends AsyncTask<Void, Void, Void> {
		/**
		 * A null id means restore from the local file. A non-null id means read that tour from the
		 * server.
		 */
		private String tourId = null;
		
		private RestoreToActivity(String tourId) {
			this.tourId = tourId;
		}
		
	 	@Override
		protected Void doInBackground(Void... arg0) {
			// Runs on a background thread, so the failure dialog is built here but shown through
			// runOnUiThread.
			if(tourId==null) {
				boolean ret = StoreObject.loadFromFile(mContext);
				if(!ret) {
					final Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle(mContext.getResources().getString(R.string.loading_failed_title));
					builder.setMessage(mContext.getResources().getString(R.string.loading_failed));
					builder.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Do nothing
								return;
							}
						});
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							builder.show();
						}
					});
				}
				//for debugging, show the recovery tour
				TriaryLog.i(LOG_TAG, "===Restore local file:===");
				StoreObject.dumpStoreObject();
			} else {
				JSONObject res = TourManager.getInstance(mContext).readTour(tourId);
				try {
					// Only a non-null reply whose "status" equals EC_SUCCESS is parsed. Otherwise
					// a dialog is shown whose OK button finishes the activity.
					if(res!=null && res.getInt("status")==ErrorCode.EC_SUCCESS) {
						StoreObject.mTourObj = new TourObj();
						// modifyMode marks the tour as loaded from the server instead of the local
						// draft.
						StoreObject.mTourObj.modifyMode = true;
						JSONObject tour = res.getJSONObject("tour");
						//add tour id, access_level, cover_photo and everything
						StoreObject.mTourObj.id = tourId;
						if(tour.has("access_level")) {
							StoreObject.mTourObj.accessLevel = tour.getInt("access_level");
						}
						if(tour.has("cover_photo")) {
							PhotoObj photo = new PhotoObj();
							// A server cover has only a URL, so setCoverPhoto falls back to it
							// unless the local path names an existing file.
							photo.url = tour.getString("cover_photo");
							StoreObject.mTourObj.cover_photo = photo;
						}
						if(tour.has("title")) {
							StoreObject.mTourObj.title = tour.getString("title");
						}
						//modify paragraph and then store the paragraph and modify push again
						if(tour.has("paragraphs")) {
							JSONArray ary = tour.getJSONArray("paragraphs");
							Log.i(LOG_TAG, "para number: " + ary.length());
							if(ary.length()>0) {
								for(int i=0; i<ary.length(); i++) {
									JSONObject jsonPara = ary.getJSONObject(i);
									// Paragraphs are appended; the list is created only if it does
									// not exist yet.
									if(StoreObject.ParagraphList == null)
										StoreObject.ParagraphList = new ArrayList<ParagraphsObj>();
									ParagraphsObj para = new ParagraphsObj();
									if(jsonPara.has("_id")) {
										para.ParagraphId = jsonPara.getString("_id");
									}
									for(int k=0; k<StoreObject.ParagraphList.size(); k++) {
										if(StoreObject.ParagraphList.get(k).ParagraphId.equals(para.ParagraphId)) {
											break;
										}
									}
									if(jsonPara.has("comment")) {
										para.comment = jsonPara.getString("comment");
									}
									if(jsonPara.has("ts")) {
										String time = jsonPara.getString("ts");
										Log.i(LOG_TAG, "para time: " + time);
										long ts = DateHandler.strWithTimeConvertToMs3(time);
										Log.i(LOG_TAG, "para time ts: " + ts);
										para.timestampspan = ts;
									}
									
									if(jsonPara.has("place")) {
										JSONObject jsonPlace = jsonPara.getJSONObject("place");
										// A place is built only when place.google_place.detail
										// exists. Every detail field is then read as required, and
										// a missing one throws into the catch below, which
										// finishes the activity.
										if(jsonPlace.has("google_place")) {
											JSONObject jsonGp = jsonPlace.getJSONObject("google_place");
											if(jsonGp.has("detail")) {
												JSONObject jsonDetail = jsonGp.getJSONObject("detail");
												GooglePOIData place = new GooglePOIData();
												place.db_placd_id = jsonPlace.getString("_id");
												place.place_id = jsonDetail.getString("place_id");
												place.scope = jsonDetail.getString("scope");
												place.website = jsonDetail.getString("website");
												place.name = jsonDetail.getString("name");
												place.formatted_address = jsonDetail.getString("formatted_address");
												place.international_photo_number = jsonDetail.getString("international_photo_number");
												place.formatted_phone_number = jsonDetail.getString("formatted_phone_number");
												place.longitude = jsonDetail.getDouble("longitude");
												place.latitude = jsonDetail.getDouble("latitude");
												place.types = jsonDetail.getString("types");
												
												para.place = place;
											}
										}
									}
							    	
									if(jsonPara.has("photo_urls")) {
										JSONArray aryTmpOri = jsonPara.getJSONArray("photo_urls");
										JSONArray aryTmpThumbnail = null;
										boolean bWithThumbnail = false;
										// Thumbnails are used only when there are as many as
										// photos. For example, 3 photo URLs and 2 thumbnail URLs
										// give photos with no thumbnails.
										if(jsonPara.has("thumbnail_urls")) {
											aryTmpThumbnail = jsonPara.getJSONArray("thumbnail_urls");
											if(aryTmpThumbnail.length() == aryTmpOri.length()) {
												bWithThumbnail = true;
											}
										}
										if(aryTmpOri.length()>0) {
											for (int j=0; j<aryTmpOri.length(); j++) {
												if(para.photoObjList == null)
													para.photoObjList = new ArrayList<PhotoObj>();
									    		PhotoObj photo = new PhotoObj();
									    		photo.url = aryTmpOri.getString(j);
									    		if(aryTmpThumbnail != null && bWithThumbnail == true)
									    			photo.thumbnailUrl = aryTmpThumbnail.getString(j);
									    		para.photoObjList.add(photo);
									    	}
										}
									}
									StoreObject.ParagraphList.add(para);
								}
							}
						}
						
						//for debugging, show the recovery tour
						StoreObject.dumpStoreObject();
						
					} else {
						final Builder del = new AlertDialog.Builder(mContext);
						del.setTitle(mContext.getResources().getString(R.string.loading_failed_title));
						del.setMessage(mContext.getResources().getString(R.string.loading_failed));
						del.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mActivity.finish();
								}
							});
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								del.show();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					mActivity.finish();
				}
			}
			return null;
		}
		
	 	
		/**
		 * Set interface
		 */
        @Override
	    protected void onPostExecute(Void arg){
            super.onPostExecute(arg);
            if(StoreObject.mTourObj==null) {
            	mDialog.dismiss();
            }
            refreshTour();
            refreshPara();
            
            mDialog.dismiss();
        	
	 	}

	}

}
