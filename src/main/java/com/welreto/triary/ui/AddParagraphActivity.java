/*
 * Lets the user create a new paragraph or edit one already held in the shared
 * StoreObject.ParagraphList, with a comment, a photo selection, a date and time, and a place.
 * onCreate picks the mode from the para_uuid extra. initView then wires the buttons and pickers,
 * checkModifyMode loads an existing paragraph, and fillContent draws the photo strip; fillContent
 * runs again on each resume so photos changed in other screens appear. The photo selection is
 * shared through the static StoreObject.ChoosePhotoList, while the datetime, date and time fields
 * hold the chosen moment as day plus time. The done action writes the form into the paragraph,
 * appends a new one to the list, returns its id to the caller and clears the shared selection;
 * leaving by the up button also clears it.
 */
package com.welreto.triary.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.welreto.triary.R;
import com.welreto.triary.config.SettingsPreference;
import com.welreto.triary.engine.GooglePOIData;
import com.welreto.triary.engine.PhotoObj;
import com.welreto.triary.property.PropertyScreen;
import com.welreto.triary.util.DateHandler;
import com.welreto.triary.view.AddTourPage;
import com.welreto.triary.webctl.ParagraphsObj;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * One screen serves both adding and editing; which one it is gets decided once in onCreate and is
 * held in mUuid, mPara and mModifyFlag.
 */
public class AddParagraphActivity extends AppCompatActivity {

    private static final String LOG_TAG = "AddParagraphActivity";
    private LinearLayout mLlGallery = null;
    private EditText mEtComment = null;
    /**
     * These values equal the item indexes in the location dialog and are also sent to
     * LocationActivity under the type key.
     */
    public static final int CHOOSE_BY_CURRENT_LOCATION = 0;
    public static final int CHOOSE_BY_PHOTO = 1;
    private Button mTvDate = null;
    private Button mTvTime = null;
    private Button mBtnLocation = null;
    /**
     * Marker value for mUuid meaning no existing paragraph was asked for, so the screen creates a
     * new one.
     */
    private static final String UUID_DEFAULT = "default";
    private DatePickerDialog datePickerDialog = null;
    private TimePickerDialog timePickerDialog = null;

    /**
     * Chosen moment in epoch milliseconds; after initView it equals date plus time, and every
     * picker, load and photo date keeps that sum in step. It is -1 only before initView runs.
     */
    private long datetime = -1;
    /**
     * Start of the chosen day in milliseconds, found by formatting a moment to a day string and
     * parsing that string back.
     */
    private long date = -1;
    /**
     * Offset from the day start to the chosen clock time, e.g. 52,200,000 for 14:30.
     */
    private long time = -1;


