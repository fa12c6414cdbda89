/*
 * A base thread that holds a context, an integer function type and a callback Handler for
 * subclasses. Its own run does nothing, and mType stays -1 until setFuncType is called.
 */
package com.welreto.triary.webctl;

import android.content.Context;
import android.os.Handler;

public class WebServiceBaseThread extends Thread {

	protected Context mContext = null;
	protected int mType = -1;
	protected Handler mCallback = null;
	 
	 public WebServiceBaseThread(Context context)
	 {
		 this.mContext = context;
	 } 
	 
    @Override
    public void run() {

    }
    
    // public setting for type
    public void setFuncType(int input)
    {
        this.mType = input;
    }  

    // public setting for callback
    public void setCallBackHandler(Handler callback)
    {
        this.mCallback = callback;
    }    
}
