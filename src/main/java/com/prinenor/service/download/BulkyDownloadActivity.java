/*
 * Makes sure the app's main expansion (.obb) file is present, and matches a published MD5 when
 * online, before the engine starts, and downloads the file if needed. onCreate builds a spinner
 * and a progress dialog, then checks storage and network. Online, XMLDownloaderTask fetches an XML
 * manifest and parseXMLResourceFile takes the size, MD5 and URL of the entry that matches the
 * app's versionCode. checkResource then tests the file on a worker thread and hands the result
 * through a Handler to onResourceChecked, which launches, offers a download or shows a fatal
 * pop-up. DownloaderTask writes to a temp file, renames it to the obb path and runs the check
 * again; all flow state lives in static fields shared by the tasks, the callbacks and any
 * recreated instance.
 */
package com.prinenor.service.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APEZProvider;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.engine.R;
import com.lannero.android.stats.LanneRoStats;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Activity that holds back the engine until the expansion file is usable; every step of the chain
 * runs on its UI thread except the file check and the two AsyncTask bodies.
 */
public class BulkyDownloadActivity extends Activity {

	/**
	 * Not final because onCreate replaces it with the package versionCode; the same number picks
	 * the manifest entry, builds the obb file name and is passed to APKExpansionSupport, so all
	 * three always agree.
	 */
	public static int EXP_MAIN_VERSION = 1;
	/**
	 * Only a main expansion file is handled; patch version 0 is passed with the main version to
	 * APKExpansionSupport.
	 */
	public static final int EXP_PATCH_VERSION = 0;
	
	/**
	 * Manifest read by XMLDownloaderTask; parseXMLResourceFile expects dlc elements with
	 * versioncode, md5 and size attributes and a url child element holding the download address as
	 * text.
	 */
	protected static final String mXMLUrl = "https://cdn.publisher.example/game/android/download_android.xml";

	/**
	 * Views are static and rebuilt by each onCreate, so tasks and callbacks always reach the views
	 * of the latest instance.
	 */
	protected static RelativeLayout mBackgroundLayout = null;
	
	/**
	 * Shown by DownloaderTask.onPreExecute, dismissed in onPause and shown again by onResume while
	 * bIsDownloadingFile is still true.
	 */
	protected static AlertDialog mDownloadAlertDialog = null;
	
	protected static ProgressBar mSpinningGear = null;
	
	protected static TextView mDownloadPercentTextView = null;
	protected static TextView mDownloadProgressTextView = null;
	protected static ProgressBar mDownloadProgressBar = null;

	// Simple attributes
	protected static boolean bIsConnected = false;	
	/**
	 * Set by startDownload and cleared when DownloaderTask finishes; while true, a new onCreate
	 * does not restart the chain, so a running download is not started twice.
	 */
	protected static boolean bIsDownloadingFile = false;
	/**
	 * False between onPause and onResume; runMainActivity only broadcasts while this is true, and
	 * onResume retries through bIsOver.
	 */
	protected static boolean bIsActive = true;
	/**
	 * Set once the resource is confirmed, so an onResume after a deferred launch runs
	 * runMainActivity again.
	 */
	protected static boolean bIsOver = false;
	
	// XML attributes
	protected static Document mXMLDocument = null;
	
	/**
	 * Filled by parseXMLResourceFile; a null MD5 means expansionFilesDelivered only checks that
	 * the file exists, and mFileSize is the divisor for the progress percentage and the size shown
	 * to the user.
	 */
	protected static String mFileMD5 = null;
	protected static long mFileSize = 0;
	/**
	 * Text of the first url child of the matching manifest entry; it stays null if that entry has
	 * no url child.
	 */
	protected static String mFileURL = null;
	
	// Paths & files
	protected static File mObbFile = null;
	
