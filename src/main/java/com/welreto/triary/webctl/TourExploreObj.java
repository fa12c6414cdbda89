/*
 * Holds one tour with its like list and paragraph list; every field starts null.
 */
package com.welreto.triary.webctl;

import java.util.List;

public class TourExploreObj {

	public TourObj mTourObj = null;
	public List<TourLikeObj> mTourLikeList = null;
	public List<ParagraphExploreObj> mParagraphList = null;
	
	public TourExploreObj() {
		
	}
}
