/*
 * Receives the send result of an outgoing SMS, stores it in the item's sent field and saves the
 * item. sent is cleared to 0 first, so each broadcast replaces the previous outcome instead of
 * keeping it.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.Toast;

public class Pxsmsunlock_mo_snt extends BroadcastReceiver {
	private Activity activity;
	private Pxsmsunlock_handler handler;
	private Pxsmsunlock_item item;
	
	public Pxsmsunlock_mo_snt(Activity activity,Pxsmsunlock_handler handler,Pxsmsunlock_item item) {
		this.activity=activity;
		this.handler=handler;
		this.item=item;
		}

	@Override
	public void onReceive(Context context, Intent intent) {
		int resultCode = getResultCode();
		item.sent=0;
		switch (resultCode) {
		case Activity.RESULT_OK:
			// 1 marks success; radio off, null PDU and no service set -1.
			item.sent=1;
			if (handler.f_test) Toast.makeText(activity,"mo_snt: Sent",Toast.LENGTH_SHORT).show();
			break;
		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
			// A generic failure, like any result code not listed, leaves sent at 0 rather than -1,
			// so 0 covers both "unknown" and this failure.
			if (handler.f_test) Toast.makeText(activity,"mo_snt: generic failure",Toast.LENGTH_SHORT).show();
			break;
		case SmsManager.RESULT_ERROR_RADIO_OFF:
			if (handler.f_test) Toast.makeText(activity,"mo_snt: Radio OFF",Toast.LENGTH_SHORT).show();
			item.sent=-1;
			break;
		case SmsManager.RESULT_ERROR_NULL_PDU:
			if (handler.f_test) Toast.makeText(activity,"mo_snt: null PDU",Toast.LENGTH_SHORT).show();
			item.sent=-1;
			break;
		case SmsManager.RESULT_ERROR_NO_SERVICE:
			if (handler.f_test) Toast.makeText(activity,"mo_snt: no service",Toast.LENGTH_SHORT).show();
			item.sent=-1;
			break;
		}
		// The item is saved even for unlisted result codes.
		item.write();
		}
		
	}
