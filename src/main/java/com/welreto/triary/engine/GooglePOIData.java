/*
 * Serializable record of one place, filled from a place-search style JSON object by the second
 * constructor or left blank by the first. Text fields default to empty strings and coordinates to
 * -1. The phone, website, session key and database id fields are never read from JSON and stay
 * empty.
 */
package com.welreto.triary.engine;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePOIData implements Serializable{
	static final private long serialVersionUID = 9107072458243854482L;
	private static final String LOG_TAG = "POIData";
	
	public String sessionKey;
	public String place_id;//google's id
	public String name;
	public String types;
	public double latitude;
	public double longitude;
	public String scope;
	public String vicinity;
	public String formatted_address;
	public String formatted_phone_number;
	public String international_photo_number;
	public String website;
	
	public String db_placd_id;
	
    public GooglePOIData(){
    	sessionKey = "";
    	place_id = "";
    	name = "";
    	types = "";
    	latitude = -1;
    	longitude = -1;
    	scope = "";
    	vicinity = "";
    	formatted_address = "";
    	formatted_phone_number = "";
    	international_photo_number = "";
    	website = "";
    	
    	db_placd_id = "";
    }

    /**
     * Reads keys in a fixed order; if one throws JSONException, the error is logged and every
     * string field not yet reached keeps Java's default of null instead of an empty string.
     */
    public GooglePOIData(JSONObject jsonObj){
    	try{
    		sessionKey = "";
    		latitude = -1;
    		longitude = -1;

    		if(jsonObj.has("place_id"))
        	place_id = jsonObj.getString("place_id");
        	else
        	place_id = "";
    		
        	if (jsonObj.has("name"))
        	name = jsonObj.getString("name");
        	else
            name = "";
  
        	if (jsonObj.has("types"))
        	{
        		// getString on an array returns its JSON text, so ["cafe","food"] becomes
        		// "cafe","food" after stripping brackets, and the first piece is kept with its
        		// quotes. An empty array leaves an empty string.
        		String strtypes = jsonObj.getString("types");
        		String strtypes2 = strtypes.replace("[","");
        		String strtypes3 = strtypes2.replace("]","");
        		
        		ArrayList<String> strArrayList = new ArrayList<String>( Arrays.asList(strtypes3.split(",")));
        		types = strArrayList.get(0);
        	}
        	else
            types = "";
        	
        	// Coordinates come from geometry.location.lat and lng, and each stays -1 when any
        	// level on its path is missing.
        	if(jsonObj.has("geometry")){
        	JSONObject geoObj = jsonObj.getJSONObject("geometry");
        	if(geoObj.has("location")){
        	JSONObject locObj = geoObj.getJSONObject("location");
        	if(locObj.has("lat")){
        	latitude = locObj.getDouble("lat");
        	}
            if(locObj.has("lng")){
            longitude = locObj.getDouble("lng");
    	}
       }            
      }
        	
        	if (jsonObj.has("scope"))
        	scope = jsonObj.getString("scope");
        	else
            scope = "";
        	
        	if (jsonObj.has("vicinity"))
        	vicinity = jsonObj.getString("vicinity");
        	else
            vicinity = "";
        	
        	if(jsonObj.has("formatted_address"))
        	formatted_address = jsonObj.getString("formatted_address");
        	else
            formatted_address = "";
        	
        	formatted_phone_number = "";
        	international_photo_number = "";
        	website = "";
        	
    		db_placd_id = "";
    	}
    	catch (JSONException e)
    	{
    		Log.e(LOG_TAG,"Exception in POIData",e);
    	}
    }
    
    public void dump(){
		Log.i(LOG_TAG,"place_id: " + place_id);
		Log.i(LOG_TAG,"name: " + name);
		Log.i(LOG_TAG,"types: " + types);
		Log.i(LOG_TAG,"latitude: " + latitude);
		Log.i(LOG_TAG,"longitude: " + longitude);
		Log.i(LOG_TAG,"scope: " + scope);
		Log.i(LOG_TAG,"vicinity: " + vicinity);
		Log.i(LOG_TAG,"formatted_address: " + formatted_address);
		Log.i(LOG_TAG,"formatted_phone_number: " + formatted_phone_number);
		Log.i(LOG_TAG,"international_photo_number: " + international_photo_number);
		Log.i(LOG_TAG,"website: " + website);
    }
}
