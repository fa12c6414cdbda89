/*
 * Lets the user pick a nearby place and returns it to the caller. Coordinates come from GPS and
 * network location updates when the extra "type" is CHOOSE_BY_CURRENT_LOCATION, or from the
 * "latitude" and "longtitude" extras when it is CHOOSE_BY_PHOTO; -1 marks a coordinate that is not
 * yet known. Once both are known, triggerGetGooglePlace starts GetGooglePlaceThread, which queries
 * getPOIFromGoogle with a widening radius and posts the list to the UpdatePositionList handler.
 * The handler shows the list, and a tap returns the chosen GooglePOIData as the result and
 * finishes the activity. Pressing enter in the search box runs the query again, filtered by the
 * typed name.
 */
package com.welreto.triary.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welreto.triary.R;
import com.welreto.triary.engine.GooglePOIData;
import com.welreto.triary.property.PropertyDefine;
import com.welreto.triary.util.GoogleUtility;
import com.welreto.triary.viewdefine.LocationListAdapter;

import java.util.List;

public class LocationActivity extends AppCompatActivity {
    private static final String LOG_TAG = "LocationActivity";

    private Context                         mContext = null;

    private ListView                        mLvGooglePlaceList = null;
    private List<GooglePOIData>             mGooglePoiList = null;

    private ImageButton                     mBtnBack = null;
    private EditText                        mEtSearch = null;
    private ProgressBar                     mProgressBar = null;

