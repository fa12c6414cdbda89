package com.welreto.triary.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.welreto.triary.R;
import com.welreto.triary.viewdefine.SingleSelectPhotoAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pages through the photos of one album (StoreObject.ChooseAlbumList[albumPosition]) starting at
 * photo idx, each page with the check box that adds it to or removes it from ChoosePhotoList.
 * Started by a long press in AllPhotoGridViewAdapter.
 */
public class SinglePhotoInSelectModeActivity extends Activity{
	
	private static final String LOG_TAG = "PhotoInSelectMode";

	private ViewPager mViewPager;
	
	private Context mContext = null;
	private int currentViewPosition = 0;
	private int mAlbumPosition = 0;
	public ImageLoader mImageLoader;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras. A missing "idx" key gives position 0.
		currentViewPosition = this.getIntent().getExtras().getInt("idx");
		mAlbumPosition = this.getIntent().getExtras().getInt("albumPosition");

		mContext = this;
		setContentView(R.layout.singleselectphoto);
		initView();
	}
	
	private void initView() {
		mViewPager = (ViewPager) findViewById(R.id.singlephoto_pager);
		
		Log.i(LOG_TAG, "currentViewPosition: " + currentViewPosition);
		
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The pages come from the album that AllPhotoInAlbumActivity shows, whose photoList its
		// task has been filling.
		SingleSelectPhotoAdapter adapter = new SingleSelectPhotoAdapter(mContext, StoreObject.ChooseAlbumList.get(mAlbumPosition));
		mViewPager.setAdapter(adapter);

		// Called after setAdapter so the requested position can take effect.
		mViewPager.setCurrentItem(currentViewPosition);
	}
}
