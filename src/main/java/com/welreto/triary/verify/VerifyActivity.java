/*
 * Runs a manual check of the area lookups. Tapping the single list row asks ClassifyManagerCtl for
 * continents and hands it a Message taken from the inner Handler. When that message comes back
 * with a continent list, the handler logs each entry. It then chains a second request for the
 * countries of the first continent and logs that reply the same way. The two message codes and the
 * shared handler tie the steps together, so a country request is only made after a continent reply
 * arrives.
 */
package com.welreto.triary.verify;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.welreto.triary.R;
import com.welreto.triary.engine.AreaObj;
import com.welreto.triary.webctl.ClassifyManagerCtl;

import java.util.ArrayList;

public class VerifyActivity extends AppCompatActivity {
    private static final String LOG_TAG = "VerifyActivity";

    /**
     * Matches the row position in functionList; position 0 is the only row.
     */
    private static final int GET_CONTINENTS_AND_COUNTRIES = 0;

    /**
     * Message what codes the handler switches on; they reuse the row constant's values but are
     * compared only against msg.what.
     */
    private static final int GET_CONTINENTS_CALLBACK = 0;
    private static final int GET_COUNTRIES_CALLBACK = 1;

    private Context mContext = null;

    private String[] functionList = {"Get Continents and Countries"};

    /**
     * Created with the activity, so the no-argument Handler binds to the Looper of the thread that
     * builds the activity, and replies are handled on that thread.
     */
    private callback mHandler = new callback();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);

        mContext = this;

        ListView lv = (ListView)findViewById(R.id.verifyList);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, functionList);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case GET_CONTINENTS_AND_COUNTRIES:
                        // The message is obtained from mHandler so that, when it is sent with the
                        // list in obj, it lands in the GET_CONTINENTS_CALLBACK branch.
                        Message msg = mHandler.obtainMessage(GET_CONTINENTS_CALLBACK);
                        ClassifyManagerCtl.getInstance(mContext).getContinents(1, msg);
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_verify, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private class callback extends Handler {
        private ArrayList<AreaObj> retContinents = null;
        private Object lock = new Object();
        private ArrayList<AreaObj> retCountries = null;

        public callback() {

        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_CONTINENTS_CALLBACK:
                    retContinents = null;
                    // Assumes obj holds an ArrayList of AreaObj; the cast is unchecked.
                    retContinents = (ArrayList<AreaObj>)msg.obj;
                    Log.i(LOG_TAG, "Continent list: ");
                    for (int i=0; i<retContinents.size(); i++) {
                        Log.i(LOG_TAG, "["+i+"] name: " + retContinents.get(i).getAreaName()
                            + ", id: " + retContinents.get(i).getAreaId());
                    }

                    // The second step starts only after continents arrive; it uses the first
                    // continent's id, so the reply must hold at least one entry.
                    Message msgCountries = mHandler.obtainMessage(GET_COUNTRIES_CALLBACK);
                    ClassifyManagerCtl.getInstance(mContext).getCountries(
                            1, retContinents.get(0).getAreaId(), msgCountries);
                    break;
                case GET_COUNTRIES_CALLBACK:
                    retCountries = (ArrayList<AreaObj>)msg.obj;
                    Log.i(LOG_TAG, "Country list: ");
                    for (int i=0; i<retCountries.size(); i++) {
                        Log.i(LOG_TAG, "["+i+"] name: " + retCountries.get(i).getAreaName()
                                + ", id: " + retCountries.get(i).getAreaId());
                    }
                    break;
            }
        }

    }
}
