/*
 * Shows the photos in StoreObject.ChoosePhotoList as a grid and lets the user drop some of them by
 * setting each photo's bRemoveFlag. The done menu item removes every flagged photo from the shared
 * list, while Up clears all flags and leaves the list unchanged; both then finish.
 */
package com.welreto.triary.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import com.welreto.triary.R;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.viewdefine.AllPhotoGridViewParagraphAdapter;

import java.util.List;

public class AllPhotoInParagraphActivity extends AppCompatActivity {

	private static final String LOG_TAG = "AllPhotoInParaAct";

	private Context mContext = null;
	/**
	 * The same list object as StoreObject.ChoosePhotoList, not a copy, so removals made on done
	 * change the list this grid shows.
	 */
	private List<PhotoObj> mPhotoList = null;
	private GridView mGvAll = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);  ///assign the UP button
			ab.setTitle(R.string.add_paragraph_ab_title);
		}
		mPhotoList = StoreObject.ChoosePhotoList;
		setContentView(R.layout.allphoto);
		initView();
	}

	private void initView() {
		mGvAll = (GridView) findViewById(R.id.allphoto_gridview);
		// fillPhotoGrid runs here and again in onResume, so on first start the adapter is built
		// twice.
		fillPhotoGrid();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_all_photo_in_para, menu);
		return true;
	}

	private void fillPhotoGrid() {
		AllPhotoGridViewParagraphAdapter adapter = new AllPhotoGridViewParagraphAdapter(mContext, mPhotoList);
		mGvAll.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			/////reset the flag to false
			for (int i = 0; i < StoreObject.ChoosePhotoList.size(); i++) {
				// Clearing the flags keeps marks the user backed out of from carrying over to the
				// next visit.
				if (StoreObject.ChoosePhotoList.get(i).bRemoveFlag) {
					StoreObject.ChoosePhotoList.get(i).bRemoveFlag = false;
				}
			}
            finish();
			bHandled = true;
			break;
		case R.id.all_photo_in_para_done:
			///remove all the bRemoveFlag is true photos
			int size = StoreObject.ChoosePhotoList.size();
			// Walks from the end so that removing index i does not shift the indexes still to be
			// checked. Example: in a list of 4 with flags on 1 and 2, index 2 is removed first,
			// then index 1.
			for (int i = size - 1; i >= 0; i--) {
				if (StoreObject.ChoosePhotoList.get(i).bRemoveFlag) {
					StoreObject.ChoosePhotoList.remove(i);
				}
			}
            finish();
			bHandled = true;
			break;
		default:
			break;
		}
		return bHandled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "onResume");
		fillPhotoGrid();
	}
}