	/**
	 * Leaving the screen marks the activity inactive, so a finished check defers its launch
	 * broadcast, and the download dialog is hidden without stopping the download task.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    bIsActive = false;
	    mDownloadAlertDialog.dismiss();
	}

	@Override
	protected void onResume() {
	    super.onResume();
	    
	    bIsActive = true;

	    // bIsOver is tested first so that a resource confirmed while paused launches the engine as
	    // soon as the activity returns.
	    if(bIsOver)
	    	runMainActivity(); // resource is ready, run app
	    else if(bIsDownloadingFile && mDownloadAlertDialog != null)
	    {
    		// download in progress: hide spinning gear and show download dialog again
    		mSpinningGear.setVisibility(View.GONE);	    	
    		mDownloadAlertDialog.show();
	    }
	}
    
	/**
	 * Reads the version, builds the spinner and the download dialog, then starts the storage,
	 * network, manifest and file chain unless a download from an earlier instance is still
	 * running.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new LanneRoStats().SendLanneRoStats(this); // statistics at the app's first run
	
        
    	try {
			// On NameNotFoundException the version keeps its previous value, which is 1 on a first
			// run.
			EXP_MAIN_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}

    	// Create background layout
    	mBackgroundLayout = new RelativeLayout(this);
    	
    	// Create spinning gear for initialization process
    	mSpinningGear = new ProgressBar(this);
    	mSpinningGear.setIndeterminate(true);
    	mSpinningGear.setVisibility(View.VISIBLE);
    	// The spinner sits at the bottom-right corner of the full-screen background.
    	LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	mBackgroundLayout.addView(mSpinningGear, layoutParams);
    	
    	// Create alertDialog for download
		LinearLayout alertDialogLayout = new LinearLayout(this);
		alertDialogLayout.setOrientation(LinearLayout.VERTICAL);	
    	RelativeLayout progressBarTextLayout = new RelativeLayout(this);
    	mDownloadProgressTextView = new TextView(this); 
    	mDownloadProgressTextView.setText("0 MB / 0 MB");
    	RelativeLayout.LayoutParams textLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	textLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	textLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    	progressBarTextLayout.addView(mDownloadProgressTextView, textLayoutParam);
    	mDownloadPercentTextView = new TextView(this);
    	mDownloadPercentTextView.setText("0 %");
    	RelativeLayout.LayoutParams textLayoutParam2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	textLayoutParam2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    	textLayoutParam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	progressBarTextLayout.addView(mDownloadPercentTextView, textLayoutParam2);
    	// The horizontal bar stays indeterminate until the first progress update switches it to a
    	// 0 to 100 scale.
    	mDownloadProgressBar = new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
    	mDownloadProgressBar.setIndeterminate(true);
    	alertDialogLayout.addView(progressBarTextLayout);
    	alertDialogLayout.addView(mDownloadProgressBar, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		// The dialog cannot be cancelled and has no buttons; it only goes away through dismiss()
		// in onPause or at the end of DownloaderTask.
		mDownloadAlertDialog = new AlertDialog.Builder(this).setView(alertDialogLayout)
		.setOnKeyListener(new DialogInterface.OnKeyListener () {        	
        	// Returning true consumes the search key; every other key returns false and is handled
        	// as usual.
        	public boolean onKey(DialogInterface dlg, int keycode, KeyEvent ev) {
        		return keycode == KeyEvent.KEYCODE_SEARCH; // Lock search button
        	}
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dlg) {
        	}
        }).setCancelable(false).setTitle(R.string.bulkydownload_download_ui_title).create();

		// Initialize layout
    	setContentView(mBackgroundLayout, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	// The screen stays on for as long as this layout is shown, which covers long downloads.
    	mBackgroundLayout.setKeepScreenOn(true);

    	// Start download process
    	if(!bIsDownloadingFile)
    	{
    		checkStorageDevice();
    	}
    }
         
    /**
     * A missing or read-only external storage root ends the flow with a pop-up whose OK button
     * finishes the activity; otherwise the network check follows.
     */
    protected void checkStorageDevice() {
    	
		File externalStorageDirectory = Environment.getExternalStorageDirectory();
		if(externalStorageDirectory == null || !externalStorageDirectory.canWrite())
			showFatalSystemPopUp(getResources().getString(R.string.bulkydownload_no_storage));
		else
			checkNetworkStatus();
    }

