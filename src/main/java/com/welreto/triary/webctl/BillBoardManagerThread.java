/*
 * Loads billboard notices in the background and, when at least one usable entry exists, opens
 * BillBoardActivity to show them. An entry is kept only if it has content, _id and force_show. The
 * three values go into parallel string lists at the same index, with force_show stored as "true"
 * or "false", and reach the activity through a Bundle.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welreto.triary.ui.BillBoardActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillBoardManagerThread extends WebServiceBaseThread {
    private final static String LOG_TAG = "BillBoardManagerThread";
    public BillBoardManagerThread(Context context) {
        super(context);
        setName("BillBoardManagerThread");
    }

    @Override
    public void run() {
        JSONObject res = BillBoardManager.getInstance(mContext).read();
        // A failed request (null) or a reply without content ends the thread quietly without
        // opening any screen.
        if(res!=null && res.has("content")) {
            try {
                JSONArray contentAry = res.getJSONArray("content");
                JSONObject json = null;
                ArrayList<String> content = new ArrayList<String>();
                ArrayList<String> id = new ArrayList<String>();
                ArrayList<String> forceShow = new ArrayList<String>();
                String strcontent = null;
                String strid = null;
                for(int i = 0; i < contentAry.length(); i++) {
                    json = contentAry.getJSONObject(i);
                    if(json.has("content") && json.has("_id") && json.has("force_show")) {
                        strcontent = json.getString("content");
                        strid = json.getString("_id");
                        content.add(strcontent);
                        id.add(strid);
                        forceShow.add(String.valueOf(json.getBoolean("force_show")));
                    }
                }
                Log.i(LOG_TAG,"billboard content: "+content.toString());
                // Stops when no entry passed the filter. The three lists are filled together, so
                // they always have the same size.
                if(content == null || content.size() == 0 || id == null || id.size() == 0 || forceShow == null || forceShow.size() == 0)
                    return;
                Log.i(LOG_TAG,"billboard contents: "+content.toString());
                Log.i(LOG_TAG,"billboard ids: "+id.toString());
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("content", content);
                bundle.putStringArrayList("id", id);
                bundle.putStringArrayList("force_show", forceShow);
                Intent intent = new Intent();
                intent.setClass (mContext, BillBoardActivity.class);
                intent.putExtras(bundle);
                mContext.startActivity(intent);
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
