/*
 * Shows a profile's tours in a RecyclerView as cards with cover photo, title, publish time and
 * like count, loading covers through Universal Image Loader. Tapping a card opens ViewTourActivity
 * for that tour, also passing the url of an external tour. In the Achievement tab mode each card
 * shows an edit icon whose menu either opens AddTourActivityNew on the tour, asking first when
 * StoreObject.checkExistEditTour is true, or deletes it. Deletion calls TourManager on a worker
 * thread and, on success, posts MSG_UPDATE_TOUR to the fragment's handler and frees the stored
 * draft if it belongs to the deleted tour.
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
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.engine.Tour;
import com.welreto.triary.ui.AddTourActivityNew;
import com.welreto.triary.ui.ProfileTourListFragment;
import com.welreto.triary.ui.StoreObject;
import com.welreto.triary.ui.ViewTourActivity;
import com.welreto.triary.webctl.ErrorCode;
import com.welreto.triary.webctl.TourManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileTourAdapter extends RecyclerView.Adapter<ProfileTourAdapter.ViewHolder> {
    private static final String LOG_TAG = "ProfileTourAdapter";

    /**
     * Held by reference; the positions given to the bind methods index it directly.
     */
    private ArrayList<Tour> mTourList;
    private ImageLoader mImageLoader;
    private Activity mActivity;
    /**
     * Decides whether bound cards get the edit icon and its menu.
     */
    private ProfileTourListFragment.Tab_Mode mTabMode;
    /**
     * Receives MSG_UPDATE_TOUR after a successful delete; it is sent from the worker thread, so
     * the handler's looper decides where the update runs.
     */
    private Handler mHandler;

    public ProfileTourAdapter(Activity activity, ArrayList<Tour> data, ProfileTourListFragment.Tab_Mode mode, Handler handler) {
        mActivity = activity;
        mTourList = data;
        mTabMode = mode;
        mHandler = handler;
        // The shared ImageLoader instance, which must be configured before displayImage is called.
        mImageLoader = ImageLoader.getInstance();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated without a parent, so this call applies no layout params from the XML root.
        View view = View.inflate(viewGroup.getContext(), R.layout.profile_tour, null);
        return new ViewHolder(mActivity, view, mTourList.get(i));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        mImageLoader.displayImage(mTourList.get(i).getCoverPhotoUrl(), viewHolder.image);
        viewHolder.title.setText(mTourList.get(i).getTourTitle());
        viewHolder.dateView.setText(mTourList.get(i).getPublishTime());
        // The like count is boxed only to turn it into text; e.g. 12 likes shows "12".
        viewHolder.like.setText(new Integer(mTourList.get(i).getTourLikesCount()).toString());
        // Bind the click to the tour at this position, since holders are reused
        viewHolder.itemView.setOnClickListener(new TourClickListener(mActivity, mTourList.get(i)));

        // The edit icon is made visible and given a listener for this position's tour only in the
        // Achievement tab mode.
        if (mTabMode == ProfileTourListFragment.Tab_Mode.Achievement) {
            viewHolder.editView.setVisibility(View.VISIBLE);
            viewHolder.editView.setOnClickListener(new EditTourListener(mTourList.get(i), mActivity, mHandler));
        }
    }

    @Override
    public int getItemCount() {
        return mTourList.size();
    }

    /**
     * Looks up the card's views once; the tour passed in gives the card a first click listener,
     * which onBindViewHolder replaces with one for each bound tour.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private Context mContext;
        public ImageView image;
        public TextView title;
        public TextView dateView;
        public TextView like;
        public ImageView editView;

        public ViewHolder(Context context, View view, Tour tour) {
            super(view);
            mContext = context;
            image = (ImageView) view.findViewById(R.id.profile_tour_title_photo);
            title = (TextView) view.findViewById(R.id.profile_tour_title);
            dateView = (TextView) view.findViewById(R.id.profile_tour_date);
            like = (TextView) view.findViewById(R.id.profile_tour_collector_count);
            editView = (ImageView) view.findViewById(R.id.profile_tour_edit);

            view.setOnClickListener(new TourClickListener(mContext, tour));
        }
    }

    /**
     * Opens ViewTourActivity for one tour, passing tour_id and, for external tours, is_external
     * and tour_url.
     */
    private static class TourClickListener implements View.OnClickListener {

        private Context mContext;
        private Tour mTour;

        public TourClickListener(Context context, Tour t) {
            mTour = t;
            mContext = context;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("tour_id", mTour.getTourID());
            if(mTour.isIsExternalTour()) {
                intent.putExtra("is_external", true);
                intent.putExtra("tour_url", mTour.getTourUrl());
            }
            intent.setClass(mContext, ViewTourActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when mContext is not an Activity,
            // which the Context-typed constructor allows.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Pops a two-item menu for one tour and runs the chosen action against it.
     */
    private static class EditTourListener implements View.OnClickListener {

        private Tour mTour;
        private Activity mActivity;
        private Handler mHandler;

        public EditTourListener(Tour tour, Activity activity, Handler handler) {
            mTour = tour;
            mActivity = activity;
            mHandler = handler;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String[] selections = {mActivity.getResources().getString(R.string.edit), mActivity.getResources().getString(R.string.delete)};
            builder.setItems(selections, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index in selections: 0 edits, 1 deletes, and any other value
                    // does nothing.
                    switch (which) {
                        case 0:
                            //modify
                            if (StoreObject.checkExistEditTour(mActivity)) {
                                AlertDialog.Builder builder_modify = new AlertDialog.Builder(mActivity);
                                builder_modify.setMessage(R.string.profile_check_modify_tour);
                                builder_modify.setPositiveButton(R.string.continue_modify, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.putExtra("tour_id", mTour.getTourID());
                                        intent.setClass(mActivity, AddTourActivityNew.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        mActivity.startActivity(intent);
                                    }
                                });
                                builder_modify.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                                builder_modify.show();
                            } else {
                                // With no stored edit, the editor opens at once with the same
                                // extras as the confirmed path.
                                Intent intent = new Intent();
                                intent.putExtra("tour_id", mTour.getTourID());
                                intent.setClass(mActivity, AddTourActivityNew.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mActivity.startActivity(intent);
                            }
                            break;
                        case 1:
                            //delete
                            AlertDialog.Builder builder_delete = new AlertDialog.Builder(mActivity);
                            builder_delete.setMessage(R.string.sure_to_delete_tour);
                            builder_delete.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog is shown on the UI thread before the
                                    // worker starts; the worker dismisses it once the delete call
                                    // returns.
                                    final ProgressDialog waitDialog = new ProgressDialog(mActivity);
                                    waitDialog.setMessage(mActivity.getResources().getString(R.string.loading_tour));
                                    waitDialog.show();

                                    Thread deleteTour = new Thread() {
                                        @Override
                                        public void run() {
                                            // The delete request runs off the UI thread; a null
                                            // reply skips parsing and is reported with the default
                                            // code.
                                            JSONObject res = TourManager.getInstance(mActivity).deleteTour(mTour.getTourID());
                                            waitDialog.dismiss();
                                            // This default stays when the reply is null or its
                                            // status cannot be read, and is then shown in the
                                            // error dialog.
                                            int errorcode = 99;
                                            if (res != null) {
                                                try {
                                                    errorcode = res.getInt("status");
                                                    Log.i(LOG_TAG, "Delete tour errorcode: " + errorcode);
                                                    // Only a status equal to ErrorCode.EC_SUCCESS counts
                                                    // as deleted; any other status falls through to the
                                                    // error dialog with that status.
                                                    if (errorcode == ErrorCode.EC_SUCCESS) {
                                                        Message msg = new Message();
                                                        msg.what = ProfileTourListFragment.MSG_UPDATE_TOUR;
                                                        mHandler.sendMessage(msg);
                                                        // The stored draft is reloaded from file before
                                                        // comparing ids, and freed only when its id equals
                                                        // the deleted tour's id.
                                                        StoreObject.loadFromFile(mActivity);
                                                        if (StoreObject.mTourObj != null && StoreObject.mTourObj.id.equals(mTour.getTourID())) {
                                                            StoreObject.freeStoreObject(mActivity);
                                                        }
                                                        // Returning here skips the error dialog.
                                                        return;
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // The Runnable below can only capture effectively
                                            // final locals, and errorcode is reassigned, so a
                                            // final copy is taken.
                                            final int code = errorcode;
                                            // Dialogs have to be shown on the UI thread
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                                                    // The message is the localized connection-failed
                                                    // text followed by the code, e.g. status 3 ends in
                                                    // "Error Code: 3".
                                                    builder.setMessage(mActivity.getString(R.string.connectfailed) +"Error Code: " + code);
                                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    });
                                                    builder.show();
                                                }
                                            });
                                        }
                                    };
                                    // start runs run() on a new thread, so this dialog click
                                    // returns right away.
                                    deleteTour.start();
                                }
                            });
                            builder_delete.setNegativeButton(R.string.settings_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder_delete.show();
                            break;
                        default:
                            break;
                    }
                }
            });

            builder.show();
        }
    }
}
