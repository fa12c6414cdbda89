/*
 * Feeds a list view of albums. Callers append AlbumObj entries, and each row shows the album name
 * with its photo count beside a cover thumbnail that Picasso loads from a local file. Rows are
 * recycled through a ViewHolder kept in the view tag.
 */
package com.welreto.triary.viewdefine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.engine.AlbumObj;
import com.welreto.triary.property.PropertyScreen;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter {

    private static final String LOG_TAG = "AlbumListAdapter";

    private LayoutInflater mLayoutInflater = null;
    private List<AlbumObj> mAlbumObjList = null;
    private Context mContext = null;

    public AlbumListAdapter(Context context) {
        mAlbumObjList = new ArrayList<AlbumObj>();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    /**
     * Appends in order, duplicates included; nothing here notifies the attached view, so the
     * caller decides when the list redraws.
     */
    public void addAlbumObj(AlbumObj album) {
        mAlbumObjList.add(album);
    }

    public int getCount() {
        return mAlbumObjList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A row is inflated only when there is none to reuse; its child views are looked up once
        // and kept in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = mLayoutInflater.inflate(R.layout.albumlistview, null);
            viewHolder.imageview_thumbnail = (ImageView) convertView.findViewById(R.id.album_image);
            viewHolder.tx_thumbnail = (TextView) convertView.findViewById(R.id.album_tx);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // For example, an album named Paris with 12 photos reads as "Paris (12) ", with a trailing
        // space.
        viewHolder.tx_thumbnail.setText(mAlbumObjList.get(position).name + " (" + mAlbumObjList.get(position).photoCount + ") ");
  
        final String url = mAlbumObjList.get(position).urlCoverPhoto;

        Picasso.with(mContext).load("file://"+url)
                .resize(PropertyScreen.AlbumWidth,PropertyScreen.AlbumHeight)
                .centerCrop().into(viewHolder.imageview_thumbnail);
        return convertView;
    }

    public static class ViewHolder {

        public ImageView imageview_thumbnail;

        public TextView tx_thumbnail;

    }

}
