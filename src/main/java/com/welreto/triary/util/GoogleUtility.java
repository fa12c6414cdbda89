package com.welreto.triary.util;

import android.content.Context;
import android.util.Log;

import com.welreto.triary.engine.GooglePOIData;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Google+ profile of the current sign-in (filled by LoginDialog) and the Places nearby search
 * used by LocationActivity.
 */
public class GoogleUtility {

    private static final String LOG_TAG = "GoogleUtility";

    public static String sUserEmail = null;
    public static String sUserNickname = null;
    public static String sUserAvatarUrl = null;

    public static void cleanUserData() {
        sUserEmail = null;
        sUserNickname = null;
        sUserAvatarUrl = null;
    }

    /**
     * Places nearby search around lat,lng within radius metres; a non-null name is sent as the
     * keyword. type is not sent: the app has no table of Places types and its only caller passes
     * -1. Blocking network request, so call it from a worker thread. Never returns null: a failure
     * gives an empty or partly filled list.
     */
    public static List<GooglePOIData> getPOIFromGoogle(Context context, double lat, double lng,
                                                       int radius, int type, String name) {
        List<GooglePOIData> resultList = new ArrayList<GooglePOIData>();

        HttpURLConnection conn = null;
        try {
            // Same host, key and referer as the autocomplete request of ChoosePlaceDialog.
            String apiKey = "YOUR_PLACES_API_KEY";
            StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place")
                    .append("/nearbysearch")
                    .append("/json")
                    .append("?location=" + String.format(Locale.US, "%.7f,%.7f", lat, lng))
                    .append("&radius=" + radius)
                    .append("&key=" + apiKey);
            if (name != null) {
                sb.append("&keyword=" + URLEncoder.encode(name, "utf8"));
            }
            sb.append("&language=" + Utility.getCurrentLanguage(context));

            // The API key is masked in the log
            Log.d(LOG_TAG, "Request : " + sb.toString().replace(apiKey, "***"));

            conn = (HttpURLConnection) new URL(sb.toString()).openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestProperty("referer", "app.example");

            int statusCode = conn.getResponseCode();
            if (statusCode != HttpURLConnection.HTTP_OK) {
                Log.d(LOG_TAG, "Request Has not succeeded, code : " + statusCode);
                return resultList;
            }

            BufferedReader inStream = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), "UTF-8"));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = inStream.readLine()) != null) {
                buffer.append(line);
            }
            inStream.close();

            JSONObject jsonObj = new JSONObject(new JSONTokener(buffer.toString()));
            JSONArray results = jsonObj.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                resultList.add(new GooglePOIData(results.getJSONObject(i)));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getPOIFromGoogle: " + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return resultList;
    }
}
