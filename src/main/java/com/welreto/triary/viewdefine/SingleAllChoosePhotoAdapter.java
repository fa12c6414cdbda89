/*
 * Pages through photos, one zoomable PhotoView per page, with an "n / total" counter and a check
 * box that adds the photo to or removes it from the shared StoreObject.ChoosePhotoList. Photos are
 * matched by path, so two PhotoObj with the same path count as one. Each page's check box starts
 * from whether its photo is in that list when the page is created.
 */
package com.welreto.triary.viewdefine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.engine.AlbumObj;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.ui.StoreObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class SingleAllChoosePhotoAdapter extends PagerAdapter {
    private static final String LOG_TAG = "SingleAllChoosePhotoAdapter";
    private LayoutInflater mLayoutInflater = null;
    private AlbumObj mAlbumObj = null;
    private Context mContext = null;
    private ImageLoader mImageLoader;

    public SingleAllChoosePhotoAdapter(Context context) {
        // The pages are the photos chosen now; unchecking one takes it out of ChoosePhotoList but
        // keeps its page.
        mAlbumObj = new AlbumObj();
        // ChoosePhotoList must be non-null here, since the ArrayList copy constructor throws on
        // null.
        mAlbumObj.photoList = new ArrayList<PhotoObj>(StoreObject.ChoosePhotoList);
        mImageLoader = null;
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);

    }

    @Override
    public int getCount() {
        return mAlbumObj.photoList.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View view = mLayoutInflater.inflate(R.layout.singlephotoitem, null);
        final PhotoView photoView = (PhotoView) view.findViewById(R.id.singlephoto_photoview);
        final TextView indexView = (TextView) view.findViewById(R.id.singlephoto_tvnum);
        // position is zero-based, so the first of 4 pages reads "1 / 4".
        indexView.setText((position + 1) + " / " + mAlbumObj.photoList.size());
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.singlephoto_cb);
        // The listener is attached before setChecked below, so setting the initial state can run
        // it; for a listed photo it finds the path already present and adds nothing.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(LOG_TAG, "Check position:" +position);
                PhotoObj photoObj = mAlbumObj.photoList.get(position);

                int idx;
                // A null shared list is replaced by an empty one before it is searched or changed.
                if (StoreObject.ChoosePhotoList == null) {
                    StoreObject.ChoosePhotoList = new ArrayList<PhotoObj>();
                }
                // Checking adds the photo only when no listed photo has the same path, and
                // unchecking removes the first match, so this page adds no duplicates.
                if (isChecked) {
                    idx = containPhotoInList(StoreObject.ChoosePhotoList, photoObj);
                    if (idx == -1) {
                        Log.i(LOG_TAG, "Check photo path: " + photoObj.path);
                        StoreObject.ChoosePhotoList.add(photoObj);
                    }
                } else {
                    idx = containPhotoInList(StoreObject.ChoosePhotoList, photoObj);
                    if (idx >= 0) {
                        StoreObject.ChoosePhotoList.remove(idx);
                    }
                }
                Log.i(LOG_TAG, "StoreObject.ChoosePhotoList size: " + StoreObject.ChoosePhotoList.size());
            }
        });

        if (StoreObject.ChoosePhotoList != null) {
            if (containPhotoInList(StoreObject.ChoosePhotoList, mAlbumObj.photoList.get(position)) >= 0) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        } else {
            checkBox.setChecked(false);
        }

        String url = mAlbumObj.photoList.get(position).path;
        Bitmap bitmap= BitmapFactory.decodeFile(url);
        photoView.setImageBitmap(bitmap);

        ImageLoader.getInstance()
                .displayImage("file://" + url, photoView);


        ((ViewPager) container).addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem for this page.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Linear search by path equality, returning the first matching index or -1; e.g. path "b" in
     * [a, b, b] gives 1.
     */
    private int containPhotoInList(List<PhotoObj> photoObjList, PhotoObj photoObj) {
        for (int i = 0; i < photoObjList.size(); i++) {
            if (photoObj.path.equals(photoObjList.get(i).path)) {
                return i;
            }
        }

        return -1;
    }
}
