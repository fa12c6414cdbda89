/*
 * Serializable record of one photo: name, id, file path, capture time, coordinates, remote URLs,
 * thumbnail locations and a removal flag, with the constructor setting empty strings, -1 and
 * false.
 */
package com.welreto.triary.engine;

import java.io.Serializable;

public class PhotoObj implements Serializable{

	private static final long serialVersionUID = 6919017468698698181L;
	public String name;
	public long id;
	public String path;
	public long dateTaken;
	public double latitude;
	public double longtitude;
	public String url;
	public String thumbnailPath;
	public String thumbnailUrl;
	
    public  boolean bRemoveFlag;
	
	public PhotoObj() {
		name = "";
		id = -1;
		path = "";
		dateTaken = -1;
		latitude = -1;
		longtitude = -1;
		url = "";
		thumbnailPath = "";
		thumbnailUrl = "";
		bRemoveFlag = false;

	}
}
