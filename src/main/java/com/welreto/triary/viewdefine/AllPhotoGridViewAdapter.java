/*
 * Backs a photo grid for one album taken from StoreObject.ChooseAlbumList. A tap toggles a photo
 * in or out of the static StoreObject.ChoosePhotoList, and a long tap opens the photo in
 * SinglePhotoInSelectModeActivity. A selected photo shows an accent background and 0.8 alpha on
 * its row, and the click handler reads that background to decide whether the tap selects or
 * deselects. Because rows are recycled, getView first resets that look and then re-applies it from
 * ChoosePhotoList, matching photos by path, so the shared list is the record that survives
 * scrolling.
 */
package com.welreto.triary.viewdefine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import com.welreto.triary.R;
import com.welreto.triary.engine.AlbumObj;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.property.PropertyScreen;
import com.welreto.triary.ui.SinglePhotoInSelectModeActivity;
import com.welreto.triary.ui.StoreObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AllPhotoGridViewAdapter extends BaseAdapter {

    private static final String LOG_TAG = "AllPhotoGridViewAdapter";

    private LayoutInflater mLayoutInflater = null;
    private AlbumObj mAlbumObj = null;
    private Context mContext = null;
    private int mAlbumPosition = -1;

	ImageLoader mImageLoader = ImageLoader.getInstance();

    /**
     * The album is fetched once here, so the index must be valid in ChooseAlbumList when the
     * adapter is built; getCount and getView read that album's photoList.
     */
    public AllPhotoGridViewAdapter(Context context, final int albumPosition, List<PhotoObj> photoList) {
        mLayoutInflater = LayoutInflater.from(context);
        mAlbumObj = StoreObject.ChooseAlbumList.get(albumPosition);
        mAlbumPosition = albumPosition;
        mContext = context;
    }

    public int getCount() {
        return mAlbumObj.photoList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
			Log.i(LOG_TAG, "getView position: " + position);
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.grid_item, null);
            viewHolder.imagebutton_thumbnail = (ImageButton) convertView.findViewById(R.id.gridimage);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
		
        // A recycled row may still carry the previous photo's selected look; clearing it first
        // keeps the click toggle, which tests for a null background, in step with what is shown.
        convertView.setBackgroundResource(0);
        viewHolder.imagebutton_thumbnail.setAlpha((float) 1.0);
        // The button's tag holds its row so the click handler can reach the background it reads
        // and sets.
        viewHolder.imagebutton_thumbnail.setTag(convertView);
        viewHolder.imagebutton_thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View layout = (View) v.getTag();

                Log.i(LOG_TAG, "Check position:" + position);
                PhotoObj photoObj = mAlbumObj.photoList.get(position);

				// The shared list is created on the first tap if it does not exist yet.
				if (StoreObject.ChoosePhotoList == null) {
					StoreObject.ChoosePhotoList = new ArrayList<PhotoObj>();
				}
				
                if (layout.getBackground() == null) {
                    layout.setBackgroundResource(R.color.accent);
                    v.setAlpha((float) 0.8);
                    // Adds only when no entry with the same path is present, so repeated selects
                    // do not duplicate it.
                    if (containPhotoInList(StoreObject.ChoosePhotoList, photoObj) == -1) {
                        Log.i(LOG_TAG, "Check photo path: " + photoObj.path);
                        StoreObject.ChoosePhotoList.add(photoObj);
                    }
                } else {
                    layout.setBackgroundResource(0);
                    v.setAlpha((float) 1.0);
                    // Removes the first entry whose path matches; a photo not in the list leaves
                    // it unchanged.
                    int idx = containPhotoInList(StoreObject.ChoosePhotoList, photoObj);
                    if (idx >= 0) {
                        StoreObject.ChoosePhotoList.remove(idx);
                    }
                }
                Log.i(LOG_TAG, "StoreObject.ChoosePhotoList size: " + StoreObject.ChoosePhotoList.size());
            }
        });

        viewHolder.imagebutton_thumbnail.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.i(LOG_TAG, "View position: " + position);
                Intent intent = new Intent();
                intent.setClass(mContext, SinglePhotoInSelectModeActivity.class);
                Bundle bundle = new Bundle();
                // Passes the grid position as idx and the album index as albumPosition, the same
                // pair this adapter uses to reach the photo.
                bundle.putInt("idx", position);
                bundle.putInt("albumPosition", mAlbumPosition);
                intent.putExtras(bundle);
                mContext.startActivity(intent);

                return true;
            }
        });

        final PhotoObj photoObj = mAlbumObj.photoList.get(position);
        if (StoreObject.ChoosePhotoList != null) {
            if (containPhotoInList(StoreObject.ChoosePhotoList, photoObj) >= 0) {
                convertView.setBackgroundResource(R.color.accent);
                viewHolder.imagebutton_thumbnail.setAlpha((float) 0.8);
            }
        }

		Picasso.with(mContext).load("file://" + photoObj.path)
			.resize(PropertyScreen.AllPhotoGridWidth, PropertyScreen.AllPhotoGridHeight)
            .centerCrop().into(viewHolder.imagebutton_thumbnail);
		
        return convertView;
    }

    /**
     * Linear scan that returns the first index whose path equals the photo's, or -1; photoObj.path
     * must be non-null, since equals is called on it.
     */
    private int containPhotoInList(List<PhotoObj> photoObjList, final PhotoObj photoObj) {
        for (int i=0; i<photoObjList.size(); i++) {
            if (photoObj.path.equals(photoObjList.get(i).path)) {
                return i;
            }
        }
        return -1;
    }

    public static class ViewHolder {
        public boolean isCheck = false;

        public ImageButton imagebutton_thumbnail;
    }

}
