/*
 * Supplies continent and country lists as ArrayList<AreaObj>, delivered asynchronously through a
 * Message that the caller provides. Each getContinents or getCountries call starts its own
 * workingThread. The thread serves the list from a static cache when it can; otherwise it calls
 * ClassifyManager, filters the JSON into AreaObj entries and fills the cache. The list is then set
 * as msg.obj and sent to the message's target. Because the caches are static, they outlive this
 * instance and are shared by every caller in the process.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.os.Message;

import com.welreto.triary.engine.AreaObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassifyManagerCtl {
    private final static String LOG_TAG = "ClassifyManagerCtl";
    private static ClassifyManagerCtl mInstance = null;
    private Context mContext = null;
    private final static boolean isFake = false;
    private final static int GET_CONTINENTS = 0;
    private final static int GET_COUNTRIES = 1;

    // results cached for the life of the process, countries keyed by continent id
    private static HashMap<String, ArrayList<AreaObj>> sCountryCache = new HashMap<String, ArrayList<AreaObj>>();
    private static ArrayList<AreaObj> sContinentCache = new ArrayList<AreaObj>();
    private ClassifyManagerCtl(Context context){
        mContext = context;
    }

    public static synchronized ClassifyManagerCtl getInstance(Context context){
        if (mInstance == null) {
            mInstance = new ClassifyManagerCtl(context);
        }
        return mInstance;
    }

    /**
     * The Message needs a target Handler, since the worker finishes with sendToTarget, and it is
     * sent exactly once.
     */
    public void getContinents(int showPriority, Message msg) {
        ClassifyManagerCtl.workingThread t = new workingThread(GET_CONTINENTS, msg);
        t.setShowPriority(showPriority);
        t.start();
    }

    /**
     * continentId is both the request filter and the cache key, so null and each distinct id get
     * separate cache entries.
     */
    public void getCountries(int showPriority, String continentId, Message msg) {
        ClassifyManagerCtl.workingThread t = new workingThread(GET_COUNTRIES, msg);
        t.setShowPriority(showPriority);
        t.setcontinentId(continentId);
        t.start();
    }

    /**
     * One-shot worker: its setters must be called before start(), because run reads the fields
     * only once.
     */
    private class workingThread extends Thread {
        Message mMsg = null;
        private int mFunctionId = -1;
        private int mShowPriority = 1;
        private String mContinentId = null;
        private JSONObject res = null;
        public workingThread(int funcId, Message msg) {
            mFunctionId = funcId;
            mMsg = msg;
        }

        public void setShowPriority(int showPriority) {
            mShowPriority = showPriority;
        }

        public void setcontinentId(String continentId) {
            mContinentId = continentId;
        }

        @Override
        public void run() {
            switch(mFunctionId) {
                case GET_CONTINENTS:
                    ArrayList<AreaObj> retList = null;
                    // Only a non-empty cache is reused, so a fetch that produced no continents is
                    // tried again on the next call.
                    if (sContinentCache.size() > 0) {
                        retList = sContinentCache;
                    } else {
                        try {
                            retList = new ArrayList<AreaObj>();
                            res = ClassifyManager.getInstance(mContext).readContinent(mContext, mShowPriority);
                            JSONArray contentAry = res.getJSONArray("content");
                            JSONObject json = null;
                            JSONObject jsonData = null;
                            AreaObj area = null;
                            String id = null;
                            String name = null;
                            String url = null;
                            int tourCount = 0;
                            int newTourCount = 0;
                            for (int i = 0; i < contentAry.length(); i++) {
                                json = contentAry.getJSONObject(i);
                                // Keeps an entry only if it has id, data.name, a nonzero tourNum
                                // and a newTourNum; coverPhoto is optional and defaults to "". For
                                // example, an entry with data.name but tourNum 0 is dropped.
                                if (json.has("id") && json.has("data")) {
                                    jsonData = json.getJSONObject("data");
                                    if (jsonData.has("name")) {
                                        id = json.getString("id");
                                        name = jsonData.getString("name");
                                        url = "";
                                        if (json.has("coverPhoto")) {
                                            url = json.getString("coverPhoto");
                                        }
                                        if (json.has("tourNum")) {
                                            tourCount = json.getInt("tourNum");
                                            if (tourCount != 0 && json.has("newTourNum")) {
                                                newTourCount = json.getInt("newTourNum");
                                                area = new AreaObj(id, name, "", tourCount, newTourCount, url);
                                                retList.add(area);
                                            }
                                        }
                                    }
                                }
                            }
                            // On an exception, a failed request (null res) included, this line is
                            // skipped: the cache keeps its old value while the list built so far is
                            // still sent.
                            sContinentCache = retList;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // retList is never null here: it is either the cached list or the list created
                    // before the request.
                    mMsg.obj = retList;
                    mMsg.sendToTarget();
                    break;
                case GET_COUNTRIES:
                    retList = null;
                    // Unlike continents, an empty country list is cached as well, so a continent
                    // with no qualifying countries is not requested again for the life of the
                    // process.
                    if (!sCountryCache.containsKey(mContinentId)) {
                        retList = new ArrayList<AreaObj>();
                        res = ClassifyManager.getInstance(mContext).readCountry(mContext, mShowPriority, mContinentId);
                        JSONArray contentAry = null;
                        try {
                            // A null reply makes this throw; the catch then skips sorting and
                            // caching, and an empty list is sent.
                            contentAry = res.getJSONArray("content");
                            JSONObject json = null;
                            JSONObject jsonData = null;
                            AreaObj area = null;
                            String id = null;
                            String name = null;
                            String countryCode = null;
                            int tourCount = 0;
                            int newTourCount = 0;
                            for (int i = 0; i < contentAry.length(); i++) {
                                json = contentAry.getJSONObject(i);
                                if (json.has("id") && json.has("data")) {
                                    jsonData = json.getJSONObject("data");
                                    if (jsonData.has("countryName")) {
                                        id = json.getString("id");
                                        name = jsonData.getString("countryName");
                                        if (json.has("countryCode")) {
                                            countryCode = json.getString("countryCode");
                                            if (json.has("tourNum")) {
                                                tourCount = json.getInt("tourNum");
                                                if (tourCount != 0 && json.has("newTourNum")) {
                                                    newTourCount = json.getInt("newTourNum");
                                                    area = new AreaObj(id, name, countryCode, tourCount, newTourCount);
                                                    // isNull is also true when the key is missing, so a
                                                    // priority is set only when showPriority holds a
                                                    // real value.
                                                    if (!json.isNull("showPriority")) {
                                                        area.setPriority(json.getInt("showPriority"));
                                                    }
                                                    retList.add(area);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // Sorted by AreaObj's natural ordering before caching, so cached and
                            // freshly fetched results come back in the same order.
                            Collections.sort(retList);
                            sCountryCache.put(mContinentId, retList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        retList = sCountryCache.get(mContinentId);
                    }

                    mMsg.obj = retList;
                    mMsg.sendToTarget();
                    break;
            }
        }
    }

}
