/*
 * Receives the delivery result of an outgoing SMS and records it in the shared item. RESULT_OK
 * sets received to 1 and RESULT_CANCELED sets it to -1; any other result leaves it unchanged. The
 * item is saved in every case, and a toast is shown only when the handler's f_test flag is set.
 */
package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Pxsmsunlock_mo_rcv extends BroadcastReceiver {
	private Activity activity;
	private Pxsmsunlock_handler handler;
	private Pxsmsunlock_item item;
	
	public Pxsmsunlock_mo_rcv(Activity activity,Pxsmsunlock_handler handler,Pxsmsunlock_item item) {
		this.activity=activity;
		this.handler=handler;
		this.item=item;
		}

	@Override
	public void onReceive(Context context, Intent intent) {
		int resultCode = getResultCode(); 
		switch (resultCode) {
		case Activity.RESULT_OK :
			if (handler.f_test) Toast.makeText(activity,"MO received",Toast.LENGTH_SHORT).show();
			item.received=1;
			break;
		case Activity.RESULT_CANCELED :
			if (handler.f_test) Toast.makeText(activity,"MO not received",Toast.LENGTH_SHORT).show();
			item.received=-1;
			break;
		}
		item.write();
		}
		
	}
