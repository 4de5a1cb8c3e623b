/*
 * Runs a text-message purchase flow as a chain of dialogs, all rebuilt on each buyItem call and
 * kept in static fields so the two AsyncTask classes can dismiss and show them. The single shared
 * instance needs init before buyItem or onResume, since both use the params and handler it
 * creates. buyItem picks the item's extension id, fetches its price, builds the dialogs on the UI
 * thread and opens the one that matches the current purchase state. Confirming launches
 * InitiateInappTask, which chains to CheckInappTask, and success at any point calls the buyer's
 * onInAppItemPurchased before clearing the pending state.
 */
package com.prinenor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.prinenor.engine.R;
import com.jalrevan.pxsmsunlock2.Pxsmsunlock_handler;
import com.jalrevan.pxsmsunlock2.Pxsmsunlock_params;

import java.util.HashMap;

public class SFRHelper {
	/**
	 * The shared instance, created on the first getInstance call.
	 */
	private static SFRHelper instance = null;
	
	/**
	 * Maps item id to extension id; buyItem copies the matching value into params.
	 */
	private HashMap<Integer, String> items;
	protected Pxsmsunlock_params params;
	protected Pxsmsunlock_handler handler;
	/**
	 * Dialogs are replaced on every buyItem call; screenE to screenH are package-visible so the
	 * purchase tasks can switch between them.
	 */
	private static AlertDialog screenC ;
	private static AlertDialog screenD ;
	static AlertDialog screenE ;
	static AlertDialog screenF ;
	static AlertDialog screenG ;
	static AlertDialog screenH ;
	private static AlertDialog screenI ;
	private static AlertDialog screenK ;
	
	public static SFRHelper getInstance() {
		if (instance == null) {
			instance = new SFRHelper();
		}
		return instance;
	}
	
	/**
	 * Must run before buyItem and onResume. Calling it again replaces params and handler, which
	 * drops any extension id set earlier.
	 */
	public void init(Activity activity) {
		params = new Pxsmsunlock_params("48956", "7942413353627664212100683643", false);
		handler = new Pxsmsunlock_handler(activity, params);
	}

	/**
	 * Fills items with ids 0 to 4; any other id gives null from items.
	 */
	protected SFRHelper() {
		items = new HashMap<Integer, String>();
		items.put(new Integer(0), "NDg5NTZfMDFfMDhfMDhf8E");
		items.put(new Integer(1), "NDg5NTZfMDJfMDNfMDNf86");
		items.put(new Integer(2), "NDg5NTZfMDNfMDlfMDlf62");
		items.put(new Integer(3), "NDg5NTZfMDRfMTJfMTJf36");
		items.put(new Integer(4), "NDg5NTZfMDVfMTdfMTdf09");
	}
	
