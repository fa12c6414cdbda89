/*
 * Flattens the photos of every given paragraph into one list and shows them as a grid of thumbnail
 * buttons. The constructor builds that list once, so photos added to the paragraphs later do not
 * reach the grid. getView loads each thumbnail with Picasso, from the local file when it exists
 * and from the photo's url otherwise, cropped to the grid cell size from PropertyScreen. Tapping a
 * thumbnail returns that photo to the caller as the "cover_photo" extra with result code
 * AddTourPage.BACKGROUND_CHOOSE and finishes the activity.
 */
package com.welreto.triary.viewdefine;

import android.app.Activity;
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
import com.welreto.triary.view.AddTourPage;
import com.welreto.triary.webctl.ParagraphsObj;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AllPhotoInTourAdapter extends BaseAdapter {
    private static final String LOG_TAG = "AllPhotoInTourAdapter";
    private LayoutInflater mLayoutInflater = null;
    /**
     * Photos in paragraph order, then in each paragraph's own order; getCount and getView index
     * into it.
     */
    private List<PhotoObj> mPhotoList = null;
    /**
     * Receives the chosen photo as its result and is finished on tap.
     */
    private Activity mActivity = null;
    private Context mContext = null;

    public static class ViewHolder {
        public ImageButton imagebutton_thumbnail;
    }

    public AllPhotoInTourAdapter(Activity activity, Context context, List<ParagraphsObj> paragraphsList) {
        mActivity = activity;
        mLayoutInflater = LayoutInflater.from(context);

        mPhotoList = new ArrayList<>();
        mContext = context;
        // Paragraphs with a null photo list are skipped; e.g. paragraphs holding 2, none and 3
        // photos give a grid of 5.
        for (int i = 0; i < paragraphsList.size(); i++) {
            if (paragraphsList.get(i).photoObjList !=null) {
                for (int j = 0; j < paragraphsList.get(i).photoObjList.size(); j++) {
                    mPhotoList.add(paragraphsList.get(i).photoObjList.get(j));
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mPhotoList.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A fresh view is inflated only when none is offered for reuse; reused views carry their
        // ViewHolder in the tag, so findViewById runs once per view.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.choose_background_grid_item, null);
            viewHolder.imagebutton_thumbnail = (ImageButton)convertView.findViewById(R.id.choose_background_gridimage);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // The local path decides the source: the file is loaded directly only when it exists
        // there, otherwise the remote url is used.
        File localFile = new File(mPhotoList.get(position).path);

        if (localFile.exists()) {
            Log.i(LOG_TAG, "Use local file.");
            Picasso.with(mContext)
                    .load("file://" + mPhotoList.get(position).path)
                    .resize(PropertyScreen.AllPhotoGridWidth, PropertyScreen.AllPhotoGridHeight)
                    .centerCrop()
                    .into(viewHolder.imagebutton_thumbnail);
        } else {
            Log.i(LOG_TAG, "Use http url file: " + mPhotoList.get(position).url);
            Picasso.with(mContext)
                    .load(mPhotoList.get(position).url)
                    .resize(PropertyScreen.AllPhotoGridWidth, PropertyScreen.AllPhotoGridHeight)
                    .centerCrop()
                    .into(viewHolder.imagebutton_thumbnail);
        }
        // The listener is set on every bind so a reused button acts for its current position.
        viewHolder.imagebutton_thumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent data = new Intent();
                Bundle extras = new Bundle();
                // The cast to Serializable fails at run time unless PhotoObj implements it.
                extras.putSerializable("cover_photo", (Serializable) mPhotoList.get(position));

                data.putExtras(extras);
                mActivity.setResult(AddTourPage.BACKGROUND_CHOOSE, data);
                mActivity.finish();

            }
        });
        return convertView;
    }

}