    protected void checkNetworkStatus() {
		
    	ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        // Connected means an active network whose state is exactly CONNECTED; the flag decides
        // later whether a missing file leads to a download offer or to the no-internet error.
        bIsConnected = (activeNetwork != null && activeNetwork.getState().compareTo(State.CONNECTED) == 0);
		if(!bIsConnected)
		{
			checkResource(); // If there is no internet connection, check for resource existence
		}
		else
		{
			downloadXMLResourceFile(); // Internet connection is here, first : downloads XML resource file (will then chain check resource)
		}
    }
    
    // This will launch a chain of events. Order is :
    // 1 - downloadXMLResourceFile
    // 2 - parseXMLResourceFile
    // 3 - checkResource
    // 4 - showDownloadAskPopup
    // 5 - startDownload
    // Then :
    // 6 - checkResource : 
    // 		a - no internet, file missing : show missing file popup
    // 		b - no internet, file delivered : run main activity
    //		c - internet, file missing : loop at 4)
    //		d - internet, corrupted : loop at 4) to show download ask popup again
    //		e - internet, correct : run main activity
    //
    // Note that with this protocol, file existence is still checked whenever a part of the
    // chain fails.
    
    protected void downloadXMLResourceFile() {

    	// execute() is called on the UI thread, and the task's onPostExecute picks up the chain
    	// there with parseXMLResourceFile and checkResource.
    	XMLDownloaderTask downloaderTask = new XMLDownloaderTask();
    	downloaderTask.execute();
    }
    
    /**
     * Scans the dlc elements in document order and stops at the first one whose versioncode equals
     * EXP_MAIN_VERSION; for example, with entries 11 and 12 and versionCode 12, the second entry
     * fills mFileMD5, mFileSize and mFileURL. It returns false when nothing matches or when any
     * exception occurs, such as a missing attribute or a non-numeric value.
     */
    protected boolean parseXMLResourceFile() {
    	
    	boolean bIsCorrectMD5Found = false;
    	
    	try
    	{
	        // If parsing, update resource file info
	        NodeList nodeList = mXMLDocument.getElementsByTagName("dlc");
	        for(int i = 0; i < nodeList.getLength(); i++)
	        {
	        	// Get current node
	        	Node currentNode = nodeList.item(i);
	
	        	// There can be multiple versions of main obb files. We must find the right one by matching main version Code
	        	NamedNodeMap attributes = currentNode.getAttributes();
	        	// parseInt throws on a missing or non-numeric versioncode, which sends control to
	        	// the catch below and makes the result false.
	        	int versionCodeNode = Integer.parseInt(attributes.getNamedItem("versioncode").getNodeValue());

	        	// If this node is good, then parse it
	        	if(versionCodeNode == EXP_MAIN_VERSION)
	        	{
	        		bIsCorrectMD5Found = true;
	            	
		        	// md5 is here
		        	mFileMD5 = attributes.getNamedItem("md5").getNodeValue();
		        	
		        	// size is here too
		        	mFileSize = Long.parseLong(attributes.getNamedItem("size").getNodeValue());
		            
			        // Get sub nodes
		        	NodeList subNodeList = currentNode.getChildNodes();
			        // Child nodes include whitespace text nodes, so only a node whose name is
			        // exactly url counts; its first child is expected to be the text node holding
			        // the address.
			        for(int j = 0; j < subNodeList.getLength(); j++)
			        {
			        	// Get current sub node
			        	Node currentSubNode = subNodeList.item(j);
			
			        	// Take the first url sub node
			        	String subNodeName = currentSubNode.getNodeName();
			        	if(subNodeName.compareTo("url") == 0){
			        		NodeList urlNodeList = currentSubNode.getChildNodes();
			        		Node urlNode = urlNodeList.item(0);
			        		mFileURL = urlNode.getNodeValue();
			        		break;
			        	}
			        }
			        
			        break;
	        	}	        	
	        }	        
        }
    	catch (Exception e)
        {
        	e.printStackTrace();
        	return false;
        }
        
    	// A false result makes XMLDownloaderTask clear mXMLDocument, so onResourceChecked treats
    	// the manifest as unavailable.
    	if(bIsCorrectMD5Found)
    		return true;
    	else
    		return false;
    }
    
