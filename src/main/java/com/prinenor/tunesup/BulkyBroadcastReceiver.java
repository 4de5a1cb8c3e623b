/*
 * Starts MyProjectActivity when a broadcast carries "resource.OK" (any case) under an extra keyed
 * by this app's package name; any other broadcast is ignored.
 */
package com.prinenor.tunesup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Application broadcastReceiver 
 * 
 * static implementation
 */

public class BulkyBroadcastReceiver extends BroadcastReceiver  {

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle b = intent.getExtras();
		if(b != null) {
			String packageName = context.getPackageName();
			// A missing key yields null, so nothing is launched.
			String msg = b.getString(packageName);
			if((msg != null) && (msg.equalsIgnoreCase("resource.OK"))) {
				// Launch a new activity (from application context)
				Intent i = new Intent(context, MyProjectActivity.class);
				// The receiver's context is not an activity, so Android requires a new task to
				// start one from here.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}
		}
	}
}
