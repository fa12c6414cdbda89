/*
 * Shows one user's tours in a staggered grid, either their own tours (Achievement) or liked ones
 * (Collection), chosen by the tab number argument. onCreate reads the arguments and starts
 * TourTask at once. TourTask queries TourManager in the background, then rebuilds mTourList, the
 * list TourAdapter displays, on the main thread. TourUpdateHandler is handed to the adapter; an
 * MSG_UPDATE_TOUR message on it re-runs refreshTour.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welreto.triary.R;
import com.welreto.triary.config.LayoutCtl;
import com.welreto.triary.engine.Tour;
import com.welreto.triary.viewdefine.TourAdapter;
import com.welreto.triary.webctl.TourManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ProfileTourListFragment.OnFragmentInteractionListener} interface
 * Use the {@link ProfileTourListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileTourListFragment extends Fragment {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "ProfileTourListFragment";

    private static final String ARG_TAB_MODE = "TabMode";
    private static final String ARG_USER_ID = "UserID";
    private static final String ARG_LOCAL_USER = "LocalUser";

    /**
     * The only message TourUpdateHandler acts on; it triggers a refetch.
     */
    public static final int MSG_UPDATE_TOUR = 0;

    public enum Tab_Mode { Achievement, Collection }

    /**
     * Stays Achievement when the tab argument is neither 1 nor 2, for example a missing argument,
     * which getInt reads as 0.
     */
    public Tab_Mode mTabMode = Tab_Mode.Achievement;

    public boolean mIsLocalUser = true;
    /**
     * Set true after each completed fetch and never reset in this class.
     */
    public boolean isSyncFinish = false;

    public String mUserID = "";

    private TourTask mTourTask;
    private TourUpdateHandler mTourUpdateHandler;

    public LinearLayout mToursListLayout;

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mRvLayoutManager;
    public TourAdapter mTourAdapter;

    /**
     * Shared with TourAdapter; TourTask clears and refills it on the main thread.
     */
    public ArrayList<Tour> mTourList = new ArrayList<>();

    private OnFragmentInteractionListener mListener;

    public ProfileTourListFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @return A new instance of fragment ProfileTourListFragment.
     */

    public static ProfileTourListFragment newInstance(int tabMode , String uid , boolean isLocalUser) {
        // Values go into the arguments bundle, which the framework restores when it recreates the
        // fragment, unlike plain fields.
        ProfileTourListFragment fragment = new ProfileTourListFragment();
        Bundle args = new Bundle();

        args.putInt   (ARG_TAB_MODE, tabMode);
        args.putString(ARG_USER_ID, uid);
        args.putBoolean(ARG_LOCAL_USER, isLocalUser);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Tab 1 means Achievement and tab 2 means Collection, matching the pager positions in
            // ProfileActivity.
            int tab_mode = getArguments().getInt(ARG_TAB_MODE);

            if (tab_mode == 1) {
                mTabMode = Tab_Mode.Achievement;
            }
            else if (tab_mode == 2){
                mTabMode = Tab_Mode.Collection;
            }

            mUserID = getArguments().getString(ARG_USER_ID);

            mIsLocalUser = getArguments().getBoolean(ARG_LOCAL_USER);
        }


        mTourUpdateHandler = new TourUpdateHandler(this);

        // The fetch starts before onCreateView; onPostExecute then notifies mTourAdapter, so it
        // expects the view to exist by then.
        refreshTour();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile_tour, container, false);

        mToursListLayout = (LinearLayout) view.findViewById(R.id.fragment_tour_list);

        mRecyclerView  = (RecyclerView) view.findViewById(R.id.profile_tour_recyclerview);
        mRecyclerView.setHasFixedSize(true);

        int screenWidth   = LayoutCtl.ScreenWidthDp;
        // Integer division gives columns, for example 400 dp gives 1, 700 gives 2 and 1300 gives
        // 3.
        mRvLayoutManager = new StaggeredGridLayoutManager(screenWidth / 650 + 1 , StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mRvLayoutManager);

        // The adapter gets this same list instance, so TourTask's clear and adds show up after
        // notifyDataSetChanged.
        mTourAdapter  = new TourAdapter(getActivity(), mTourList , mTabMode , mTourUpdateHandler , mIsLocalUser);

        mRecyclerView.setAdapter(mTourAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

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
            // A host that doesn't implement the listener fails here with a descriptive
            // ClassCastException.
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

    public void refreshTour() {

        // cancel(true) stops the older task's onPostExecute, so only the newest fetch rewrites the
        // list.
        if (null != mTourTask)
            mTourTask.cancel(true);

        mTourTask = new TourTask(this);
        mTourTask.execute();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Holds the fragment strongly for the length of the request.
     */
    private static class TourTask extends AsyncTask<Void , Void , Void>{

        private ProfileTourListFragment mFragment;

        /**
         * Stays null if the request throws; getTourFromJson then fails on res.has inside its
         * catch, and the list stays empty.
         */
        private JSONObject res;

        private TourTask(ProfileTourListFragment fragment) {
            mFragment = fragment;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Achievement asks for the user's own tours; Collection asks for their likes.
                if (mFragment.mTabMode == Tab_Mode.Achievement)
                    res = TourManager.getInstance(mFragment.getActivity()).GetUserTours(mFragment.mUserID);
                else
                    res = TourManager.getInstance(mFragment.getActivity()).GetUserTourLikes(mFragment.mUserID);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // The list shared with the adapter is emptied and refilled here, on the main thread
            // the RecyclerView reads it from. On failure it stays empty and the adapter is still
            // notified.
            mFragment.mTourList.clear();
            getTourFromJson(res);

            mFragment.isSyncFinish = true;
            mFragment.mTourAdapter.notifyDataSetChanged();
        }

        private void getTourFromJson(JSONObject res) {
            try {
                // Accepts two shapes: a "tours" array of tour objects, and a "tls" array of
                // wrappers holding "tour" or "ext_tour".
                if (res.has("tours") && res.get("tours") instanceof JSONArray) {
                    JSONArray json_tours = res.getJSONArray("tours");

                    for (int i = 0; i < json_tours.length(); i++) {
                        JSONObject tourJson;

                        // A JSON null entry is handed to Tour as a null object; only tours passing
                        // isValidTour are kept.
                        if (json_tours.isNull(i))
                            tourJson = null;
                        else
                            tourJson = json_tours.getJSONObject(i);
                        Tour tour = new Tour(tourJson);

                        if (tour.isValidTour())
                            mFragment.mTourList.add(tour);
                    }
                }

                if (res.has("tls") && res.get("tls") instanceof JSONArray) {
                    JSONArray json_tls = res.getJSONArray("tls");

                    for (int i = 0; i < json_tls.length(); i++) {
                        JSONObject tl = json_tls.getJSONObject(i);
                        JSONObject tourJson = null;

                        if (tl.has("tour") && tl.get("tour") instanceof JSONObject) {
                            tourJson = tl.getJSONObject("tour");
                        }

                        // Checked after "tour", so ext_tour wins when both exist; with neither,
                        // Tour gets null.
                        if (tl.has("ext_tour") && tl.get("ext_tour") instanceof JSONObject) {
                            tourJson = tl.getJSONObject("ext_tour");
                        }

                        Tour tour = new Tour(tourJson);

                        if (tour.isValidTour())
                            mFragment.mTourList.add(tour);
                    }
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Holds the fragment weakly so pending messages don't keep it alive.
     */
    private static class TourUpdateHandler extends Handler {

        private WeakReference<ProfileTourListFragment> mFragmentRef;

        public TourUpdateHandler(ProfileTourListFragment fragment) {
            mFragmentRef = new WeakReference<ProfileTourListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            ProfileTourListFragment fragment = mFragmentRef.get();

            // Other message codes are ignored.
            switch (msg.what) {
                case MSG_UPDATE_TOUR:
                    fragment.refreshTour();
                    break;
            }
        }

    }
}
