/*
 * Sends one statistics request per application package, off the main thread through an AsyncTask.
 * The request is a GET carrying the device ID, package name, locale display name, device model, OS
 * release and SIM country. Once it succeeds, a flag file named after the package is created on
 * external storage, and later runs that find this file send nothing. If the request throws or
 * storage is not writable, no flag is left, so the next call tries again.
 */
package com.lannero.android.stats;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Sends statistics about the application.
 */
public class LanneRoStats {

	/**
	 * The base address ends in "?" because the parameters are added by Uri.Builder.
	 */
	private static final String MOB_PARTNER_URL_STATS = "https://android.lannero.mobi/ws_android.php?";
	/**
	 * The timeout is in milliseconds (30 s) and is used for the connection, the socket read and
	 * the connection-manager wait.
	 */
	private static final int TIMEOUT = 30000;
	private static final String DIRECTORY_STATS = "LanneRo";
	private static final String PARAM_DEVICE_COUNTRY = "country";
	private static final String PARAM_DEVICE_OS = "os";
	private static final String PARAM_DEVICE_MODEL = "device";
	private static final String PARAM_DEVICE_LANG = "lang";
	private static final String PARAM_DEVICE_ID = "udid";
	private static final String PARAM_PACKAGE = "package";

	/**
	 * Send statistics at first run application in background
	 */
	public void SendLanneRoStats(Context context) {
		// A new task is made on each call because an AsyncTask instance can be executed only once.
		SendStatsTask task = new SendStatsTask();
		task.execute(context);
	}

	/**
	 * Unique stats sender implementation
	 */
	class SendStatsTask extends AsyncTask<Context, Void, Void> {
		
		@Override
		protected Void doInBackground(Context... params) {
			// Only the first Context passed to execute is used.
			final Context context = params[0];
			if (!checkFlagExists(context)) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				try {
					String country = URLEncoder.encode(getCountry(context, telephonyManager), "UTF-8");
					String id = URLEncoder.encode(getDeviceID(context, telephonyManager), "UTF-8");
					String model = URLEncoder.encode(getDeviceModel(), "UTF-8");
					String os = URLEncoder.encode(getDeviceOS(), "UTF-8");
					String lang = URLEncoder.encode(getDefaultLanguage(context), "UTF-8");

					final Uri sourceUri = Uri.parse(MOB_PARTNER_URL_STATS);

					Uri.Builder builder = sourceUri.buildUpon();

					builder.appendQueryParameter(PARAM_DEVICE_ID, id).appendQueryParameter(
							PARAM_PACKAGE, context.getPackageName()).appendQueryParameter(
							PARAM_DEVICE_LANG, lang).appendQueryParameter(PARAM_DEVICE_MODEL,
							model).appendQueryParameter(PARAM_DEVICE_OS, os).appendQueryParameter(
							PARAM_DEVICE_COUNTRY, country);
					
					try {
						// The flag is written only after the GET returns without throwing,
						// whatever the HTTP status, so a failed request leaves no flag and is
						// retried on a later call.
						executeHttpGet(builder.build().toString());
						writeFile(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		/**
		 * Return country (based on country of sim card)
		 * 
		 * @return Country
		 */
		private String getCountry(Context context, TelephonyManager telephonyManager) {
			return telephonyManager.getSimCountryIso();
		}

		/**
		 * Getting the deviceID
		 * 
		 * @return DeviceID, empty on a device that gives none
		 */
		private String getDeviceID(Context context, TelephonyManager telephonyManager) {
			String deviceId = telephonyManager.getDeviceId();
			// A null device ID becomes "", which keeps the URL encoding on the line that calls
			// this from failing.
			return deviceId != null ? deviceId : "";
		}
		
		/**
		 * Getting the display name of the device's locale
		 * 
		 * @return display name of the locale
		 */
		private String getDefaultLanguage(Context context) {
			return context.getResources().getConfiguration().locale.getDisplayName();
		}

		/**
		 * Getting a operation system of device's
		 * 
		 * @return name operation system of device
		 */
		private String getDeviceOS() {
			return android.os.Build.VERSION.RELEASE;
		}

		/**
		 * Getting a model of device's
		 * 
		 * @return name model of device
		 */
		private String getDeviceModel() {
			return Build.MODEL;
		}

		/**
		 * Reads the response body line by line, adding the platform line separator after each
		 * line, then logs and returns it. The finally block closes the reader again on every path,
		 * including when an exception is thrown.
		 */
		private String executeHttpGet(String url) throws Exception {

			BufferedReader in = null;
			try {
				HttpClient client = getHttpClient();
				HttpGet request = new HttpGet();
				request.setURI(new URI(url));
				HttpResponse response = client.execute(request);
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				StringBuffer sb = new StringBuffer("");

				String line = "";
				final String NL = System.getProperty("line.separator");
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				final String result = sb.toString();
				Log.d("LanneRoSDK", "Send status " + result);
				return result;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		private HttpClient getHttpClient() {
			HttpClient httpClient = new DefaultHttpClient();
			final HttpParams params = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, TIMEOUT);
			ConnManagerParams.setTimeout(params, TIMEOUT);

			return httpClient;
		}
		
		private boolean checkFlagExists(Context context) {
			// The path is <external storage>/<DIRECTORY_STATS>/<package>-stats, the same file
			// writeFile creates.
			final File f = new File(Environment.getExternalStorageDirectory() 
					+ "/" + DIRECTORY_STATS + "/" + context.getPackageName() + "-stats");
			return f.exists();
		}
			
		/**
		 * Returns false only when storage is not mounted writable. If the flag file cannot be
		 * created, this is just logged and true is still returned.
		 */
		private boolean writeFile(Context context) {
			if (!sdCardExists()) {
				return false;
			} else {
				File root = new File(Environment.getExternalStorageDirectory(), DIRECTORY_STATS);
				if (!root.exists()) {
					root.mkdirs();
				}
				Log.i("LanneRoSDK", context.getPackageName()); 
				try {
					// Flag file checked by checkFlagExists
					File flagFile = new File(root, context.getPackageName() + "-stats");
					flagFile.createNewFile();
				} catch (Exception e) {
					Log.d("LanneRoSDK", "New file creation failed.");
				}
	        	return true;
			}
		}

		private boolean sdCardExists() {
			final String state = Environment.getExternalStorageState();

			// Only a read-write mount counts; a read-only mount cannot hold the flag file.
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				return true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				// We can only read the media
				return false;
			} else {
				// Something else is wrong. It may be one of many other states,
				// but all we need
				// to know is we can neither read nor write
				return false;
			}
		}
	}

}
