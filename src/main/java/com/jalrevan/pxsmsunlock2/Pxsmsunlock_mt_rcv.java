package com.jalrevan.pxsmsunlock2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.widget.Toast;

/**
 * Incoming SMS: the operator's answer carries the activation code, checked as check_inbox checks
 * the messages of the inbox.
 */
public class Pxsmsunlock_mt_rcv extends BroadcastReceiver {
	private Activity activity;
	private Pxsmsunlock_handler handler;

	/**
	 * The extension argument is not kept; only the activity and the handler are used.
	 */
	public Pxsmsunlock_mt_rcv(Activity activity,Pxsmsunlock_handler handler,int extension) {
		this.activity=activity;
		this.handler=handler;
		}

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		// Null from the intent or null parts are skipped rather than failing the broadcast; each
		// part is checked on its own.
		if (messages == null) return;
		for (SmsMessage sms : messages) {
			if (sms == null) continue;
			int result = handler.check_sms(sms.getOriginatingAddress(), sms.getMessageBody());
			// The check result is only shown, as a toast, in test mode.
			if (handler.f_test) Toast.makeText(activity,"mt_rcv: "+result,Toast.LENGTH_SHORT).show();
			}
		}
	}
