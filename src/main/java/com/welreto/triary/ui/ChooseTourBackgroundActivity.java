package com.welreto.triary.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.GridView;

import com.welreto.triary.R;
import com.welreto.triary.property.PropertyScreen;
import com.welreto.triary.viewdefine.AllPhotoInTourAdapter;
import com.welreto.triary.webctl.ParagraphsObj;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of every photo in the tour being edited (StoreObject.ParagraphList). Tapping one returns
 * it to AddTourPage as the cover: result 1 (AddTourPage.BACKGROUND_CHOOSE) with the PhotoObj in
 * extra "cover_photo", set by AllPhotoInTourAdapter. Up or Back returns result 0, which changes
 * nothing.
 */
public class ChooseTourBackgroundActivity extends AppCompatActivity {

	private GridView mGvAll = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);  ///assign the UP button
			ab.setTitle(R.string.choose_tour_cover);
		}
		setContentView(R.layout.choose_tour_background);
		initView();
	}

	private void initView() {
		mGvAll = (GridView) findViewById(R.id.choose_tour_background_gridview);
		mGvAll.setNumColumns(PropertyScreen.ChooseBackgroundNumPerLine);
		// A tour without paragraphs has no list yet; it shows an empty grid.
		List<ParagraphsObj> paragraphs = StoreObject.ParagraphList;
		if (paragraphs == null) {
			paragraphs = new ArrayList<ParagraphsObj>();
		}
		mGvAll.setAdapter(new AllPhotoInTourAdapter(this, this, paragraphs));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			bHandled = true;
			break;
		default:
			break;
		}
		return bHandled;
	}
}
