/*
 * Shows a list of place entries, each row with the place name and one address line. The adapter
 * keeps the caller's list by reference, and getView fills reused row views through a ViewHolder
 * kept in each view's tag.
 */
package com.welreto.triary.viewdefine;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.engine.GooglePOIData;

import java.util.List;

public class LocationListAdapter extends BaseAdapter {
    private static final String LOG_TAG = "LocationListAdapter";
    private LayoutInflater mLayoutInflater = null;
    private List<GooglePOIData> mGooglePoiList = null;
    private Context mContext = null;

    public static class ViewHolder {
        public TextView name;
        public TextView vicinity_address;
    }

    public LocationListAdapter(Context context, List<GooglePOIData> googlePoiList) {
        mLayoutInflater = LayoutInflater.from(context);
        mGooglePoiList = googlePoiList;
        // Logging the size dereferences the list, so a null list fails here in the constructor.
        Log.i(LOG_TAG, "mGooglePoiList size: " + mGooglePoiList.size());

        mContext = context;
    }

    @Override
    public int getCount() {
        return mGooglePoiList.size();
    }

    @Override
    public Object getItem(int arg0) {
        return null;
    }

    @Override
    public long getItemId(int arg0) {
        return 0;
    }

    @Override
    public View getView(final int _position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A row is inflated and its text views looked up only when no view is offered for reuse.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.locationlistview, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.location_name);
            viewHolder.vicinity_address = (TextView) convertView.findViewById(R.id.location_vicinity_address);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        viewHolder.name.setText(mGooglePoiList.get(_position).name);

        // The address line prefers formatted_address, then vicinity, and is cleared otherwise so a
        // reused row shows no stale address; e.g. an empty formatted_address with a set vicinity
        // shows the vicinity. Both fields must be non-null, since isEmpty is called on them.
        if (!mGooglePoiList.get(_position).formatted_address.isEmpty()) {
            viewHolder.vicinity_address.setText(mGooglePoiList.get(_position).formatted_address);
        } else if (!mGooglePoiList.get(_position).vicinity.isEmpty()) {
            viewHolder.vicinity_address.setText(mGooglePoiList.get(_position).vicinity);
        } else {
            viewHolder.vicinity_address.setText("");
        }

        return convertView;
    }

}
