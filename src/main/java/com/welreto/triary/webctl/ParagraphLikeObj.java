/*
 * Pairs a paragraph id, default -1, with a list of liker ids.
 */
package com.welreto.triary.webctl;

import java.util.List;

public class ParagraphLikeObj {
	public String sessionKey = "";
	public long paragraphId = -1;
	public List<Long> likers = null;
}
