/*
 * Backs a photo grid over a list passed in by the caller. Selection lives in bRemoveFlag on
 * entries of the static StoreObject.ChoosePhotoList rather than in list membership. A tap flips
 * the row's accent look and sets that flag on the matching entry, and a long tap opens
 * SinglePhotoInParagraphSelectModeActivity at the grid position. getView rebuilds each recycled
 * row's look from the same flag. Thumbnails come from the local file when it exists and from the
 * photo's url otherwise, and entries are matched by path or, for photos without one, by url.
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
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.property.PropertyScreen;
import com.welreto.triary.ui.SinglePhotoInParagraphSelectModeActivity;
import com.welreto.triary.ui.StoreObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AllPhotoGridViewParagraphAdapter extends BaseAdapter {

    private static final String LOG_TAG = "CopyOfAllPhotoGridViewParagraphAdapter";

    private LayoutInflater mLayoutInflater = null;
    private List<PhotoObj> mPhotoList = null;
    private Context mContext = null;
    private int mAlbumPosition = -1;

	ImageLoader mImageLoader = ImageLoader.getInstance();

    public AllPhotoGridViewParagraphAdapter(Context context, List<PhotoObj> photoList) {
        mLayoutInflater = LayoutInflater.from(context);
        // The list is kept by reference, so later changes the caller makes to it show through
        // getCount and getView.
        mPhotoList = photoList;
        mContext = context;
    }

    public int getCount() {
        return mPhotoList.size();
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
		
        // Resets the selected look a recycled row may carry before it is re-applied below; the
        // click handler's toggle reads this background.
        convertView.setBackgroundResource(0);
        viewHolder.imagebutton_thumbnail.setAlpha((float) 1.0);
        viewHolder.imagebutton_thumbnail.setTag(convertView);
        viewHolder.imagebutton_thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View layout = (View) v.getTag();

                Log.i(LOG_TAG, "Check position:" + position);
                PhotoObj photoObj = mPhotoList.get(position);

				if (StoreObject.ChoosePhotoList == null) {
					StoreObject.ChoosePhotoList = new ArrayList<PhotoObj>();
				}
				
                // Selecting and deselecting both look the entry up in ChoosePhotoList, and leave
                // the list alone if no entry matches.
                if (layout.getBackground() == null) {
                    layout.setBackgroundResource(R.color.accent);
                    v.setAlpha((float) 0.8);
                    int idx = containPhotoInList(StoreObject.ChoosePhotoList, photoObj);
                    if (idx >= 0) {
                        // Clearing bRemoveFlag marks the entry as kept; entries are never added or
                        // removed here, so the logged size stays the same across taps.
                        StoreObject.ChoosePhotoList.get(idx).bRemoveFlag = false;
                    }
                } else {
                    layout.setBackgroundResource(0);
                    v.setAlpha((float) 1.0);
                    int idx = containPhotoInList(StoreObject.ChoosePhotoList, photoObj);
                    if (idx >= 0) {
                        // Setting bRemoveFlag keeps the entry in the list but shows it unselected
                        // on the next getView.
                        StoreObject.ChoosePhotoList.get(idx).bRemoveFlag = true;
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
                intent.setClass(mContext, SinglePhotoInParagraphSelectModeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("idx", position);
                // Only the grid position is passed, as idx; no album index goes with it.
                intent.putExtras(bundle);
                mContext.startActivity(intent);

                return true;
            }
        });

        final PhotoObj photoObj = mPhotoList.get(position);
        if (StoreObject.ChoosePhotoList != null) {
            // The photo's entry in the shared list, if any, decides. bRemoveFlag false means
            // shown as selected.
            int idx = containPhotoInList(StoreObject.ChoosePhotoList, photoObj);
            if (idx >= 0 && StoreObject.ChoosePhotoList.get(idx).bRemoveFlag == false) {
                convertView.setBackgroundResource(R.color.accent);
                viewHolder.imagebutton_thumbnail.setAlpha((float) 0.8);
            }
        }

		// The button's size is fixed to the grid cell size through its layout params, matching the
		// resize below.
		viewHolder.imagebutton_thumbnail.getLayoutParams().width = PropertyScreen.AllPhotoGridWidth;
		viewHolder.imagebutton_thumbnail.getLayoutParams().height =  PropertyScreen.AllPhotoGridHeight;		
        File imgFile = new File(photoObj.path);
		// A photo whose path names no existing file is loaded from its url instead, so a photo
		// that exists only remotely still gets a thumbnail.
		if(imgFile.exists()){
		    Picasso.with(mContext).load("file://" + photoObj.path)
			    .resize(PropertyScreen.AllPhotoGridWidth, PropertyScreen.AllPhotoGridHeight)
                .centerCrop().into(viewHolder.imagebutton_thumbnail);
		} else {
			Picasso.with(mContext).load(photoObj.url)
					.resize(PropertyScreen.AllPhotoGridWidth, PropertyScreen.AllPhotoGridHeight)
					.centerCrop().into(viewHolder.imagebutton_thumbnail);
		}
        return convertView;
    }

    /**
     * Matches by path, or by url for a remote photo without a local path, as the grid shows it.
     * Returns -1 when nothing matches.
     */
    private int containPhotoInList(List<PhotoObj> photoObjList, final PhotoObj photoObj) {
        for (int i=0; i<photoObjList.size(); i++) {
            // The key comes from the photo passed in. With a non-empty path p, only an entry whose
            // path is p matches. With a null or empty path, the first entry whose url equals the
            // photo's url matches, and that url must then be non-null.
            if (photoObj.path != null && !photoObj.path.isEmpty() ? photoObj.path.equals(photoObjList.get(i).path)
                    : photoObj.url.equals(photoObjList.get(i).url)) {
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
