/*
 * Groups one paragraph with its reply and like lists; all start null.
 */
package com.welreto.triary.webctl;

import java.util.List;

public class ParagraphExploreObj {

	public ParagraphsObj mParagraphsObj = null;
	public List<ParagraphCommentObj> mParagraphReplyList = null;
	public List<ParagraphLikeObj> mParagraphLikeList = null;

}
