/*
 * Presents a title-less dialog pinned to the top of the screen with a text field that suggests
 * place names from the Google Places Autocomplete web service. As the user types, the adapter's
 * filter calls autocomplete on a worker thread, which requests region predictions in the current
 * language and returns their description strings. publishResults then swaps those into the adapter
 * on the UI thread. Picking a suggestion sends a local broadcast with the action given to the
 * constructor and the chosen text under "city", then dismisses the dialog.
 */
package com.welreto.triary.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.config.RequestConfig;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.CloseableHttpClient;
import ch.boye.httpclientandroidlib.impl.client.HttpClients;

import com.welreto.triary.R;
import com.welreto.triary.util.Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ChoosePlaceDialog extends Dialog implements AdapterView.OnItemClickListener {
    private static final String LOG_TAG = "Choose Place Dialog";

    private AutoCompleteTextView mAutoCompleteTextView;
    /**
     * Action of the broadcast sent on selection; receivers registered with LocalBroadcastManager
     * for this action get the place text.
     */
    private String mAction;
    /**
     * getItem breaks longer names after this many characters: a 40-character description becomes
     * its first 34 characters, a newline and the last 6.
     */
    private static final int MAX_PLACE_NAME_SINGLE_LINE_LENGTH = 34;

    public ChoosePlaceDialog(Context context, String action) {
        super(context);

        mAction = action;

        // The window feature must be requested before setContentView adds content, or Android
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.choose_place_dialog);

        initUi();
    }

    private void initUi() {
        getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        mAutoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.settings_autoCompleteTextView);
        mAutoCompleteTextView.setAdapter(new GooglePlacesAutocompleteAdapter(getContext(),
                                                                    R.layout.place_list_item));

        mAutoCompleteTextView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The text comes from the adapter's getItem; a long name's inserted "\n" is taken out again.
        String result = ((String) adapterView.getItemAtPosition(position)).replace("\n", "");
        Intent intent = new Intent(mAction);
        intent.putExtra("city", result);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        dismiss();
    }

    /**
     * Performs a blocking network request. It is called from Filter.performFiltering, which
     * Android runs on a worker thread. Any exception is logged, and a failure returns an empty or
     * partly filled list.
     */
    public ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = new ArrayList<String>();

        HttpURLConnection conn = null;
        CloseableHttpClient http_client = null;
        try {
            String apiKey = "YOUR_PLACES_API_KEY";
            // types=(regions) asks the service for region-type predictions, and the input is
            // URL-encoded as UTF-8 so spaces and non-ASCII letters survive the query string.
            StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/place")
                    .append("/autocomplete")
                    .append("/json")
                    .append("?key=" + apiKey)
                    .append("&language=" + Utility.getCurrentLanguage(getContext()))
                    .append("&types=(regions)")
                    .append("&input=" + URLEncoder.encode(input, "utf8"));

            // The API key is masked in the log
            Log.d(LOG_TAG, "Request : " + sb.toString().replace(apiKey, "***"));

            URL url = new URL(sb.toString());

            // Only the connect phase is limited, to five seconds; reading the response uses the
            // client's default.
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setConnectTimeout(5 * 1000)
                    .build();

            http_client = HttpClients.custom()
                    .setDefaultRequestConfig(defaultRequestConfig)
                    .build();

            HttpGet request = new HttpGet(url.toString());
            request.setHeader("referer", "app.example");

            HttpResponse response = http_client.execute(request);
            StatusLine status = response.getStatusLine();
            int StatusCode = status.getStatusCode();

            // A non-200 status is only logged. The body is still parsed, and if it has no
            // "predictions" array the JSON exception lands in the catch and the list stays empty.
            if (StatusCode != HttpURLConnection.HTTP_OK) {
                Log.d(LOG_TAG, "Request Has not succeeded, code : "
                                        + StatusCode );
            }

            BufferedReader inStream = new BufferedReader(
                    new InputStreamReader( response.getEntity().getContent(), "UTF-8"));

            StringBuilder buffer = new StringBuilder();
            String line = "";
            // readLine strips line breaks, so the lines are joined without them, which the JSON
            // parser does not need.
            while ((line = inStream.readLine()) != null) {
                buffer.append(line);
            }
            inStream.close();

            // Create a JSON object hierarchy from the results
            JSONTokener tokener = new JSONTokener(buffer.toString());
            JSONObject jsonObj = new JSONObject(tokener);
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            for (int i = 0; i < predsJsonArray.length(); i++) {
                String place = predsJsonArray.getJSONObject(i).getString("description");
                resultList.add(place);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "autocomplete: " + e.toString());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // Closing the client releases its connections; an IOException here is ignored because
            // the result list is already built.
            if (http_client != null) {
                try {
                    http_client.close();
                } catch (IOException e) {
                }
            }
        }

        return resultList;
    }

    /**
     * resultList is replaced as a whole on the UI thread when a filtering run publishes. The
     * dropdown reads it through getCount and getItem.
     */
    class GooglePlacesAutocompleteAdapter extends ArrayAdapter implements Filterable {
        /**
         * Starts empty, so the dropdown has no rows until a filtering run publishes.
         */
        private ArrayList<String> resultList = new ArrayList<String>();

        public GooglePlacesAutocompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public String getItem(int position) {
            String oriText = resultList.get(position);

            if(oriText.length() > MAX_PLACE_NAME_SINGLE_LINE_LENGTH)
                return oriText.substring(0, MAX_PLACE_NAME_SINGLE_LINE_LENGTH) + "\n"
                            + oriText.substring(MAX_PLACE_NAME_SINGLE_LINE_LENGTH);

            return resultList.get(position);
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns results with null values and a zero count, without
                    // any request.
                    if (constraint != null) {
                        ArrayList<String> places = autocomplete(constraint.toString());

                        // Assign the data to the FilterResults
                        filterResults.values = places;
                        filterResults.count = places.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Null values keep the previous list; a zero count signals invalidation
                    // instead of a data change.
                    if (results != null && results.values != null) {
                        resultList = (ArrayList<String>) results.values;
                    }
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }

}