    /**
     * Place shown on the location button and saved into the paragraph; stays null until it is
     * loaded from the paragraph or returned by LocationActivity.
     */
    private GooglePOIData mGooglePoiData = null;
    private Context mContext = null;
    /**
     * Id of the paragraph to edit, or UUID_DEFAULT for a new one; after done it holds the saved
     * paragraph's id.
     */
    private String mUuid = UUID_DEFAULT;
    /**
     * Paragraph the form writes into: a new object in add mode, the list element itself in modify
     * mode.
     */
    private ParagraphsObj mPara = null;
    /**
     * True only when the requested id matched an entry in StoreObject.ParagraphList; it stops done
     * from appending that paragraph a second time.
     */
    private boolean mModifyFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enter animation is set at creation; onPause sets the matching exit animation.
        overridePendingTransition(R.anim.down_slide_in, R.anim.center);
        ActionBar ab = getSupportActionBar();
        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.add_paragraph_ab_title);
        }

        mContext = this;


        // A missing extras bundle and a missing para_uuid key both leave the default marker, so
        // the screen starts in add mode.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mUuid = bundle.getString("para_uuid");
            if (mUuid == null) {
                mUuid = UUID_DEFAULT;
            }
        }

        if (!mUuid.equals(UUID_DEFAULT)) {
            // The loop does not stop at the first match, so if two paragraphs shared an id the
            // last one would be edited.
            for (ParagraphsObj para : StoreObject.ParagraphList) {
                if (para.unique_id.equals(mUuid)) {
                    mPara = para;
                    mModifyFlag = true;
                }
            }
        } else {
            mPara = new ParagraphsObj();
        }


        // The layout must be set before initView, whose findViewById calls would otherwise find
        // nothing.
        setContentView(R.layout.addparagraph);
        initView();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_paragraph, menu);
        return true;
    }

    /**
     * Looks up the views and builds both picker dialogs, then runs checkModifyMode and fillContent
     * in that order, so a loaded paragraph's moment is set first and the earliest photo date, if
     * there is one, overrides it.
     */
    public void initView() {
        // AddParagraph : gallery
        mLlGallery = (LinearLayout) findViewById(R.id.addparagraph_gallery);
        // add-paragraph-comment region
        mEtComment = (EditText) findViewById(R.id.addparagraph_comment);


        // Start from the current moment, split into its day and time like checkModifyMode, so either
        // picker alone keeps the other part; checkModifyMode and fillContent may replace it before
        // the screen shows.
        datetime = DateHandler.getCurrentDateByMs();
        // Example: at 14:30 local time, date becomes that day's midnight and time becomes
        // 52,200,000 ms.
        date = DateHandler.strWithoutTimeConvertToMs(DateHandler.convertMillisToDateWithoutTimeFormat(datetime));
        time = datetime - date;
        mTvDate = (Button) findViewById(R.id.addparagraph_date);
        mTvDate.setOnClickListener(addParagraphViewListener);
        mTvDate.setText(DateHandler.convertMillisToDateWithoutTimeFormat(datetime));
        mTvTime = (Button) findViewById(R.id.addparagraph_time);
        mTvTime.setOnClickListener(addParagraphViewListener);
        mTvTime.setText(DateHandler.convertMillisToOnlyTimeFormat(datetime));
        mBtnLocation = (Button) findViewById(R.id.addparagraph_chooselocation);
        mBtnLocation.setOnClickListener(addParagraphViewListener);

        // Both dialogs open on the current day and time when first shown; each listener moves its
        // own dialog to the picked value, so later openings start from it.
        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear from the picker counts from 0, so March arrives as 2 and is passed
                // as 3 to build the day string.
                String str = DateHandler.normalizeDateFormat(year, monthOfYear + 1, dayOfMonth);
                mTvDate.setText(str);
                // Only the day part changes; the earlier time offset is kept and added back, so
                // datetime stays date plus time.
                date = DateHandler.strWithoutTimeConvertToMs(str);
                datetime = date + time;
                Log.i(LOG_TAG, "set time: " + DateHandler.convertMillisToDateWithTimeFormat(datetime));
                datePickerDialog.updateDate(year, monthOfYear, dayOfMonth);
            }

        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        timePickerDialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener()
        {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                mTvTime.setText(DateHandler.normalizeTimeFormat(hourOfDay, minute));
                // The picked clock time is parsed on the fixed day 1970-01-01, and the parse of
                // midnight on that day is subtracted below. This leaves a plain offset in ms
                // whatever zone offset the parser applies. Example: 14:30 gives 14*3,600,000 +
                // 30*60,000 = 52,200,000.
                time = DateHandler.strWithTimeConvertToMs2("1970-01-01," + DateHandler.normalizeTimeFormat(hourOfDay, minute));
                long defaulttime = DateHandler.strWithTimeConvertToMs2("1970-01-01,00:00");
                Log.i(LOG_TAG, "time1: " + time);
                time -= defaulttime;
                Log.i(LOG_TAG, "time2: " + time);
                Log.i(LOG_TAG, "defaulttime: " + defaulttime);
                // Recombined with the current day so that datetime stays date plus time.
                datetime = date + time;
                timePickerDialog.updateTime(hourOfDay, minute);
                Log.i(LOG_TAG, "set time: " + DateHandler.convertMillisToDateWithTimeFormat(datetime));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);

        // Order matters: checkModifyMode sets the saved moment and place first, then fillContent
        // draws the photos and may replace the moment with the earliest photo date.
        checkModifyMode();
        fillContent();
    }

    /**
     * In modify mode, loads the comment, photo selection, moment and place from mPara; in add mode
     * it changes nothing, so the current moment set by initView stays.
     */
    private void checkModifyMode() {
        if (!mUuid.equals(UUID_DEFAULT)) {
            mEtComment.setText(mPara.comment);
            // A copy of the paragraph's list becomes the shared selection, so photo changes made
            // from here reach mPara.photoObjList only when done saves them.
            StoreObject.ChoosePhotoList = mPara.photoObjList == null ? null : new ArrayList<PhotoObj>(mPara.photoObjList);
            datetime = mPara.timestampspan;
            Log.i(LOG_TAG, "mPara.timestampspan: " + mPara.timestampspan);
            String sDate = DateHandler.convertMillisToDateWithoutTimeFormat(datetime);
            date = DateHandler.strWithoutTimeConvertToMs(sDate);
            // time becomes the part of the saved moment past midnight of its day, found by
            // subtracting the day start from the full value.
            time = datetime;
            time = time - date;
            mTvDate.setText(DateHandler.convertMillisToDateWithoutTimeFormat(datetime));
            mTvTime.setText(DateHandler.convertMillisToOnlyTimeFormat(datetime));
            Log.i(LOG_TAG, "mTvDate: " + DateHandler.convertMillisToDateWithoutTimeFormat(datetime));
            Log.i(LOG_TAG, "mTvTime: " + DateHandler.convertMillisToOnlyTimeFormat(datetime));
            // The place is read only here; a place chosen later in LocationActivity replaces it in
            // onActivityResult.
            mGooglePoiData = mPara.place;
        }
    }

    /**
     * Rebuilds the whole gallery from StoreObject.ChoosePhotoList and then appends the add-photo
     * button. It is called from initView and again from every onResume, which also runs right
     * after onCreate, so the removeAllViews at the start is what stops tiles from doubling.
     */
    private void fillContent() {
        mLlGallery.removeAllViews();
        // Boxed so that null can mean no photo has been looked at yet, separate from -1, which
        // means a photo without a date.
        Long ldate = null;
        if (StoreObject.ChoosePhotoList != null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            for (int i = 0; i < StoreObject.ChoosePhotoList.size(); i++) {
                Log.i(LOG_TAG, "Choose path: " + StoreObject.ChoosePhotoList.get(i).path);
                Log.i(LOG_TAG, "Choose url: " + StoreObject.ChoosePhotoList.get(i).url);
                Log.i(LOG_TAG, "LATITUDE: " + StoreObject.ChoosePhotoList.get(i).latitude);
                FrameLayout rl = (FrameLayout) inflater.inflate(R.layout.photo_select_list, null);
                ImageButton mainib = (ImageButton) rl.findViewById(R.id.photoselect_image);
                mainib.setBackgroundResource(R.drawable.tourbackground);
                // Every tile takes the grid size from PropertyScreen, and Picasso resizes and
                // crops each image to that same size.
                mainib.getLayoutParams().width = PropertyScreen.AllPhotoGridWidth;
                mainib.getLayoutParams().height = PropertyScreen.AllPhotoGridHeight;

                // A non-empty local path is preferred over the url; when the path is set but the
                // file is gone, nothing loads and the tile keeps its tourbackground.
                if (StoreObject.ChoosePhotoList.get(i).path != null && !StoreObject.ChoosePhotoList.get(i).path.isEmpty()) {
                    Log.i(LOG_TAG, "use path: " + StoreObject.ChoosePhotoList.get(i).path);
                    File file = new File(StoreObject.ChoosePhotoList.get(i).path);
                    if (file.exists()) {
                        Picasso.with(mContext).load("file://" +
                                StoreObject.ChoosePhotoList.get(i).path)
                                .resize(PropertyScreen.AllPhotoGridWidth, PropertyScreen.AllPhotoGridHeight).centerCrop().into(mainib);
                    }
                } else {
                    Log.i(LOG_TAG, "use url: " + StoreObject.ChoosePhotoList.get(i).url);
                    Picasso.with(mContext).load(StoreObject.ChoosePhotoList.get(i).url)
                            .resize(PropertyScreen.AllPhotoGridWidth, PropertyScreen.AllPhotoGridHeight).centerCrop().into(mainib);
                }
                // Tapping any tile opens AllPhotoInParagraphActivity with no extras; which tile
                // was tapped is not passed on.
                mainib.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(AddParagraphActivity.this, AllPhotoInParagraphActivity.class);
                        mContext.startActivity(intent);
                    }
                });
                mLlGallery.addView(rl);
                // Keeps the earliest dateTaken among the selected photos; -1 (no date) gives way
                // to any real date.
                if (ldate == null || ldate == -1) {
                    ldate = StoreObject.ChoosePhotoList.get(i).dateTaken;
                } else {
                    // Example: dateTaken values -1, 500, 300 take ldate from -1 to 500, and this
                    // check then lowers it to 300; a later -1 is skipped.
                    if (StoreObject.ChoosePhotoList.get(i).dateTaken != -1 && ldate > StoreObject.ChoosePhotoList.get(i).dateTaken) {
                        ldate = StoreObject.ChoosePhotoList.get(i).dateTaken;
                    }
                }
            }
        }

        // -1 here means no photo has a date; otherwise the earliest photo date replaces the
        // shown and stored date and time, including one picked by hand before the last resume.
        if (ldate != null && ldate != -1) {
            mTvDate.setText(DateHandler.convertMillisToDateWithoutTimeFormat(ldate));
            mTvTime.setText(DateHandler.convertMillisToOnlyTimeFormat(ldate));
            // All three fields are reset from the photo date, so datetime again equals date plus
            // time.
            datetime = ldate;
            date = DateHandler.strWithoutTimeConvertToMs(DateHandler.convertMillisToDateWithoutTimeFormat(ldate));
            time = datetime - date;

            Log.i(LOG_TAG, "datetime: " + datetime);
            Log.i(LOG_TAG, "date: " + date);
            Log.i(LOG_TAG, "time: " + time);
        }

        // The add-photo button is created afresh on each call and always sits after the photo
        // tiles. It opens AlbumListActivity, and any change made to ChoosePhotoList meanwhile is
        // drawn when this screen resumes and fillContent runs again.
        ImageButton img = new ImageButton(mContext);
        mLlGallery.addView(img);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_action_new_picture);
        // Resource 0 removes the default button background, leaving only the icon.
        img.setBackgroundResource(0);
        img.setAdjustViewBounds(true);
        img.setImageDrawable(drawable);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AddParagraphActivity.this, AlbumListActivity.class);
                startActivity(intent);
            }
        });


        // A place with an empty name leaves the button's default label in place.
        if (mGooglePoiData != null && !mGooglePoiData.name.equals("")) {
            mBtnLocation.setText(mGooglePoiData.name);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.i(LOG_TAG, "onResume");
        // Redraws after returning from the album, photo or location screens, and also once right
        // after the initView draw on first start.
        fillContent();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only logs; all redrawing is done in onResume.
        Log.i(LOG_TAG, "onRestart");
    }

    /**
     * Routes the date, time and location buttons by view id; the date and time buttons just show
     * the dialogs built in initView.
     */
    private View.OnClickListener addParagraphViewListener = new View.OnClickListener() {

        public void onClick(View v) {
            switch (v.getId()) {
                // Date
                case R.id.addparagraph_date:
                    datePickerDialog.show();
                    break;
                case R.id.addparagraph_time:
                    timePickerDialog.show();
                    break;
                case R.id.addparagraph_chooselocation:
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // The order here must match CHOOSE_BY_CURRENT_LOCATION (0) and CHOOSE_BY_PHOTO
                    // (1), because the dialog hands back the index of the tapped item.
                    String[] selections = {mContext.getResources().getString(R.string.by_current_location), mContext.getResources().getString(R.string.by_photo)};
                    builder.setItems(selections, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case CHOOSE_BY_CURRENT_LOCATION: {
                                    Intent intent = new Intent();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("type", CHOOSE_BY_CURRENT_LOCATION);
                                    intent.putExtras(bundle);
                                    intent.setClass(AddParagraphActivity.this, LocationActivity.class);
                                    // Request code 0 is used for both location routes, and
                                    // onActivityResult does not tell them apart.
                                    startActivityForResult(intent, 0);
                                    break;
                                }
                                case CHOOSE_BY_PHOTO:
                                    Log.i(LOG_TAG, "By photo.");
                                    // Only a null selection shows this hint; an empty list goes on
                                    // to the search below and ends in the no-location message.
                                    if (StoreObject.ChoosePhotoList == null) {
                                        Log.i(LOG_TAG, "ChoosePhotoList is null.");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                        builder.setMessage(R.string.please_choose_photo);
                                        builder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        });
                                        builder.show();
                                    } else {
                                        Log.i(LOG_TAG, "Find location by photo.");

                                        // get the location
                                        double latitude = -1.0;
                                        double longitude = -1.0;
                                        // The search starts with -1 coordinates and the flag
                                        // false; the flag, not these values, decides whether a
                                        // location was found.
                                        boolean bGetLocation = false;
                                        for (int j = 0; j < StoreObject.ChoosePhotoList.size(); j++) {
                                            // Only the first photo with both latitude and
                                            // longitude is used; 0 (none in the media store) and
                                            // -1 (unset) count as no location, while other
                                            // negative values lie west or south.
                                            if (StoreObject.ChoosePhotoList.get(j).latitude != 0 && StoreObject.ChoosePhotoList.get(j).latitude != -1
                                                    && StoreObject.ChoosePhotoList.get(j).longtitude != 0 && StoreObject.ChoosePhotoList.get(j).longtitude != -1) {
                                                latitude = StoreObject.ChoosePhotoList.get(j).latitude;
                                                longitude = StoreObject.ChoosePhotoList.get(j).longtitude;
                                                bGetLocation = true;
                                                break;
                                            }
                                        }

                                        if (bGetLocation) {
                                            Intent intent = new Intent();
                                            Bundle bundle = new Bundle();
                                            bundle.putDouble("latitude", latitude);
                                            bundle.putDouble("longtitude", longitude);
                                            bundle.putInt("type", CHOOSE_BY_PHOTO);
                                            intent.putExtras(bundle);
                                            intent.setClass(AddParagraphActivity.this, LocationActivity.class);
                                            startActivityForResult(intent, 0);
                                        } else {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                            builder.setMessage(R.string.you_photo_without_location);
                                            builder.setPositiveButton(R.string.settings_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            });
                                            builder.show();
                                        }
                                    }
                                    break;
                            }
                        }
                    });
                    builder.show();
                    break;
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Up discards the form: the shared selection is cleared so it does not carry into the
            // next opening, mPara is left untouched, and no result is set.
            case android.R.id.home:
                StoreObject.ChoosePhotoList = null;
                finish();
                return true;
            case R.id.addpara_done: {

                // The form is checked before mPara takes its values: in modify mode mPara is the
                // element in ParagraphList, which an emptied form that is discarded must leave as
                // it was.
                ParagraphsObj form = new ParagraphsObj();
                form.comment = mEtComment.getText().toString();
                form.photoObjList = StoreObject.ChoosePhotoList;
                if (checkParagraphModify(form)) {
                    // mUuid is replaced by the paragraph's own id, so the result carries it in add
                    // mode too, where mUuid was still the default marker.
                    mUuid = mPara.unique_id;
                    // The tour id is set only when a tour is loaded; otherwise the paragraph keeps
                    // whatever tourId it had.
                    if (StoreObject.mTourObj != null) {
                        mPara.tourId = StoreObject.mTourObj.id;
                    }

                    // datetime holds whatever was set last: a picker, the saved value or the
                    // earliest photo date.
                    mPara.timestampspan = this.datetime;
                    mPara.comment = form.comment;
                    mPara.photoObjList = form.photoObjList;
                    // Rebuilt from scratch on each save as every photo's path followed by a
                    // semicolon, e.g. a.jpg and b.jpg give a.jpg;b.jpg; and no photos give an
                    // empty string.
                    mPara.localPhotoPath = "";

                    if (mPara.photoObjList != null) {
                        for (int i = 0; i < mPara.photoObjList.size(); i++) {
                            mPara.localPhotoPath = mPara.localPhotoPath + mPara.photoObjList.get(i).path + ";";
                        }
                    }


                    mPara.place = mGooglePoiData;
                    // In modify mode the field updates above are the whole edit; only a new
                    // paragraph is appended.
                    if (!mModifyFlag) {
                        if (StoreObject.ParagraphList == null) {
                            StoreObject.ParagraphList = new ArrayList<ParagraphsObj>();
                        }
                        // The list is created on first use, so saving works even before any
                        // paragraph exists.
                        StoreObject.ParagraphList.add(mPara);
                    }

                    // The selection now lives in mPara.photoObjList, so the shared one is cleared
                    // for the next screen.
                    StoreObject.ChoosePhotoList = null;

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putString("para_uuid", mUuid);

                    intent.putExtras(bundle);
                    // The caller gets UPDATE_PARAGRAPH as the result code and the paragraph id
                    // under para_uuid, the same key onCreate reads.
                    setResult(AddTourPage.UPDATE_PARAGRAPH, intent);

                    finish();
                    return true;
                } else {
                    // Shown when the form has neither text nor photos: continue keeps editing,
                    // while discard finishes with no result and leaves mPara as it was.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(R.string.empty_paragraph_notify);
                    builder.setPositiveButton(R.string.continue_modify, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.show();
                }
            }
            // After the empty-form dialog the done case has no return and falls through to here,
            // so it also returns false.
            default:
                return false;
        }
    }

    /**
     * A paragraph counts as filled when it has a non-empty comment or at least one photo; date,
     * time and place alone do not make it savable.
     */
    private boolean checkParagraphModify(ParagraphsObj para) {
        if (para.comment.equals("") && (para.photoObjList == null || para.photoObjList.size() == 0)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result with data is taken as a chosen place, whatever the request or result code; a
        // result without data leaves the current place.
        if (data != null) {
            mGooglePoiData = (GooglePOIData) data.getSerializableExtra("googlePlaceObj");
            Log.i(LOG_TAG, "googlePoiData: " + mGooglePoiData.name);
            // The session key from settings is attached to the place before it is stored with the
            // paragraph.
            mGooglePoiData.sessionKey = SettingsPreference.getInstance(mContext).getSessionKey();
            mGooglePoiData.dump();
            mBtnLocation.setText(mGooglePoiData.name);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, including when another screen is opened over this one, not only
        // when the screen finishes.
        overridePendingTransition(R.anim.center, R.anim.top_slide_out);
    }
}
