package com.welreto.triary.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.welreto.triary.R;
import com.welreto.triary.viewdefine.SingleSelectPhotoAdapter;

/**
 * Pages through the photos of one album (StoreObject.ChooseAlbumList[albumPosition]) starting at
 * photo idx, each page with the check box that adds it to or removes it from ChoosePhotoList.
 * Started by a long press in AllPhotoGridViewAdapter.
 */
public class SinglePhotoInSelectModeActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.singleselectphoto);

		// The pages come from the album that AllPhotoInAlbumActivity shows, whose photoList its
		// task has been filling.
		ViewPager viewPager = (ViewPager) findViewById(R.id.singlephoto_pager);
		viewPager.setAdapter(new SingleSelectPhotoAdapter(this,
				StoreObject.ChooseAlbumList.get(getIntent().getExtras().getInt("albumPosition"))));
		// Called after setAdapter so the requested position can take effect.
		viewPager.setCurrentItem(getIntent().getExtras().getInt("idx"));
	}
}
