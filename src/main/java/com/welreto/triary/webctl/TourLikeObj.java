/*
 * Carries the session key and tour id that the TourLikeManager overloads read; ids default to -1.
 */
package com.welreto.triary.webctl;

public class TourLikeObj {
	
	public String sessionKey = "";
	public long tourId = -1;
	public long userId = -1;	
	
	public TourLikeObj() {
		
	}

}
