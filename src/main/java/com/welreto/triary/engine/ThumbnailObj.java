/*
 * Holds a thumbnail's id, path and bitmap, defaulting to -1, empty and null.
 */
package com.welreto.triary.engine;

import android.graphics.Bitmap;

public class ThumbnailObj {
	public long id;
	public String path;
	public Bitmap bmap;
	
	public ThumbnailObj() {
		id = -1;
		path = "";
		bmap = null;
	}
}
