/*
 * Polls the purchase state for the helper's current extension id in the background and tells the
 * UI thread which SFRHelper dialog to show. A result of -1 means payment is still in progress and
 * is retried once per second; 1 marks success, and -2 or any other code marks failure.
 */
package com.prinenor.service;

import android.os.AsyncTask;
import android.util.Log;

// called by InitiateInappTask (only)
final class CheckInappTask extends AsyncTask<Void,Integer,Void> {
	private final IInAppBuyable activity;
	private final int itemId;
	final SFRHelper helper;
	
	CheckInappTask(SFRHelper helper, IInAppBuyable activity, int itemId) {
		this.helper = helper;
		this.activity = activity;
		this.itemId = itemId;
	}
	
	@Override
	protected Void doInBackground(Void... unaparam) {
		int check_result = helper.handler.check_inapp(this.helper.params.extension_id);
		switch(check_result) {
			case 1:
				publishProgress(check_result);
				break;
			case -1:
				// payment in progress
				try
				{
					// Each -1 sleeps one second, raises the field tryCount and re-enters this
					// method, so polling gives up after 30 tries, about 30 seconds, and then
					// publishes -1.
					Thread.sleep(1000); // 1 seconde
					tryCount++;
					Log.d("SFR", "Waiting for " + Integer.toString(tryCount) + " seconds");
					if(tryCount < 30) // 30 seconds
						doInBackground((Void) null);
					else
						publishProgress(check_result);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			case -2:
				publishProgress(check_result);
				break;
			default:
				// erreur
				publishProgress(-2);
				break;
		}

		return null;
	}
	
	protected void onProgressUpdate(Integer... progress) {
		switch(progress[0]) {
			case 1:
				// chargement réussi
				SFRHelper.screenE.dismiss();
				SFRHelper.screenG.show();
				// The buyer is told first, then the pending purchase state is cleared in the
				// handler.
				activity.onInAppItemPurchased(itemId);
				helper.handler.clear_inapp(helper.params.extension_id);

				break;
			case -1:
				// erreur chargement ou timeout
				SFRHelper.screenE.dismiss();
				SFRHelper.screenH.show();
				break;
			case -2:
				// erreur chargement ou timeout
				SFRHelper.screenE.dismiss();
				SFRHelper.screenH.show();
				break;
			default:
				// erreur quelconque
				SFRHelper.screenE.dismiss();
				SFRHelper.screenF.show();
				break;
		}
	}

	int tryCount = 0;
}
