/*
 * Builds a screen of tour areas and, under a tapped area, a grid of its countries, both loaded
 * asynchronously through ClassifyManagerCtl. Each request carries a Message obtained from
 * GetAreaHandler. The reply arrives back there as MSG_GET_AREA, which feeds setAreas, or
 * MSG_GET_COUNTRY, which feeds setCountryButton, and a ProgressDialog covers each wait. The Ui
 * holder tracks the highlighted area, the container holding its country rows and the current More
 * button, so a second tap on the same area collapses it. Choosing All tours or a country replaces
 * main_frame with an ExploreLatestFragment; the host activity must implement
 * OnFragmentInteractionListener.
 */
package com.welreto.triary.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.config.LayoutCtl;
import com.welreto.triary.config.StatusCtl;
import com.welreto.triary.engine.AreaObj;
import com.welreto.triary.property.PropertyDefine;
import com.welreto.triary.view.LoginDialog;
import com.welreto.triary.webctl.ClassifyManagerCtl;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ClassifyFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ClassifyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ClassifyFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String LOG_TAG = "ClassifyFragment";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; onResume calls it, relying on attach having already
     * cast the activity.
     */
    private OnFragmentInteractionListener mListener;

    private Ui mUi;


    /**
     * -1 marks the row metrics as not yet measured; getCountryCountPerRow fills this and the two
     * sizes below on the first country layout.
     */
    private int mCountOfCountryPerRow = -1;
    private int mCountryWidth = -1;
    private int mCountryHeight = -1;

    /**
     * Country list from the latest reply; More buttons page through it, so it must stay set while
     * they exist.
     */
    private ArrayList<AreaObj> mCurrentCountry;

    private ProgressDialog mWaitDialog;

    private GetAreaHandler mGetAreaHandler;

    /**
     * Holds the fragment weakly so pending replies do not keep it alive. what 0 carries the area
     * list and what 1 the countries of a clicked area; both close the wait dialog of a fragment
     * still attached.
     */
    private static class GetAreaHandler extends Handler {
        private WeakReference<ClassifyFragment> mFragmentRef;

        /**
         * The no-argument Handler constructor binds to the creating thread's looper; onCreate runs
         * on the main thread, so replies are handled where views may be changed.
         */
        public GetAreaHandler(ClassifyFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ClassifyFragment fragment = mFragmentRef.get();
            // A reply for a fragment that is gone or no longer attached has nothing to fill.
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case PropertyDefine.MSG_GET_AREA:
                    fragment.setAreas(msg);
                    fragment.stopProgressDialog();
                    break;
                case PropertyDefine.MSG_GET_COUNTRY:
                    fragment.setCountryButton(msg);
                    fragment.stopProgressDialog();
                default:
                    break;
            }
        }
    }

    public ClassifyFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method for a new instance of this fragment.
     * The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment classifyFragment.
     */
    public static ClassifyFragment newInstance(String param1, String param2) {
        // No arguments bundle is set, so onCreate finds none and leaves mParam1 and mParam2 null.
        ClassifyFragment fragment = new ClassifyFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true);

        // Created here, after onAttach, because getContext is only available once attached; initUi
        // then shows it.
        mWaitDialog = new ProgressDialog(getContext());

        mGetAreaHandler = new GetAreaHandler(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_classify, container, false);

        initUi(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onUsingClassifyFragment();

        // sCurrentFragmentIndex is 0 only while this fragment is resumed; onPause resets it to -1.
        FragmentMainActivity.sCurrentFragmentIndex = 0;
    }

    @Override
    public void onPause() {
        super.onPause();

        FragmentMainActivity.sCurrentFragmentIndex = -1;
    }

    private void initUi(View view) {
        mUi = new Ui();
        mUi.mAllAreaLayout = (LinearLayout) view.findViewById(R.id.classify_layout);

        mWaitDialog.setMessage(getResources().getString(R.string.title_wait));
        mWaitDialog.show();

        // The Message comes from the handler so its target is set; handleMessage reads its what
        // and obj, and the what set here selects the setAreas path.
        Message msg = mGetAreaHandler.obtainMessage();
        msg.what = PropertyDefine.MSG_GET_AREA;

        ClassifyManagerCtl.getInstance(getContext()).getContinents(0, msg);
    }

    /**
     * The All tours row always comes first, with an empty badge. Each area then adds its own row
     * followed by an empty country container, so the layout alternates area, container, area,
     * container.
     */
    public void setAreas(Message msg) {
        ArrayList<AreaObj> result = (ArrayList<AreaObj>)msg.obj;
        View v = getActivity().getLayoutInflater().inflate(R.layout.classify_area_button,null);

        TextView newAdd = (TextView) v.findViewById(R.id.classify_tv_new_add);
        newAdd.setText("");
        TextView tv = (TextView) v.findViewById(R.id.classify_tv_area);
        tv.setText(getResources().getText(R.string.button_all_tours));

        mUi.mAllAreaLayout.addView(v);

// All tours button listener
        setAllTourClickListener(v, this);

        for(AreaObj area : result) {
            v = getActivity().getLayoutInflater().inflate(R.layout.classify_area_button, null);

            newAdd = (TextView) v.findViewById(R.id.classify_tv_new_add);

            // INVISIBLE rather than GONE keeps the badge's space, so rows with and without new
            // tours stay aligned.
            if(area.getNewTourCount() == 0) {
                newAdd.setVisibility(View.INVISIBLE);
            }
            else {
                newAdd.setText(area.getNewAddString());
            }

            tv = (TextView) v.findViewById(R.id.classify_tv_area);
            tv.setText(area.getShowingTextOnButton());
            // The area id stored as the tag is what the click listener sends when requesting
            // countries.
            tv.setTag(area.getAreaId());

            if(area.hasCoverPhoto()) {
                ImageView imageView = (ImageView) v.findViewById(R.id.classify_area_cover);
                ImageLoader.getInstance().displayImage(area.getUrl(), imageView);
            }

            mUi.mAllAreaLayout.addView(v);

            View cl = getActivity().getLayoutInflater().inflate(R.layout.classify_viewstub_layout, null);
            mUi.mAllAreaLayout.addView(cl);

// Select area listener check
            setAreaOnClickListener(v, cl);
        }
    }

    private void setAllTourClickListener(View view, final ClassifyFragment fragment) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes an AreaObj made of empty strings and zeros instead of a selected area.
                fragment.getFragmentManager().beginTransaction()
                        .replace(R.id.main_frame,
                                ExploreLatestFragment.newInstance(new AreaObj("", "",
                                        "", 0, 0)))
                        .commit();
            }
        };

        view.setOnClickListener(listener);
    }

    /**
     * A tap on the area already highlighted collapses it: its rows are cleared and the Ui state
     * reset. Any other tap records the target container and requests that area's countries; rows
     * and highlight change only when the reply reaches setCountryButton. mCurCountries is non-null
     * in the collapse branch because mPreArea is set only by the same reply that sets it.
     */
    private void setAreaOnClickListener(final View view, final View countries) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tv = (TextView) view.findViewById(R.id.classify_tv_area);
                // Recorded before the request so changePreButtonColor can highlight it when the
                // reply comes.
                mUi.mCurrentArea = tv;

                if(mUi.mPreArea == tv) {
                    mUi.mPreArea.setTextColor(getResources().getColor(R.color.black));
                    mUi.mPreArea = null;
                    mUi.mCurrentArea = null;
                    mUi.mCurCountries.removeAllViews();
                    mUi.mCurCountries = null;
                    mUi.mCurCountriesLayout = null;
                }
                else {
                    mUi.mCurCountriesLayout = countries;
                    // Checked so a tap while a request is pending does not show the dialog again.
                    if(!mWaitDialog.isShowing())    mWaitDialog.show();

                    Message msg = mGetAreaHandler.obtainMessage();
                    msg.what = PropertyDefine.MSG_GET_COUNTRY;

                    ClassifyManagerCtl.getInstance(getContext()).getCountries(0, (String) tv.getTag(), msg);
                }
            }
        };

        view.setOnClickListener(listener);
    }

    /**
     * Order matters: rows are added into the newly recorded container first, then the highlight
     * moves, and last the previous area's rows are cleared and the new container remembered.
     */
    public void setCountryButton(Message msg) {
        mCurrentCountry = (ArrayList<AreaObj>) msg.obj;
        addCountryItem(1);
        changePreButtonColor();
        removeLastArea();
    }

    /**
     * priority is a page number starting at 1; each page covers SIZE_ROW_SHOW_COUNTRIES rows,
     * except page MAX_COUNTRY_PRIORITY, which takes everything left. With 4 countries per row and
     * SIZE_ROW_SHOW_COUNTRIES of 2, page 1 covers indexes 0 to 7 and page 2 covers 8 to 15.
     */
    private void addCountryItem(int priority) {
        LinearLayout viewCountries = (LinearLayout) mUi.mCurCountriesLayout.findViewById(R.id.classify_viewstup_layout);

        if(mCountOfCountryPerRow == -1) getCountryCountPerRow();

        int start = mCountOfCountryPerRow * PropertyDefine.SIZE_ROW_SHOW_COUNTRIES * (priority - 1);
        int end;
        if(priority == PropertyDefine.MAX_COUNTRY_PRIORITY) {
            end = mCurrentCountry.size();
        }
        else {
            end = priority * PropertyDefine.SIZE_ROW_SHOW_COUNTRIES * mCountOfCountryPerRow;
        }

        // Each pass builds one row starting at index i; the inner loop stops at the list end, so
        // the last row may be short.
        for(int i = start; i < end; i += mCountOfCountryPerRow) {
            if(i >= mCurrentCountry.size())
                break;
            LinearLayout countryLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.country_item, null);

            for(int j = 0; j < mCountOfCountryPerRow; j++) {
                if(i + j < mCurrentCountry.size()) {
                    View btLayout = getActivity().getLayoutInflater().inflate(R.layout.classify_country_button, null);
                    TextView newAdd = (TextView) btLayout.findViewById(R.id.classify_tv_new_add);

                    if(mCurrentCountry.get(i + j).getNewTourCount() == 0) {
                        newAdd.setVisibility(View.INVISIBLE);
                    }
                    else {
                        newAdd.setText(mCurrentCountry.get(i + j).getNewAddString());
                    }

                    ImageView countryFlag = (ImageView) btLayout.findViewById(R.id.classify_country_flag);
                    int resID = mCurrentCountry.get(i + j).getImageId(getContext());
                    // A flag is set only for a positive resource id; otherwise the layout's own
                    // image stays.
                    if(resID > 0) countryFlag.setImageResource(resID);

                    TextView bt = (TextView) btLayout.findViewById(R.id.classify_bt_country);
                    bt.setText(mCurrentCountry.get(i + j).getShowingTextOnButton());

                    btLayout.setOnClickListener(new CountryClickListener(this, mCurrentCountry.get(i + j)));

                    TextView tvCount = (TextView) btLayout.findViewById(R.id.classify_bt_country_count);
                    tvCount.setText(mCurrentCountry.get(i + j).getShowingCountString());

                    countryLayout.addView(btLayout);
                }
            }

            // Every row gets the width and height measured in getCountryCountPerRow and is
            // centered horizontally.
            LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(mCountryWidth, mCountryHeight);
            pa.gravity = Gravity.CENTER_HORIZONTAL;
            countryLayout.setLayoutParams(pa);
            viewCountries.addView(countryLayout);
        }

        // The earlier More button is taken out so that at most one remains, after the newly added
        // rows.
        if(mUi.more != null) {
            viewCountries.removeView(mUi.more);
        }

        // Another page exists only while end is short of the list size; its button carries the
        // next page number.
        if(end < mCurrentCountry.size()) {
            View moreLayout = getActivity().getLayoutInflater().inflate(R.layout.more_button, null);
            Button waitButton = (Button) moreLayout.findViewById(R.id.classify_bt_more);
            waitButton.setOnClickListener(new MoreCountryClickListener(this, priority+1));
            viewCountries.addView(moreLayout);

            mUi.more = moreLayout;
        }
        else    mUi.more = null;
    }

    /**
     * Sizes come from style attributes, falling back to 100 pixels when one is missing. The count
     * per row is the screen width divided by one country's width, truncated: a 1080-pixel screen
     * and 300-pixel items give 3, and the row width is then 3 times 300 minus the separator width.
     * The separator width is read at index 0 of attrs, which is layout_width.
     */
    private void getCountryCountPerRow() {
        int[] attrs = { android.R.attr.layout_width, android.R.attr.layout_height };
        TypedArray ta = getActivity().obtainStyledAttributes(R.style.Classify_Country_Layout, attrs);
        int[] attrs2 = { android.R.attr.layout_marginLeft };
        TypedArray tap = getActivity().obtainStyledAttributes(R.style.Classify_Area_Button, attrs2);
        int[] attrs3 = { android.R.attr.layout_width };
        TypedArray tas = getActivity().obtainStyledAttributes(R.style.Classify_Country_Layout_Separator, attrs);


        int wid = ta.getDimensionPixelSize(0,100);
        mCountryHeight = ta.getDimensionPixelSize(1,100);
        int ma = tap.getDimensionPixelSize(0,100);
        int wid2 = LayoutCtl.getInstance(getActivity()).getScreenWidthInPixel();
        int sepWid = tas.getDimensionPixelSize(0,100);

        mCountOfCountryPerRow = wid2/wid;
        mCountryWidth = mCountOfCountryPerRow * wid - sepWid;

        Log.d(LOG_TAG, "Width : " + wid2 + ", BT width : " + wid + ", Sep : " + sepWid + ", count : " + mCountOfCountryPerRow);

        // TypedArrays must be recycled once read so the framework can reuse them.
        ta.recycle();
        tap.recycle();
        tas.recycle();
    }

    /**
     * View state shared by the area click listener and the country reply: mCurrentArea is the area
     * awaiting a reply, mPreArea the highlighted one, mCurCountriesLayout the container chosen on
     * tap, mCurCountries the row holder now showing countries, and more the current More button.
     */
    private class Ui {
        TextView mCurrentArea;
        TextView mPreArea;
        LinearLayout mCurCountries;
        View mCurCountriesLayout;
        LinearLayout mAllAreaLayout;
        View more;
    }

    /**
     * Opens ExploreLatestFragment for the one country bound at creation, replacing main_frame.
     */
    private static class CountryClickListener implements View.OnClickListener {
        ClassifyFragment mFragment;
        private AreaObj mArea;

        public CountryClickListener(ClassifyFragment fragment, AreaObj area){
            mFragment = fragment;;
            mArea = area;
        }

        @Override
        public void onClick(View v) {
            mFragment.getFragmentManager().beginTransaction()
                    .replace(R.id.main_frame,
                            ExploreLatestFragment.newInstance(mArea))
                    .commit();
        }
    }

    /**
     * Appends the page after the one that created this button; addCountryItem then removes this
     * button and may add a new one.
     */
    private static class MoreCountryClickListener implements View.OnClickListener {
        private ClassifyFragment mFragment;
        private int nextPriority;

        public MoreCountryClickListener(ClassifyFragment fragment, int priority){
            mFragment = fragment;
            nextPriority = priority;
        }

        @Override
        public void onClick(View v) {
            mFragment.addCountryItem(nextPriority);
        }
    }

    /**
     * Resets the previous highlight to black, colors the replied area green and makes it the one
     * the next tap compares against.
     */
    private void changePreButtonColor() {
        if(mUi.mPreArea != null) {
            mUi.mPreArea.setTextColor(getResources().getColor(R.color.black));
        }
        mUi.mCurrentArea.setTextColor(getResources().getColor(R.color.md_green_500));
        mUi.mPreArea = mUi.mCurrentArea;
        mUi.mCurrentArea = null;
    }

    /**
     * Clears the old area's rows unless the container is the one just filled, so at most one area
     * shows countries.
     */
    private void removeLastArea() {
        LinearLayout viewCountries = (LinearLayout) mUi.mCurCountriesLayout.findViewById(R.id.classify_viewstup_layout);

        if(mUi.mCurCountries != null && mUi.mCurCountries != viewCountries) {
            mUi.mCurCountries.removeAllViews();
        }

        mUi.mCurCountries = viewCountries;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach with a message naming
            // the activity.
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items contributed by the activity or other fragments before inflating this
        // fragment's menu.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.classify_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mm_profile:
                // The profile opens directly when logged in; otherwise a LoginDialog is shown with
                // the profile as its follow-up action.
                if(StatusCtl.IsLoggedIn) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ProfileActivity.class);
                    startActivity(intent);
                }
                else {
                    LoginDialog loginDialog = new LoginDialog();
                    // After login, open the profile activity
                    loginDialog.setNext(LoginDialog.NEXT_ACTION_PROFILE);
                    loginDialog.show(getFragmentManager(), "LoginDialog");
                }
            default:
                break;
        }
        // Returns true for every item, so the event is treated as handled here.
        return true;
    }

    public void stopProgressDialog() {
        // Dismisses only a showing dialog, so it can be called after each reply even when nothing
        // is showing.
        if(mWaitDialog.isShowing()) mWaitDialog.dismiss();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        public void onUsingClassifyFragment();
    }
}
