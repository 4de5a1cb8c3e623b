/*
 * Starts an in-app purchase for the helper's current extension id off the UI thread. Back on the
 * UI thread, it hands off to CheckInappTask on success (1) or swaps the waiting dialog for an
 * error dialog.
 */
package com.prinenor.service;

import android.os.AsyncTask;

// called by ScreenC
final class InitiateInappTask extends AsyncTask<Void,Integer,Void> {
	private final IInAppBuyable activity;
	private final int itemId;
	final SFRHelper helper;
	
	InitiateInappTask(SFRHelper helper, IInAppBuyable activity, int itemId) {
		this.helper = helper;
		this.activity = activity;
		this.itemId = itemId;
	}
	
	@Override
	protected Void doInBackground(Void... unaparam) {
		// lancement du lancement de l'IAP
		int initiate_result = helper.handler.initiate_inapp(this.helper.params.extension_id);
		
		// publishProgress carries the single result to onProgressUpdate, which runs on the UI
		// thread where the dialogs may be touched.
		publishProgress(initiate_result);
		
		return null;
	}
	
	protected void onProgressUpdate(Integer... progress) {
		switch(progress[0]) {
			case 1:
				// lancement du check
				CheckInappTask check_inapp = new CheckInappTask(helper, activity, itemId);
				check_inapp.execute();
				break;
			case -1:
				// erreur initiate_inapp
				SFRHelper.screenE.dismiss();
				SFRHelper.screenH.show();
				break;
			case -2:
				// erreur initiate_inapp
				SFRHelper.screenE.dismiss();
				SFRHelper.screenF.show();
				break;
			default:
				// erreur quelconque
				SFRHelper.screenE.dismiss();
				SFRHelper.screenF.show();
				break;
		}		
	}

}