	public void buyItem(final int itemId, final IInAppBuyable activity) {
		// An id outside 0 to 4 leaves extension_id null, and every later handler call then
		// receives that null.
		params.extension_id = items.get(itemId);
		
		final String price = handler.display_prix(params.extension_id);
        // The try covers only the cast and the posting of the Runnable. A buyer that is not an
        // Activity fails the cast here and the exception is only printed; exceptions thrown inside
        // run() are not caught by it.
        try {
			((Activity) activity).runOnUiThread(new Runnable() {
				public void run() {
					// screenG is the success notice that CheckInappTask shows; its only button
					// closes it.
					screenG = new AlertDialog.Builder((Activity)activity)
					.setNegativeButton(R.string.sfr_close, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dlg, int sumthin) {
							// do nothing!!
						} 
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						// Returning true for the search key consumes it, and setCancelable(false)
						// blocks the back key, so each dialog closes only through its buttons.
						public boolean onKey(DialogInterface dlg, int keycode, KeyEvent event) {
							// disable Search key
							return keycode == KeyEvent.KEYCODE_SEARCH;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							// do nothing!!
						}
					})
					.setCancelable(false)
					.setTitle(((Activity) activity).getString(R.string.sfr_payment_accepted))
					.setMessage(((Activity) activity).getString(R.string.sfr_payment_accepted_description))
					.create();

					// screenE is the waiting dialog shown while the tasks run; every task outcome
					// dismisses it.
					screenE = new AlertDialog.Builder((Activity)activity)
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dlg, int sumthin) {
							// do nothing!!
						} 
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dlg, int keycode, KeyEvent event) {
							// disable Search key
							return keycode == KeyEvent.KEYCODE_SEARCH;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							// do nothing!!
						}
					})
					.setCancelable(false)
					.setTitle(((Activity) activity).getString(R.string.sfr_sending_sms))
					.create();
					// replaceAll swaps each "XXX" in the text for the price, e.g. "Pay XXX" with
					// price "1 EUR" becomes "Pay 1 EUR".
					screenE.setMessage(((Activity) activity).getString(R.string.sfr_sending_sms_description).replaceAll("XXX", price));
					
					// screenC confirms the charge; its positive button is the only place where the
					// purchase tasks start.
					screenC = new AlertDialog.Builder((Activity)activity)
					.setPositiveButton(((Activity) activity).getString(R.string.sfr_confirm), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dlg, int sumthin) {
							// The order here is: the waiting dialog first, then clear_inapp on the
							// extension id, then InitiateInappTask with the same buyer and item
							// id, whose result dismisses screenE.
							screenE.show();
							handler.clear_inapp(params.extension_id);
							InitiateInappTask initiate_inapp = new InitiateInappTask(SFRHelper.this, activity, itemId);
							initiate_inapp.execute();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dlg, int sumthin) { 
							// do nothing!!
						} 
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dlg, int keycode, KeyEvent event) {
							// disable Search key
							return keycode == KeyEvent.KEYCODE_SEARCH;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							// do nothing!!
						}
					})
					.setCancelable(false)
					.setTitle(((Activity) activity).getString(R.string.sfr_confirm))
					.create();
					screenC.setMessage(((Activity) activity).getString(R.string.sfr_confirm_description).replaceAll("XXX", price));

					// screenD is the opening offer, shown when check_inapp returns -2. Its buttons
					// lead to screenC, open a browser on the handler's "CGV" URL, or close the
					// dialog.
					screenD = new AlertDialog.Builder((Activity)activity)
					.setPositiveButton(((Activity) activity).getString(R.string.sfr_buy_expansion_btn_positive), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dlg, int sumthin) {
							screenC.show();
						}
					})
					.setNeutralButton(((Activity) activity).getString(R.string.sfr_buy_expansion_btn_neutral), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							String cgv_url = handler.get_sfr_url("CGV", null);
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cgv_url));
							((Activity) activity).startActivity(i);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dlg, int sumthin) {
							// do nothing!!
						} 
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dlg, int keycode, KeyEvent event) {
							// disable Search key
							return keycode == KeyEvent.KEYCODE_SEARCH;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							// do nothing!!
						}
					})
					.setCancelable(false)
					.setTitle(((Activity) activity).getString(R.string.sfr_buy_expansion))
					.create();
					screenD.setMessage(((Activity) activity).getString(R.string.sfr_buy_expansion_description).replaceAll("XXX", price));

					
					
					// screenF
					LayoutInflater inflater_screenF = (LayoutInflater) ((Activity)activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// screenF, the send-failed dialog, uses a custom layout. Its first button,
					// labelled with the price, retries through screenC; the second only closes it.
					View screenF_layout = inflater_screenF.inflate(R.layout.sfr_screenf, (ViewGroup) ((Activity)activity).findViewById(R.id.sfr_screenf_layout_root));
					final Button screenF_button1 = (Button) screenF_layout.findViewById(R.id.sfr_screenf_button1);
					final Button screenF_button2 = (Button) screenF_layout.findViewById(R.id.sfr_screenf_button2);
					
					
					screenF_button1.setText(((Activity) activity).getString(R.string.sfr_sending_sms_btn_positive).replaceAll("XXX", price));
					
					screenF = new AlertDialog.Builder((Activity)activity)
						.setView(screenF_layout)
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dlg, int keycode, KeyEvent event) {
								// disable Search key
								return keycode == KeyEvent.KEYCODE_SEARCH;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dlg) {
								// do nothing!!
							}
						})
						.setCancelable(false)
						.setTitle(((Activity) activity).getString(R.string.sfr_sending_sms_failed))
						.create();
					
					
					screenF_button1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							screenF.dismiss();
							screenC.show();
						}
					});
					screenF_button2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							screenF.dismiss();
						}
					});

					// screenH
					LayoutInflater inflater_screenH = (LayoutInflater) ((Activity)activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// screenH is shown for -1 results. Its buttons retry through screenC, open
					// code entry in screenK, or close it.
					View screenH_layout = inflater_screenH.inflate(R.layout.sfr_screenh, (ViewGroup) ((Activity)activity).findViewById(R.id.sfr_screenh_layout_root));
					final Button screenH_button1 = (Button) screenH_layout.findViewById(R.id.sfr_screenh_button1);
					final Button screenH_button2 = (Button) screenH_layout.findViewById(R.id.sfr_screenh_button2);
					final Button screenH_button3 = (Button) screenH_layout.findViewById(R.id.sfr_screenh_button3);
					screenH_button1.setText(((Activity) activity).getString(R.string.sfr_sending_sms_btn_positive).replaceAll("XXX", price));
					
					screenH = new AlertDialog.Builder((Activity)activity)
						.setView(screenH_layout)
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dlg, int keycode, KeyEvent event) {
								// disable Search key
								return keycode == KeyEvent.KEYCODE_SEARCH;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dlg) {
								// do nothing!!
							}
						})
						.setCancelable(false)
						.setTitle(((Activity) activity).getString(R.string.sfr_buy_expansion))
						.create();

					screenH_button1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							screenH.dismiss();
							screenC.show();
						}
					});
					screenH_button2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							screenH.dismiss();
							screenK.show();
						}
					});			
					screenH_button3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							screenH.dismiss();
						}
					});

					// screenK
					LayoutInflater inflater_screenK = (LayoutInflater) ((Activity)activity).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// screenK lets the user type an activation code instead of paying again.
					View screenK_layout = inflater_screenK.inflate(R.layout.sfr_screenk, (ViewGroup) ((Activity)activity).findViewById(R.id.sfr_screenk_layout_root));

					final EditText screenK_editText1 = (EditText) screenK_layout.findViewById(R.id.sfr_screenk_input1);

					final Button screenK_button1 = (Button) screenK_layout.findViewById(R.id.sfr_screenk_button1);
					final Button screenK_button2 = (Button) screenK_layout.findViewById(R.id.sfr_screenk_button2);
					final Button screenK_button3 = (Button) screenK_layout.findViewById(R.id.sfr_screenk_button3);
					
					screenK = new AlertDialog.Builder((Activity)activity)
						.setView(screenK_layout)
						.setOnKeyListener(new DialogInterface.OnKeyListener() {
							public boolean onKey(DialogInterface dlg, int keycode, KeyEvent event) {
								// disable Search key
								return keycode == KeyEvent.KEYCODE_SEARCH;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// If screenK is cancelled, the flow goes back to screenH rather than
							// ending.
							public void onCancel(DialogInterface dlg) {
								screenK.dismiss();
								screenH.show();
							}
						})
						.setCancelable(false)
						.setTitle(((Activity) activity).getString(R.string.sfr_enter_activation_code))
 						.create();
					
					screenK_button1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							screenK.dismiss();
							// The field is cleared before the check, so a retry after a failure
							// starts blank. A negative check_code result shows a toast with the
							// typed code and reopens screenK; any other result counts as a
							// purchase.
							String code = screenK_editText1.getText().toString();
							screenK_editText1.setText("");
							int checkcode_result = handler.check_code(code);
							if(checkcode_result < 0)
							{
								Toast.makeText((Activity)activity, code + " " + ((Activity) activity).getString(R.string.sfr_enter_activation_code_failed), Toast.LENGTH_LONG).show();
								screenK.show();
							}
							else
							{
								activity.onInAppItemPurchased(itemId);
								handler.clear_inapp(params.extension_id);
							}
						}
					});

					screenK_button2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							screenK.dismiss();
							screenH.show();
						}
					});

					screenK_button3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							screenK.dismiss();
						}
					});
					
					// do the work!!!!
					int resultat2 = handler.check_inapp(params.extension_id);
					switch(resultat2) {
						case -2:
							screenD.show();
							break;
						case -1:
							screenH.show();
							break;
						case 1:
							activity.onInAppItemPurchased(itemId);
							handler.clear_inapp(params.extension_id);
							break;
						default:
							break;
					}
				}
			});
        } catch (Exception e) {
            e.printStackTrace();
        }	
	}
	
	public void onResume(Activity activity) {
		// Forwards the host activity's resume to the handler, so init must already have run.
		handler.check_inbox(activity);
	}
}