    /**
     * Used for every dead end; the only button finishes the activity, and show() is posted to the
     * UI thread so workers and dialog callbacks can call it.
     */
    protected void showFatalSystemPopUp(String strMsg) {
    	
        final AlertDialog.Builder adb = new AlertDialog.Builder(this)
        .setPositiveButton(getResources().getString(android.R.string.ok), 
        		new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dlg, int which) {
                        finish();  // Exit on fatal error
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    
                    public boolean onKey(DialogInterface dlg, int keycode, KeyEvent ev) {
                        return keycode == KeyEvent.KEYCODE_SEARCH; // Lock search button
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    public void onCancel(DialogInterface dlg) {
                    }
                }).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.text_error_title)
                .setMessage(strMsg);
        
        runOnUiThread(new Runnable() {
        	
			@Override
			public void run() 
			{
                adb.create().show();
			}
        });
    }
    
    /**
     * Hashing a large obb can take a long time, so the check runs on a new thread while the
     * spinner shows, and its result goes back through resourceCheckHandler.
     */
    protected void checkResource() {

    	mSpinningGear.setVisibility(View.VISIBLE);
		Thread checkResourceThread = new Thread(new Runnable()
                    {
                        public void run() 
                        {
                        	boolean resourceIsAvailable = expansionFilesDelivered();
                            Message m = resourceCheckHandler.obtainMessage();
                            // what 1 marks a check result, and arg1 carries the boolean as 1 or 0
                            // because a Message has no boolean field.
                            m.what = 1;
                            m.arg1 = resourceIsAvailable ? 1 : 0;
                            resourceCheckHandler.sendMessage(m);
                        }
                    });

                    // Start the thread running
                    checkResourceThread.start();
    }

    /**
     * A Handler built without a Looper binds to the thread that creates the activity, the main
     * thread, so handleMessage runs there and onResourceChecked runs on the UI thread.
     */
    final Handler resourceCheckHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The resource check is complete
            if (msg.what == 1) 
            {
            	final boolean filesDelivered = msg.arg1 == 1 ? true : false;
                BulkyDownloadActivity.this.runOnUiThread(new Runnable() {
                    
                    public void run() {
                    	onResourceChecked(filesDelivered);
                    }
                });
            }
        }
    };
    
    /**
     * A present file always launches. A missing file gives the download offer only when online
     * with a parsed manifest, the manifest error when online without one, and the no-internet
     * error when offline. Offline, present means the file exists, because no MD5 is checked then.
     */
    protected void onResourceChecked(boolean bIsPresent) {
    	
    	if(bIsConnected)
    	{
	    	if(bIsPresent)
	    	{
	    		runMainActivity();
	    	}
	    	else
	    	{
	    		// mXMLDocument is non-null only after a successful download and a matching entry,
	    		// which ensures mFileSize and mFileURL are set before the offer uses them.
	    		if(mXMLDocument != null)
	    			showDownloadAskPopup();
	    		else
	    			showFatalSystemPopUp(getResources().getString(R.string.bulkydownload_download_xml_error));
	    	}
    	}
    	else
    	{
	    	if(bIsPresent)
	    	{
	    		runMainActivity();
	    	}
	    	else
	    	{
	    		showFatalSystemPopUp(getResources().getString(R.string.bulkydownload_no_internet));
	    	}    		
    	}
    }
    
    /**
     * Yes starts the download; No ends at a fatal pop-up that finishes the activity, and the
     * dialog cannot be dismissed any other way.
     */
    protected void showDownloadAskPopup() {
    	
    	final AlertDialog.Builder adb = new AlertDialog.Builder(this)
        .setPositiveButton(getResources().getString(android.R.string.yes), 
                new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dlg, int which) {
                        startDownload();
                    }
                }).setNegativeButton(getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {
                    
                    public void onClick(DialogInterface dlg, int which) {
                        showFatalSystemPopUp(getResources().getString(R.string.bulkydownload_download_refused));
                    }
                }).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    
                    public boolean onKey(DialogInterface dlg, int keycode, KeyEvent ev) {
                        return keycode == KeyEvent.KEYCODE_SEARCH; // Lock search button
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    public void onCancel(DialogInterface dlg) {
                    }
                }).setCancelable(false);

    	// Create popup text with file size computation
    	String textMsg = getResources().getString(R.string.bulkydownload_request_popup_msg);
    	// Bytes become MB rounded half-even to one decimal; for example, 157286400 bytes gives
    	// 150.0 and 1153434 bytes (1.1000003 MB) gives 1.1.
    	double fileSizeInMB = mFileSize / (1024.0 * 1024.0);  
    	BigDecimal fileSizeRounded = new BigDecimal(fileSizeInMB);
    	fileSizeRounded = fileSizeRounded.setScale(1, RoundingMode.HALF_EVEN); // round to *one* digit after comma
    	// Every XXX in the localized text is replaced; replaceAll reads XXX as a regex, but it has
    	// no special characters, so it matches literally.
    	textMsg = textMsg.replaceAll("XXX", Double.toString(fileSizeRounded.doubleValue()));
    	adb.setMessage(textMsg);
    	
    	runOnUiThread(new Runnable() {
        	
			@Override
			public void run() 
			{
	           	adb.create().show();        	
			}
        });
    }
    
    /**
     * bIsOver is set before the active check, so a call made while paused is carried out later by
     * onResume instead of being lost.
     */
    protected void runMainActivity() {

    	mSpinningGear.setVisibility(View.GONE);	
    	bIsOver = true;
    	
    	if(bIsActive)
    	{
	        // Broadcast this intent in order to run our main activity
	        Intent bulkyIntent = new Intent(getPackageName() + ".intent.bulky.DOWNLOAD");
	      	// The action and the extra are both built from the package name, so a receiver must
	      	// match this exact action, key and value to react.
	      	bulkyIntent.putExtra(getPackageName(), "resource.OK");
	        sendBroadcast(bulkyIntent);
    	}
    }   
    
    /**
     * Runs on the worker thread from checkResource. It opens the expansion zip for
     * EXP_MAIN_VERSION and passes it to BulkyEngineActivity and APEZProvider before any hash
     * check. It returns true when the zip exists and, if online with a known MD5, when the file
     * hash matches; any exception returns false.
     */
    boolean expansionFilesDelivered() {
    	
    	InputStream is = null;
    	try {
    		
            ZipResourceFile expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), EXP_MAIN_VERSION, EXP_PATCH_VERSION);
            
            BulkyEngineActivity.expansionFile = expansionFile;
            APEZProvider.setAPKZipFile(expansionFile);
        	
    		boolean bIsCorrectMD5 = false;
    		
            if(bIsConnected && mFileMD5 != null)
            {
	            // Get the file as File
	            mObbFile = expansionFile.getZipFile();
	            
	            // Check MD5
	            MessageDigest md = MessageDigest.getInstance("MD5");
	            is = new FileInputStream(mObbFile);
	            // The file is hashed in 8 KB chunks so a large obb never has to fit in memory.
	            byte[] buffer = new byte[8192];
	            int read = 0;
	            while( (read = is.read(buffer)) > 0) {
	                md.update(buffer, 0, read);
	            }
	            byte[] md5sum = md.digest();
	            // Signum 1 reads the digest as a positive number; toString(16) drops leading zeros
	            // and gives lowercase hex, so the next line pads to 32 characters and the manifest
	            // md5 must be lowercase to match.
	            BigInteger bigInt = new BigInteger(1, md5sum);
	            String currMD5 = bigInt.toString(16);
	            // For example, a digest starting with byte 0x0a gives 31 hex digits starting with
	            // a, and the padding turns them into 32 starting with 0a.
	            currMD5 = String.format("%32s", currMD5).replace(' ', '0');
	            
	            if(currMD5.compareTo(mFileMD5) == 0)
	            	bIsCorrectMD5 = true;
            }
            
            // A missing zip, or a mismatch when a hash is known, means not delivered; otherwise
            // the file counts as ready.
            if(expansionFile == null || (mFileMD5 != null && !bIsCorrectMD5))
            	return false;
    		    
            return true;         
        }
        catch (Exception e) {
        	// Missing or unreadable expansion file
        	return false;
        }
        finally {
        	// The stream is closed on every path, and a close failure is ignored so it cannot
        	// change the result.
        	if (is != null) try { is.close(); } catch (IOException closeError) {}
        }
    }
    
    /**
     * The flag is set before execute so that onResume and a recreated onCreate see a download in
     * progress; the URL comes from the manifest entry.
     */
    protected void startDownload() {
    	
    	mSpinningGear.setVisibility(View.GONE);
		bIsDownloadingFile = true;
		
		DownloaderTask downloaderTask = new DownloaderTask();
    	downloaderTask.execute(new String[] { mFileURL });    	
    }
    
    /**
     * Fetches and parses the manifest off the UI thread. The result is null on a network failure
     * or a parse failure; a non-200 status is only logged, and the body is still parsed.
     */
    private class XMLDownloaderTask extends AsyncTask<Void, Integer, Document> {

    	@Override
    	protected Document doInBackground(Void... params) {
                
    		Document doc = null;
    		
            // Get server response
            HttpGet request = new HttpGet(mXMLUrl);
            HttpClient client = new DefaultHttpClient();
            HttpResponse httpResponse = null;
            try 
            {
            	httpResponse = client.execute(request);
            }
            catch (ClientProtocolException e1) 
            {
            	e1.printStackTrace();
            	return doc;
            }
            catch (Exception e) 
            {
            	e.printStackTrace();
            	return doc;
            }
            StatusLine status = httpResponse.getStatusLine();
            if (status.getStatusCode() != HttpStatus.SC_OK)
                Log.d("BulkyLog","HTTP error, invalid server status code: " + httpResponse.getStatusLine());
                 
            // Initialize document
            DocumentBuilderFactory docBuildFact = DocumentBuilderFactory.newInstance();
            try
            {
            	// Refuse DOCTYPE declarations so no external entities get resolved
            	docBuildFact.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch (ParserConfigurationException e)
            {
            	// Feature not supported by this parser
            }
            try 
            {
				DocumentBuilder docBuilder = docBuildFact.newDocumentBuilder();
				// Any parse or stream error is printed and leaves doc null, which
				// onResourceChecked later reports as a manifest error if the file is missing.
				doc = docBuilder.parse(httpResponse.getEntity().getContent());
            }
            catch (ParserConfigurationException e1) 
            {
				e1.printStackTrace();
			} 
            catch (IllegalStateException e) 
            {
				e.printStackTrace();
			} 
            catch (SAXException e) 
            {
				e.printStackTrace();
			} 
            catch (Exception e) 
            {
				e.printStackTrace();
			}
            client.getConnectionManager().shutdown();
            
            return doc;
    	}
    	

    	@Override
        protected void onPostExecute(Document result) 
        {
            // The document is kept only when it has a matching entry, and checkResource runs
            // either way so that a file already on disk can still be used.
            mXMLDocument = result;
            if(result != null)
            {
            	if(!parseXMLResourceFile())
            		mXMLDocument = null;
            }
            
            checkResource();
        }
    }
    
    /**
     * Streams the obb to a temp file and reports progress as the cumulative byte count; the
     * Boolean result tells whether the stream finished without an exception.
     */
    private class DownloaderTask extends AsyncTask<String, Long, Boolean> {
    	
        /**
         * Kept as a field so that onPostExecute can move the finished file to the obb path.
         */
        File tmpFile = null;
    	
        @Override
        protected void onPreExecute()
        {
        	// Runs on the UI thread before doInBackground, so the dialog is up before any bytes
        	// arrive.
        	mDownloadAlertDialog.show();
        }
        
        @Override
        protected Boolean doInBackground(String... sUrl) {
                
        	boolean bIsOK = true;
        	InputStream tmpinput = null;
        	OutputStream output = null;
        	
            try 
            {
                // Open a connection to that URL.
                URL url = new URL(sUrl[0]);

                URLConnection connection = url.openConnection();
                // Connecting first makes an unreachable host fail into the catch block before any
                // file is touched.
                connection.connect();

                String packageName = BulkyDownloadActivity.this.getPackageName();
                if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
                {
                    File root = Environment.getExternalStorageDirectory();               
                    File expPath = new File(root.toString()+"/Android/obb/"+packageName);
                    if(!expPath.exists())
                        expPath.mkdirs();
                
                    // The name has the form main.<version>.<package>.obb, for example
                    // main.12.<package>.obb for versionCode 12, under Android/obb/<package> on
                    // external storage.
                    String strMainPath = expPath + File.separator + "main." + EXP_MAIN_VERSION + "." + packageName + ".obb";
                    mObbFile = new File(strMainPath);
                    
                    // The old obb is deleted before downloading, so after a failed download no obb
                    // is left at that path.
                    if(mObbFile.exists())
                    	mObbFile.delete();
                }
                
                // Get file (create a tmp file first in case of network issue)
                tmpinput = new BufferedInputStream(url.openStream());
                // The temp file sits in the obb's own folder, so the later renameTo only moves it
                // within the same directory.
                tmpFile = new File(mObbFile.getParent(), "tmpdownload");
                if(!tmpFile.exists())
                {
                    tmpFile.createNewFile();
                }
                output = new FileOutputStream(tmpFile);
                byte data[] = new byte[1024];

                long total = 0;
                int count = 0;
                // publishProgress receives the running total after each read of up to 1 KB.
                while ((count = tmpinput.read(data)) != -1) 
                {
                    total += count;
                    publishProgress(total);
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                tmpinput.close();
            }
            catch(Exception e)
            {
            	// On failure both streams are closed, the partial temp file is removed and the
            	// task reports false.
            	e.printStackTrace();
            	if (output != null) try { output.close(); } catch (IOException closeError) {}
            	if (tmpinput != null) try { tmpinput.close(); } catch (IOException closeError) {}
                if(tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete();
                }
                bIsOK = false;
            }

            return bIsOK;
        }
        
        @Override
        protected void onProgressUpdate(Long... progress) {
        
        	// Update progress bar
        	int progressPercentage = (int) ((double) (progress[0] * 100) / mFileSize);
        	mDownloadProgressBar.setIndeterminate(false);
        	mDownloadProgressBar.setMax(100);
        	mDownloadProgressBar.setProgress(progressPercentage);
        	mDownloadPercentTextView.setText(Integer.toString(progressPercentage) + "%");

        	// Update text (size)
        	double fileSizeInMB = mFileSize / (1024.0 * 1024.0);
        	BigDecimal fileSizeRounded = new BigDecimal(fileSizeInMB);
        	fileSizeRounded = fileSizeRounded.setScale(1, RoundingMode.HALF_EVEN); // round to *one* digit after comma
        	
        	double progressInMB = progress[0] / (1024.0 * 1024.0);
        	BigDecimal progressInMBRounded = new BigDecimal(progressInMB);
        	progressInMBRounded = progressInMBRounded.setScale(1, RoundingMode.HALF_EVEN); // round to *one* digit after comma
        	
        	// Both figures use the same one-decimal rounding as the offer pop-up, giving text such
        	// as 25.0 MB / 50.0 MB.
        	mDownloadProgressTextView.setText(Double.toString(progressInMBRounded.doubleValue()) + " MB / " + Double.toString(fileSizeRounded.doubleValue()) + " MB");
        }

        @Override
        protected void onPostExecute(Boolean result) 
        {
        	// Runs on the UI thread: the dialog closes and the flag clears first, then the result
        	// picks the next step.
        	mDownloadAlertDialog.dismiss();
        	bIsDownloadingFile = false;
        	
        	if(result)
        	{
        		// Rename tmp file to obb file
                tmpFile.renameTo(mObbFile);
                
                checkResource();
        	}
        	else
        	{
        		// Any exception during download ends the flow with a pop-up that finishes the
        		// activity.
        		showFatalSystemPopUp(getResources().getString(R.string.bulkydownload_download_process_error));
        	}
        }        
    }
}