    private GetGooglePlaceThread            mThread = null;
    private LocationListener                mLocationListener = null;
    private LocationManager                 mLocationManager = null;
    /**
     * -1 means unknown; triggerGetGooglePlace starts no search while either coordinate is -1.
     */
    private double                          mLatitude = -1;
    private double                          mLongtitude = -1;
    /**
     * Passed to each search thread as the type argument of getPOIFromGoogle.
     */
    private int                             mType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.down_slide_in, R.anim.center);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.location_ab_title);
        }
        mContext = this;
        setContentView(R.layout.location);

        initView();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // If the extras are missing or carry any other type, the coordinates stay -1 and every
            // search, including a typed one, is skipped.
            if (bundle.getInt("type") == AddParagraphActivity.CHOOSE_BY_CURRENT_LOCATION) {
                mLocationListener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        Log.i(LOG_TAG, "By location");
                        // Each fix from either provider overwrites the coordinates and tries a
                        // search; the first call that finds both set removes the listener.
                        mLatitude = location.getLatitude();
                        mLongtitude = location.getLongitude();

                        Log.i(LOG_TAG, "mLatitude" + String.valueOf(mLatitude));
                        Log.i(LOG_TAG, "mLongtitude" + String.valueOf(mLongtitude));

                        triggerGetGooglePlace(null);
                    }

                    @Override
                    public void onStatusChanged(String s, int i, Bundle bundle) {

                    }

                    @Override
                    public void onProviderEnabled(String s) {

                    }

                    @Override
                    public void onProviderDisabled(String s) {

                    }
                };

                // The same listener is registered for GPS and for network with zero minimum time
                // and distance, so whichever provider reports first supplies the coordinates.
                mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        0, 0, mLocationListener);
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0, 0, mLocationListener);
            } else if (bundle.getInt("type") == AddParagraphActivity.CHOOSE_BY_PHOTO) {
                Log.i(LOG_TAG, "By photo.");
                // A missing extra defaults to -1, which leaves that coordinate unknown and stops
                // the search below from starting.
                mLatitude = bundle.getDouble("latitude", -1);
                mLongtitude = bundle.getDouble("longtitude", -1);
                Log.i(LOG_TAG, "mLatitude" + String.valueOf(mLatitude));
                Log.i(LOG_TAG, "mLongtitude" + String.valueOf(mLongtitude));
                triggerGetGooglePlace(null);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen
            // without setting a result.
            case android.R.id.home:
                finish();
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    public void initView() {
        mLvGooglePlaceList = (ListView) findViewById(R.id.location_list);
        mEtSearch = (EditText) findViewById(R.id.location_search);
        mProgressBar = (ProgressBar) findViewById(R.id.location_progress);

        mEtSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int dummy, KeyEvent event) {
                boolean ret = false;

                // Soft keyboard actions may come without a key event
                if (event == null)
                    return ret;

                Log.i(LOG_TAG, "event: " + event.getKeyCode());
                // Only the enter key starts a search, and it pairs the typed name with the
                // coordinates already known.
                if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Hides the soft keyboard before searching so the result list is not covered.
                    InputMethodManager imm = (InputMethodManager)getSystemService(mContext.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEtSearch.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    String key = mEtSearch.getText().toString();
                    triggerGetGooglePlace(key);

                    ret = true;
                }
                return ret;
            }
        });
    }

    private void triggerGetGooglePlace(String name) {
        // Updates are stopped once a search can start, so later fixes cannot start more search threads.
        if (mLocationManager != null && mLatitude != -1 && mLongtitude != -1)
            mLocationManager.removeUpdates(mLocationListener);

        // When a coordinate is still unknown, the request is dropped rather than queued, so a name
        // typed before the first fix has to be submitted again.
        if (mLatitude == -1 || mLongtitude == -1) {
        } else {
            // Each call starts a new thread and mThread keeps only the latest; earlier threads
            // keep running and still post their own lists.
            mThread = new GetGooglePlaceThread(mContext, mLatitude, mLongtitude, mType, name);
            mThread.start();
        }
    }

    /**
     * Created with the activity on the main thread, so handleMessage touches views on the UI
     * thread. It shows the list the worker sent, and a tap reads that same list.
     */
    private Handler UpdatePositionList = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Hides the progress indicator when a result list arrives.
            mProgressBar.setVisibility(View.GONE);
            // msg.obj is the list built by GetGooglePlaceThread; it is kept in mGooglePoiList so
            // the click listener can index it by the tapped position.
            mGooglePoiList = (List<GooglePOIData>) msg.obj;

            LocationListAdapter adapter = new LocationListAdapter(mContext, mGooglePoiList);
            mLvGooglePlaceList.setAdapter(adapter);
            mLvGooglePlaceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // The caller receives the tapped GooglePOIData under googlePlaceObj with
                    // result code 0.
                    bundle.putSerializable("googlePlaceObj", mGooglePoiList.get(i));
                    intent.putExtras(bundle);
                    setResult(0, intent);
                    finish();
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes both provider registrations if the activity closes before a usable fix arrived.
        if (mLocationManager != null)
            mLocationManager.removeUpdates(mLocationListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Sets the exit transition each time the activity pauses, not only when it finishes.
        overridePendingTransition(R.anim.center, R.anim.top_slide_out);
    }

    /**
     * Copies the coordinates, type and name when it is built, so later location fixes cannot
     * change a search that is already running.
     */
    class GetGooglePlaceThread extends Thread {
        private Context mcontext = null;
        private double mlatitude = -1;
        private double mlongtitude = -1;
        private int mtype = -1;
        private String mname = null;

        public GetGooglePlaceThread(Context context, double latitude, double longtitude, int type, String name) {
            mcontext = context;
            mlatitude = latitude;
            mlongtitude = longtitude;
            mtype = type;
            mname = name;
        }

        @Override
        public void run() {
            // Example: each short result adds one radius step and increments getNum, and the loop
            // stops once getNum exceeds GOOGLE_POI_GET_TIME; if that limit were 2, requests go out
            // at getNum 0, 1, 2 and 3, so there are at most four, the last at GOOGLE_POI_RADIUS
            // plus three steps.
            int radius = PropertyDefine.GOOGLE_POI_RADIUS;
            int getNum = 0;
            List<GooglePOIData> poiList;

            Log.i(LOG_TAG, " + Get google place");

            // Widen the search radius until enough places are found or the retries run out
            while (true) {
                poiList = GoogleUtility.getPOIFromGoogle(           mcontext,
                                                                    mlatitude,
                                                                    mlongtitude,
                                                                    radius,
                                                                    mtype,
                                                                    mname);

                Log.i(LOG_TAG, "radius: " + radius);

                for (int i = 0; i < poiList.size(); i++) {
                    poiList.get(i).dump();
                }

                Log.i(LOG_TAG, " - Get google place: " + poiList.size());

                // Stops once more than GOOGLE_POI_NUM_THRESHOLD places come back or the retries
                // run out; in the second case the last list, however short, is still shown.
                if (poiList.size() > PropertyDefine.GOOGLE_POI_NUM_THRESHOLD || getNum > PropertyDefine.GOOGLE_POI_GET_TIME)
                    break;

                radius += PropertyDefine.GOOGLE_POI_RADIUS_INCREASE;
                getNum++;
            }

            // The final list is posted even when it is empty, so the handler always replaces
            // whatever list is shown.
            fillGooglePlaceList(poiList);
        }

        private void fillGooglePlaceList(List<GooglePOIData> poiList) {
            // The handler was created on the main thread, so the message is queued there and the
            // list view is only touched on the UI thread.
            UpdatePositionList.obtainMessage(0, poiList).sendToTarget();
        }
    }
}
