/*
 * Lists areas as buttons in a RecyclerView and lets one area at a time be selected. The adapter
 * keeps the selected holder in mCurrentHolder, which AreaClickListener reads and writes: clicking
 * the selected button clears the selection, while clicking another one recolours the old and new
 * buttons, clears the old holder's country layout and makes the new holder current. Unselected
 * buttons use md_green_500 and the selected one md_green_700.
 */
package com.welreto.triary.viewdefine;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.welreto.triary.R;
import com.welreto.triary.util.ClassifyUtil;

import java.util.ArrayList;

public class AreaAdapter extends RecyclerView.Adapter<AreaAdapter.AreaViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<ClassifyUtil.AreaItem> mAreas;
    private Activity mActivity;
    /**
     * The selected holder, shared by this adapter's listeners. It stores a holder, not a position.
     */
    private AreaViewHolder mCurrentHolder;

    public AreaAdapter(Activity activity, ArrayList<ClassifyUtil.AreaItem> areas) {
        mAreas = areas;
        mActivity = activity;
    }

    @Override
    public AreaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mActivity).inflate(R.layout.classify_area_item, parent, false);
        return new AreaViewHolder(mActivity, view);
    }

    @Override
    public void onBindViewHolder(AreaViewHolder holder, int position) {
        holder.mAreaButton.setText(mAreas.get(position).getAreaName());
        // The tag keeps the area id on the button beside the shown name.
        holder.mAreaButton.setTag(mAreas.get(position).getAreaId());
        // A reused holder that showed the selected area starts unselected for its new area.
        if (holder == mCurrentHolder) {
            holder.mAreaButton.setTextColor(mActivity.getResources().getColor(R.color.md_green_500));
            holder.mCountryLayout.removeAllViews();
            mCurrentHolder = null;
        }
        // A new listener per bind captures this position's area and holder, so a recycled holder
        // does not act for the area it showed before.
        holder.mAreaButton.setOnClickListener(new AreaClickListener(mActivity, mAreas.get(position), holder, this));
    }

    @Override
    public int getItemCount() {
        return mAreas.size();
    }

    //点击国家的响应，目前不做处理
    private static class CountryClickListener implements View.OnClickListener {
        private Activity mActivity;
        private String mCountry;

        public CountryClickListener(Activity activity, String country) {
            mCountry = country;
            mActivity = activity;
        }

        @Override
        public void onClick(View v) {
        }
    }

    //点击地区的响应：切换选中的地区
    private static class AreaClickListener implements View.OnClickListener {

        private Activity mActivity;
        private ClassifyUtil.AreaItem mArea;
        private AreaViewHolder mHolder;
        private AreaAdapter mAdapter;

        public AreaClickListener(Activity activity, ClassifyUtil.AreaItem area, AreaViewHolder holder, AreaAdapter adapter) {
            mArea = area;
            mActivity = activity;
            mHolder = holder;
            mAdapter = adapter;
        }

        @Override
        public void onClick(View v) {

            // Comparing the clicked view with the current holder's button detects a second click
            // on the selected area, which turns the selection off.
            if (mAdapter.mCurrentHolder != null && mAdapter.mCurrentHolder.mAreaButton == v) {
                mAdapter.mCurrentHolder.mAreaButton.setTextColor(mActivity.getResources().getColor(R.color.md_green_500));
                mAdapter.mCurrentHolder.mCountryLayout.removeAllViews();
                mAdapter.mCurrentHolder = null;
            } else {
                // Order matters: the old button is recoloured and its country layout cleared
                // before removeOldCountries replaces mCurrentHolder with this holder.
                changeButtonTextColor(mHolder);
                removeOldCountries(mHolder);
                mHolder.mCountryLayout.invalidate();
            }

        }

        //当新的地区点击时变换颜色
        private void changeButtonTextColor(AreaViewHolder holder) {
            // With no selection yet there is no old button to reset, so only the new one turns
            // md_green_700.
            if (mAdapter.mCurrentHolder != null) {
                mAdapter.mCurrentHolder.mAreaButton.setTextColor(mActivity.getResources().getColor(R.color.md_green_500));
            }
            holder.mAreaButton.setTextColor(mActivity.getResources().getColor(R.color.md_green_700));
        }

        private void removeOldCountries(AreaViewHolder holder) {
            if (mAdapter.mCurrentHolder != null) {
                mAdapter.mCurrentHolder.mCountryLayout.removeAllViews();
            }
            // Records the new selection; a second click on the same button now takes the deselect
            // branch in onClick.
            mAdapter.mCurrentHolder = holder;
        }
    }

    /**
     * Holds the area button and the layout meant for that area's country views.
     */
    public static class AreaViewHolder extends RecyclerView.ViewHolder {

        private Activity mActivity;
        private Button mAreaButton;
        private LinearLayout mCountryLayout;

        public AreaViewHolder(Activity activity, View itemView) {
            super(itemView);
            mActivity = activity;
            mAreaButton = (Button) itemView.findViewById(R.id.classify_tv_area);
            mCountryLayout = (LinearLayout) itemView.findViewById(R.id.classify_countries_layout);
        }
    }

}
