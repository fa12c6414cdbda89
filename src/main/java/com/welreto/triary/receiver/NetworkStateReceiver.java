/*
 * Restarts the tour paragraph update service once connectivity returns. Each broadcast asks
 * ConnectivityManager for the active network. Only when that network is connected and the
 * service's static bCheckupdateForNetworkConnected flag is true does it start the service with a
 * "check_no_update" extra of true, and then clear the flag.
 */
package com.welreto.triary.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.welreto.triary.service.TourParagraphUpdateService;

public class NetworkStateReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = "NetworkStateReceiver";
	/**
	 * Set on every onReceive call before retry() can run, because retry() builds its Intent and
	 * starts the service from it.
	 */
	private Context mContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(LOG_TAG, "Get network state change." + intent.getAction());
		mContext = context;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            Log.i(LOG_TAG, "Active Network Type : " + info.getTypeName());
            
            // Clearing the flag right after the start means later broadcasts start nothing until
            // something sets the flag true again.
            if (info.isConnected() && TourParagraphUpdateService.bCheckupdateForNetworkConnected) {
            	retry();
            	TourParagraphUpdateService.bCheckupdateForNetworkConnected = false;
            }
        }
	}

	private void retry() {
		Log.i(LOG_TAG, "Connected, so start retry.");
		Intent startServiceIntent = new Intent(mContext, TourParagraphUpdateService.class);
		Bundle data = new Bundle();
		data.putBoolean("check_no_update", true);
		startServiceIntent.putExtras(data);
		mContext.startService(startServiceIntent);
	}
}
