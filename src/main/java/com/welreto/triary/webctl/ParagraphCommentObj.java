/*
 * Reply data whose sessionKey and reply ParagraphCommentManager.delete sends.
 */
package com.welreto.triary.webctl;

public class ParagraphCommentObj {
	public String sessionKey = "";
	public long paragraphId = -1;
	public String reply = "";
	public long replyId= -1;
	
}
