package com.prinenor.engine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.expansion.zipfile.APEZProvider;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.prinenor.service.BulkyChannelv2;
import com.prinenor.service.FacebookHelper;
import com.prinenor.service.IInAppBuyable;
import com.prinenor.service.SFRHelper;
import com.prinenor.service.ShopManager;
import com.prinenor.service.ShopManager.Stores;
import com.prinenor.service.download.BulkyDownloadActivity;
import com.prinenor.service.twitter.TwitterManager;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubView;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingActivity;
import net.robotmedia.billing.model.Transaction;

/**
 * Hosts the GL engine view, the web and video overlays and the ad banner. It forwards lifecycle,
 * input and sensor events to BulkyEngineJNI and m_view, and routes purchases to the selected
 * store.
 */
public class BulkyEngineActivity extends AbstractBillingActivity implements SensorEventListener, IInAppBuyable
{
	private final Handler mFacebookHandler = new Handler();
	final Runnable mUpdateFacebookNotification = new Runnable() {
	    public void run() {
        }
    };
	
	private static final String CHARTBOOST_APPID = "YOUR_CHARTBOOST_APP_ID";        
	private static final String CHARTBOOST_APPSIGNATURE = "YOUR_CHARTBOOST_APP_SIGNATURE";      
	
	
	private static final String MOPUB_UNITID = "YOUR_MOPUB_AD_UNIT_ID";
	
	private static final String TAPJOY_APPID = "YOUR_TAPJOY_APP_ID";
	private static final String TAPJOY_SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";
	
	private static final String FLURRY_APPKEY = "YOUR_FLURRY_APP_KEY";
	
	private static final String FACEBOOK_PERMISSION = "publish_stream";
	private static final String FACEBOOK_TAG = "Facebook";
	
	
	protected RelativeLayout m_mainLayout;
	protected RelativeLayout m_WebViewLayout;
	protected MoPubView mAdView;
	protected boolean bIsAdLoading;
    protected BulkyEngineGLSurfaceView m_view;
    protected BulkyEngineWebView m_webview;
    protected BulkyEngineSoftKeyboard m_softkeyb;
    protected BulkyEngineSensor m_sensorAccelerometer;
    protected BulkyEngineSensor m_sensorMagneticField;
    public static String packageName;
    public static boolean isChannelRunning = false;
    public static boolean bChartboostEnabled = false;
    public static boolean bMopubEnabled = true;
    public static boolean bGiftizEnabled = false;
    public static boolean bTapjoyEnabled = true;
    public static boolean bFlurryEnabled = true;
    
    
	protected Chartboost chartboost;
	
	protected static TwitterManager m_twitter = null;
	
	protected Configuration m_config;
	protected InputMethodManager m_inputMethodManager;

	protected boolean m_isPausedBefore;

	// VIDEOVIEW
	protected static BulkyEngineVideoView m_videoView;

	protected static boolean isVideoComplete = false;

    /**
     * Runs once at class load, before any onCreate has set DEBUGGABLE. The log lines here follow
     * whatever value DEBUGGABLE holds at that moment.
     */
    static
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** Load native lib: libopenal.so [LGPL] ***");
        }
        System.loadLibrary("openal");
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** Load native lib: libsndfile.so [LGPL] ***");
        }
        System.loadLibrary("sndfile");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// DEBUGGABLE follows the manifest's debuggable flag. Every later log guard in this class
    	// reads it.
    	BulkyEngineLog.DEBUGGABLE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.onCreate(" + (savedInstanceState != null ? savedInstanceState.toString() : "null") + ") ***");
        }

        // Assigned at the very start, well before BulkyEngineJNI.onCreate runs at the end of this
        // method.
        BulkyEngineJNI.activity = this;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
   		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	// Turns off persistent HTTP connections for the whole process, not just this activity.
    	System.setProperty("http.keepAlive", "false");
        
        super.onCreate(savedInstanceState);

        packageName = this.getPackageName();
        m_view = new BulkyEngineGLSurfaceView(this);
        m_webview = new BulkyEngineWebView(this);
        
        m_mainLayout = new RelativeLayout(getApplicationContext());
        m_WebViewLayout = new RelativeLayout(getApplicationContext());
        m_mainLayout.addView(m_view);
        m_mainLayout.addView(m_WebViewLayout); 
        // The web view layer is as wide as the display but starts a quarter of the way in. On an
        // 800-pixel display it begins at x = 200 and stays 800 wide.
        int width = getWindowManager().getDefaultDisplay().getWidth();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.FILL_PARENT);
        lp.leftMargin = (int) (width*0.25);
        m_WebViewLayout.setLayoutParams(lp);
        
        m_WebViewLayout.addView(m_webview, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        // Stays hidden until showWebView makes it visible.
        m_webview.setVisibility(View.INVISIBLE); 
        
        // MOPUB
        if(BulkyEngineActivity.bMopubEnabled) {
        mAdView = new MoPubView(this);
        mAdView.setAdUnitId(MOPUB_UNITID);
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        m_mainLayout.addView(mAdView, lp2);
		mAdView.setVisibility(View.INVISIBLE);
		mAdView.loadAd();
		// bIsAdLoading marks a request in flight. showBannerAds reads it so it does not force a
		// refresh on top of a load that is still running.
		bIsAdLoading = false;
		
        mAdView.setOnAdWillLoadListener(new MoPubView.OnAdWillLoadListener() {
			@Override
			public void OnAdWillLoad(MoPubView m, String url) {
				bIsAdLoading = true;
			}
        });
        
        mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
			@Override
			public void OnAdLoaded(MoPubView m) {
					bIsAdLoading = false;
			}
        });
        
        mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
			@Override
			public void OnAdFailed(MoPubView m) {
				bIsAdLoading = false;
			}
        });
        }
        
        if(bGiftizEnabled) {
       	 	RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
       	 	lp3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        	lp3.leftMargin = 20;
        }
        
        setContentView(m_mainLayout);    

        // TAPJOY
        if(bTapjoyEnabled) {
        TapjoyConnect.requestTapjoyConnect(this, TAPJOY_APPID, TAPJOY_SECRET_KEY);
        }

        // FLURRY ANALYTICS
        if(bFlurryEnabled) {
        	new FlurryAgent.Builder().build(this, FLURRY_APPKEY);
        }

        // FACEBOOK
        FacebookHelper.getInstance().onCreate(this); 

        // INITIALIZE STORE
        ShopManager.store = Stores.GOOGLE_PLAY;
        if(ShopManager.store == Stores.SFR_SMS) {
        	SFRHelper.getInstance().init(this);
        }
        
        // CHARTBOOST
        if(BulkyEngineActivity.bChartboostEnabled) {
		chartboost = Chartboost.sharedChartboost();
		chartboost.onCreate(this, CHARTBOOST_APPID, CHARTBOOST_APPSIGNATURE, null);
		chartboost.startSession();
        }
		
        // A copy is kept because the live configuration object can change. onConfigurationChanged
        // needs the previous orientation to compare against.
        m_config = new Configuration(getResources().getConfiguration());
        m_softkeyb = new BulkyEngineSoftKeyboard(this, m_view);
        m_sensorAccelerometer = BulkyEngineSensor.getSensor(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME, this);
        m_sensorMagneticField = BulkyEngineSensor.getSensor(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_GAME, this);

        // VIDEOVIEW (FULLSCREEN)
        m_videoView = new BulkyEngineVideoView(this);
        RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp6.addRule(RelativeLayout.CENTER_IN_PARENT);
        m_mainLayout.addView(m_videoView, lp6);
        m_videoView.setVisibility(View.GONE);
                         
        BulkyEngineJNI.onCreate();
    }
   
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // An orientation change is queued to the GL view only when the orientation actually
        // differs. The stored copy is replaced afterwards in every case.
        if (m_config.orientation != newConfig.orientation)
        {
            this.m_view.queueScreenOrientationChanged(getScreenOrientation());
        }
        m_config = new Configuration(newConfig);
    }

    @Override
    public void onLowMemory()
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.onLowMemory() ***");
        }

        super.onLowMemory();
    }
    @Override
    protected void onRestart()
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.onRestart() ***");
        }

        // Lifecycle calls into native code take the renderer's mutex, so they never run while the
        // renderer is inside a section guarded by the same lock.
        synchronized (this.m_view.getRenderer().mutexRenderer)
        {
            BulkyEngineJNI.onRestart();
        }
        super.onRestart();
    }
    @Override
    protected void onStart()
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.onStart() ***");
        }

        synchronized (this.m_view.getRenderer().mutexRenderer)
        {
            BulkyEngineJNI.onStart();
        }
        super.onStart();
        
    	if(ShopManager.store != null) {
        	if(ShopManager.store == Stores.AMAZON) {
        		// A new observer is registered on every onStart, but only for the Amazon store.
        		BasePurchasingObserver observer = new BulkyAmazonObserver();
        		PurchasingManager.registerObserver(observer);
        	}
        }
    	
        if(BulkyEngineActivity.bChartboostEnabled) {
		chartboost.onStart(this);  
        }
        
    }
    @Override
    protected void onResume()
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.onResume() ***");
        }

        super.onResume();
        
        // FACEBOOK
        FacebookHelper.getInstance().onResume();
        
        // TWITTER
        if(BulkyEngineActivity.m_twitter != null) {
        	final BulkyEngineActivity activity = this;
        	// The Twitter resume work runs on its own thread, off the UI thread.
        	Thread thread = new Thread(new Runnable() { public void run() { BulkyEngineActivity.m_twitter.onResume(activity);} });
        	thread.start();
        }

        // TAPJOY
        if(bTapjoyEnabled) {
            TapjoyConnect.getTapjoyConnectInstance().getTapPoints( new TapjoyNotifier() {
				@Override
				public void getUpdatePointsFailed(String error) { Log.w("BulkyEngine", error); }
				@Override
				public void getUpdatePoints(String currencyName, int pointTotal) {
					// A zero or negative total is ignored. Otherwise the points go to the game
					// first, then the whole total is spent. This brings the server balance back
					// down so the next resume only sees newly earned points.
					if(pointTotal > 0) {
						BulkyEngineJNI.onCurrencyRedeemed(pointTotal);
						// Spend the points
				        TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, new TapjoySpendPointsNotifier() {
				            @Override
				            public void getSpendPointsResponse(String currencyName, int currencyTotal) {
				            	
				            }

				            @Override
				            public void getSpendPointsResponseFailed(String message) {
				            	Log.e("BulkyLog", message);
				            }
				        });
					}
				}
            });
        }
        
        if(ShopManager.store == Stores.SFR_SMS) {
        	SFRHelper.getInstance().onResume(this);
        }
    }
    @Override
    protected void onPause()
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.onPause() ***");
        }

        if (this.m_sensorAccelerometer != null)
        {
            this.m_sensorAccelerometer.onPause();
        }
        if (this.m_sensorMagneticField != null)
        {
            this.m_sensorMagneticField.onPause();
        }
        this.m_view.onPause();
        this.m_softkeyb.onPause();
        
        if(m_videoView != null) {
        	if(m_videoView.hasAVideo()) {
        		// Save current viewing position
        		m_videoView.pausePosition = m_videoView.getCurrentPosition();
        		m_videoView.suspend();
        	}
        }
        
        synchronized (this.m_view.getRenderer().mutexRenderer)
        {
            BulkyEngineJNI.onPause();
        }
        // Engine resume is deferred to onWindowFocusChanged rather than onResume. This flag makes
        // that resume happen only after a real pause, not on every focus gain such as a closed
        // dialog.
        this.m_isPausedBefore = true;

        super.onPause();
        
        // FACEBOOK
        FacebookHelper.getInstance().onPause();
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FacebookHelper.getInstance().onSaveInstanceState(outState);
    }

    @Override
    public synchronized void onWindowFocusChanged(boolean pHasWindowFocus)
    {
        super.onWindowFocusChanged(pHasWindowFocus);

        if (pHasWindowFocus == true)
        {
            if (this.m_sensorAccelerometer != null)
            {
                this.m_sensorAccelerometer.onResume();
            }
            if (this.m_sensorMagneticField != null)
            {
                this.m_sensorMagneticField.onResume();
            }
            // Runs only once after each onPause. The flag is cleared at the end, so a later focus
            // change without a pause skips this block.
            if (this.m_isPausedBefore)
            {
                if (BulkyEngineLog.DEBUGGABLE == true)
                {
                    Log.i("BulkyEngine", "*** BulkyEngineActivity.onWindowFocusChanged(true) ***");
                }

                this.m_view.onResume();
                this.m_softkeyb.onResume();
                
              	// VideoView
                if(m_videoView != null) {
                	if(m_videoView.hasAVideo()) {
                		m_videoView.resume();
                		m_videoView.seekTo(m_videoView.pausePosition);
                    } 
                }
                
                synchronized (this.m_view.getRenderer().mutexRenderer)
                {
                    BulkyEngineJNI.onResume();
                }
                this.m_isPausedBefore = false;
            }
        }
    }
    @Override
    protected void onStop()
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.onStop() ***");
        }

        synchronized (this.m_view.getRenderer().mutexRenderer)
        {
            BulkyEngineJNI.onStop();
        }

        super.onStop();
        
        // FLURRY ANALYTICS
        if(bFlurryEnabled) {
        	FlurryAgent.onEndSession(this);
        }
        
        // CHARTBOOST
        if(BulkyEngineActivity.bChartboostEnabled) {
		chartboost.onStop(this); 
        }
        
    }
    @Override
    protected void onDestroy()
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.onDestroy() ***");
        }

        synchronized (this.m_view.getRenderer().mutexRenderer)
        {
            BulkyEngineJNI.onDestroy();
        }
        
        // mAdView exists only when bMopubEnabled was true in onCreate.
        if(bMopubEnabled) mAdView.destroy();
        
        FacebookHelper.getInstance().onDestroy();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent)
    {
        this.m_softkeyb.onKeyEvent(pKeyCode, pKeyEvent);

        this.m_view.queueKeyDownEvent(pKeyCode, pKeyEvent);
        // Every key is consumed without calling super, so default handling, including the back key
        // finishing the activity, never runs.
        return true;
    }

    @Override
    public boolean onKeyUp(final int pKeyCode, final KeyEvent pKeyEvent)
    {
        this.m_softkeyb.onKeyEvent(pKeyCode, pKeyEvent);

        this.m_view.queueKeyUpEvent(pKeyCode, pKeyEvent);
        // Same as onKeyDown: all key-up events are consumed, and the soft keyboard sees each one
        // before the GL view queues it.
        return true;
    }
    public BulkyEngineSoftKeyboard getSoftKeyboard()
    {
        return this.m_softkeyb;
    }
    
    /// TWITTER FUNCTIONS
    public void initTwitter(String _key, String _secret, String _callback)
    {
    	// Only the first call creates the static TwitterManager. Later calls reuse it and ignore
    	// the new key, secret and callback. Because it is static, it also outlives a recreated
    	// activity.
    	if(BulkyEngineActivity.m_twitter == null)
    	{
    		BulkyEngineActivity.m_twitter = new TwitterManager(_key, _secret, _callback);
    	}
    	BulkyEngineActivity.m_twitter.checkForSavedLogin(this);
    }
    
    /// FACEBOOK FUNCTIONS
    public void fbPublishWallMessage(String _name, String _message, String _link, String _picture, String _caption) {
    	// FacebookHelper takes the picture before the link, so these two are passed in a different
    	// order from this method's parameters.
    	FacebookHelper.getInstance().publishWallMessage(_name, _message, _picture, _link, _caption);
    }
    
    public void fbLogin() {
    	FacebookHelper.getInstance().fbLogin();
    }
    
    public void fbLogout() {
    	FacebookHelper.getInstance().fbLogout();
    }
    
    public void fbPostScore(int _score) {
    	FacebookHelper.getInstance().postScore(_score);
    }
    
    public void fbGetScore() {
    	FacebookHelper.getInstance().getScore();
    }
    
    public void fbRetrieveFriendsList() {
    	FacebookHelper.getInstance().retrieveFriendsList();
    }
    
    public void fbRetrieveFriendsScoreList() {
    	FacebookHelper.getInstance().retrieveFriendsScoreList();
    }
    
    public void fbLoadProfilePicture(String[] _ids) {
    	FacebookHelper.getInstance().loadProfilePicture(_ids);
    }
    
    public void fbSendGiftToPlayer(String _receiver, String _title, String _message, String _giftid) {
    	// FacebookHelper takes message, title and receiver in that order, which differs from this
    	// method's parameter order.
    	FacebookHelper.getInstance().sendGiftToPlayer(_message, _title, _receiver, _giftid);
    }
    
    public void fbReceiveGift() {
    	FacebookHelper.getInstance().receiveGift();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    
    /**
    * Returns true if the device's natural (unrotated) orientation is portrait.
    */
    protected boolean hasNaturalPortraitOrientation() {
    	/* Determine the orientation the device has by default. */
    	final Configuration config = this.getResources().getConfiguration();
    	final int rotation = getWindowManager().getDefaultDisplay().getOrientation();
    	// The natural orientation is portrait when an unrotated or half-turned display reports
    	// portrait, or when a quarter-turned display reports landscape. A natural-landscape tablet
    	// at ROTATION_0 reports landscape, so this returns false.
    	return (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
    	&& config.orientation == Configuration.ORIENTATION_PORTRAIT)
    	|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
    	&& config.orientation == Configuration.ORIENTATION_LANDSCAPE));
    }
    
    public int getScreenOrientation() {
    	boolean bOrientationNaturallyPortrait = this.hasNaturalPortraitOrientation();
    	int rotation = getWindowManager().getDefaultDisplay().getOrientation();
    	// Rotation is 0 to 3. A device whose natural orientation is landscape gets one extra
    	// quarter turn, and the mask wraps the sum back into 0 to 3. For example, a
    	// natural-landscape device at ROTATION_270 gives (3 + 1) & 3 = 0, and a natural-portrait
    	// device at ROTATION_90 gives 1.
    	return (rotation + (bOrientationNaturallyPortrait ? 0 : 1)) & 0x03;
    }
    
    // ===========================================================
    // Sensors
    // ===========================================================

    @Override
    public void onAccuracyChanged(final Sensor pSensor, final int pAccuracy)
    {
        
    }

    @Override
    public void onSensorChanged(final SensorEvent pEvent)
    {
    	// On natural-landscape devices the axes are remapped before dispatch: new x = old y and
    	// new y = -old x, so values [2, 5] become [5, -2]. This changes the event's own array, and
    	// it applies to every sensor type below, not only the accelerometer.
    	if(!this.hasNaturalPortraitOrientation()) {
    		// Users see the screen in the same direction as they hold the device
    		// Change the GL coordinates:
    		float sensorX_bak = pEvent.values[0];
    		pEvent.values[0] = pEvent.values[1];
    		pEvent.values[1] = -sensorX_bak;
    	}
    	
    	switch (pEvent.sensor.getType())
    	{
    	case Sensor.TYPE_ACCELEROMETER:
    		this.m_view.queueSensorAccelerometerEvent(pEvent);
    		break;

    	case Sensor.TYPE_MAGNETIC_FIELD:
    		this.m_view.queueSensorMagneticFieldEvent(pEvent);
    		break;

    	case Sensor.TYPE_ORIENTATION:
    		this.m_view.queueSensorOrientationEvent(pEvent);
    		break;

    	case Sensor.TYPE_GYROSCOPE:
    		this.m_view.queueSensorGyroscopeEvent(pEvent);
    		break;
    	}
    }

    // ===========================================================
    // Methods
    // ===========================================================
    
    protected void promptForExit() {
    	/* Carries the builder into the UI-thread runnable. */
        abstract class AlertBuilderRunnable implements Runnable {
          public AlertDialog.Builder adb;
          public AlertBuilderRunnable(AlertDialog.Builder _adb) { adb=_adb; };
        };
    	
    	AlertDialog.Builder adb = new AlertDialog.Builder(this)
    	.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(final DialogInterface dlg, final int which) {
    			// finish is queued on the GL thread, so it runs after any events already waiting
    			// there.
    			BulkyEngineActivity.this.m_view.queueEvent(new Runnable() { public void run() { BulkyEngineActivity.this.finish(); } });
    		}} )
    		.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
    			public void onClick(final DialogInterface dlg, final int which) {
    				BulkyEngineActivity.this.m_view.queueEvent(new Runnable() { public void run() { /* nop */ } });
    			}} )
    			.setOnKeyListener(new DialogInterface.OnKeyListener() {
    				public boolean onKey(final DialogInterface dlg, final int keycode, final KeyEvent ev) {
    					// Only the search key is swallowed. Every other key goes on to the dialog.
    					return keycode == KeyEvent.KEYCODE_SEARCH;
    				}
    			})
    			.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				public void onCancel(final DialogInterface dlg) {
    				}
    			})
    			.setCancelable(false);
    	adb.setMessage(getResources().getText(R.string.exit)+"?");
		// The builder is made on the calling thread, but the dialog is shown on the UI thread, as
		// Android requires.
		this.runOnUiThread(new AlertBuilderRunnable(adb){
			public void run(){
				adb.show();
			}
		}); 
    }
    
    protected void showKeyboard(boolean _bShow)
    {
        if (BulkyEngineLog.DEBUGGABLE == true)
        {
            Log.i("BulkyEngine", "*** BulkyEngineActivity.showKeyboard(" + _bShow + ") ***");
        }
        if (_bShow) {
            this.m_softkeyb.show();
        }
        else
        {
            this.m_softkeyb.hide();
        }
    }
    
    protected boolean isKeyboardVisible() {
    	return this.m_softkeyb.isVisible();
    }
    
    protected boolean isExternalStorageAvailable() {
    	String state = Environment.getExternalStorageState();
    	return (Environment.MEDIA_MOUNTED.equals(state));
    }

    protected void enableSensorAccelerometer(boolean _bEnable)
    {
        if (this.m_sensorAccelerometer != null)
        {
            this.m_sensorAccelerometer.enable(_bEnable);
        }
    }
    
    protected boolean checkSensorMagneticField() {
    	if(this.m_sensorMagneticField == null)
    		return false;

    	SensorManager mgr = (SensorManager)getSystemService(SENSOR_SERVICE);
        // Registering fails when the device has no default magnetic sensor, so the result reports
        // whether one can be used. The listener is removed straight away, which makes this only a
        // probe.
        boolean alreadyListening = mgr.registerListener(this, mgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
        mgr.unregisterListener(this, mgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        return alreadyListening;
    }
    
    protected void enableSensorMagneticField(boolean _bEnable)
    {
        if (this.m_sensorMagneticField != null)
        {
            this.m_sensorMagneticField.enable(_bEnable);
        }
    }
    
    protected void showBulkyChannel(String _url) {
    	Intent intent = new Intent(this, BulkyChannelv2.class);
    	intent.putExtra("url", _url);
    	startActivity(intent);
    }
    
    protected void showSystemPopUp(String text, boolean isOk) {
    	showSystemPopUp(text, isOk, null, null);
    }
    
    protected void showSystemPopUp(String text, boolean isOk, String okText, Drawable _drawable)
    {
    	/* Carries the builder into the UI-thread runnable. */
        abstract class AlertBuilderRunnable implements Runnable {
          public AlertDialog.Builder adb;
          public AlertBuilderRunnable(AlertDialog.Builder _adb) { adb=_adb; };
        };
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        	.setPositiveButton(okText==null ? "OK" : okText, new DialogInterface.OnClickListener() {
        		public void onClick(final DialogInterface dlg, final int which) {
        		}} )
        	.setOnKeyListener(new DialogInterface.OnKeyListener() {
        		public boolean onKey(final DialogInterface dlg, final int keycode, final KeyEvent ev) {
        			return keycode == KeyEvent.KEYCODE_SEARCH;
        		}
        	})
        	.setOnCancelListener(new DialogInterface.OnCancelListener() {
        		public void onCancel(final DialogInterface dlg) {
        		}
        	})
        	.setCancelable(false);
		
        // With an icon, the text becomes the title beside it; without one, it is the body message.
        if(_drawable != null) {
        	builder.setTitle(text).setIcon(_drawable);
        } else {
       		builder.setMessage(text);
       	}
      
        this.runOnUiThread(new AlertBuilderRunnable(builder){
			public void run(){
				builder.show();
			}
		});        	
    }
    
    /**
     * Builds <external storage>/Android/data/<package>/files and creates it when missing. The
     * result of mkdirs is not checked.
     */
    protected String getExternalPath() {
    	File root = Environment.getExternalStorageDirectory();      
        File dir = new File(root, "Android");
        dir = new File(dir, "data");
        dir = new File(dir, this.getPackageName());
        dir = new File(dir, "files");
        if(!dir.exists()) {
        	dir.mkdirs();
        }
    	return dir.getAbsolutePath();
    }
    
    protected String getFilesInDirectory(String dirPath) {
    	try {
    		// The internal files directory is tried first. The external files directory is used
    		// only when the internal path does not exist.
    		File dir = new File(this.getFilesDir(), dirPath);
    		if(!dir.exists()) {
    			dir = new File(getExternalPath() + "/" + dirPath);
    		}
    		
			if(dir.isDirectory())
			{
				// Names are joined with '|', for example "a.png|b.png". An empty directory gives
				// "". If list() returns null, the exception is caught and "" is returned.
				String[] children = dir.list();
				String all = "";
				for (String file : children) {
					if(all.equalsIgnoreCase("")) {
						all = file;
					}
					else {
						all = all + "|" + file;
					}
				}
				return all;
			}
		} catch (Exception e) {e.printStackTrace();}
		
		return "";
    }
    
    protected void removeFile(String filePath) {
		try {
    		// Search order is internal files, then external files, then external dlc/latest. Only
    		// the first existing path is considered.
    		File file = new File(this.getFilesDir(), filePath);
    		if(!file.exists()) {
    			file = new File(getExternalPath() + "/" + filePath);
    		}
    		if(!file.exists()) {
    			file = new File(getExternalPath() + "/dlc/latest/" + filePath);
    		}
			// Only a regular file is deleted. A directory at the path is left in place, and the
			// result of delete is not checked.
			if(file.exists() && file.isFile())
			{
				file.delete();
			}
		} catch (Exception e) {e.printStackTrace();}
    }

	protected boolean isDirExisting(String dirname) 
	{
		AssetManager am = getAssets();
		try { 
			// An empty list is turned into an IOException so the filesystem fallbacks run. An
			// asset directory with no entries therefore counts as missing from the assets.
			String[] fileList = am.list(dirname); 
			if (fileList == null || fileList.length == 0) throw new IOException(); 
		} catch (IOException e) {
			// Fallback order is the external files directory, then its dlc/latest subdirectory.
			// The method returns false only when neither exists.
			String path = getExternalPath() + "/" + dirname;
			File file = new File(path);
			if (!file.exists()) {
				path = getExternalPath() + "/dlc/latest/" + dirname;
				file = new File(path);
				if (!file.exists()) return false;
			}
		} return true;
	}
	
	protected void sendMail(String mail_title, String mail_body, String mail_to, String mail_cc, String mail_bcc, String attachment_name, String attachment_path) {		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("image/png");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mail_title);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(mail_body));
		
		// Recipients are separated by ';', so "a;b" gives two entries. A null list throws
		// NullPointerException here.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mail_to.split(";"));
		emailIntent.putExtra(android.content.Intent.EXTRA_CC, mail_cc.split(";"));
		emailIntent.putExtra(android.content.Intent.EXTRA_BCC, mail_bcc.split(";"));
		emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + attachment_path + "/" + attachment_name));
		startActivity(Intent.createChooser(emailIntent, "Email:"));
	}
 
	// TWITTER FUNC
	public void postTweet(String _text) {
		if(BulkyEngineActivity.m_twitter != null)
			BulkyEngineActivity.m_twitter.postTweet(_text, this);
	}
	
	// VIDEOVIEW (FULLSCREEN)
	protected void playMovieFullScreen(final String filename) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				try {
					BulkyEngineActivity.this.m_view.setVisibility(View.INVISIBLE);
					BulkyEngineActivity.m_videoView.setVisibility(View.VISIBLE);

                        // Play the video from the expansion file through the content provider
                        Uri CONTENT_URI = Uri.parse("content://" + BulkyEngineActivity.this.getPackageName() + ".provider.ZipFileContentProvider");
                        m_videoView.setVideoURI(Uri.parse(CONTENT_URI + "/" + filename));
                        m_videoView.start();
                        
                        // On completion the GL view is shown again and the finished flag is raised
                        // for isMovieFinished.
                        m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    	    @Override
							public void onCompletion(MediaPlayer mp) {
                    	    	BulkyEngineActivity.m_videoView.setVisibility(View.GONE);
                    	    	BulkyEngineActivity.this.m_view.setVisibility(View.VISIBLE);
                    	    	isVideoComplete = true;
                    	    }
                    	});

                        m_videoView.setOnTouchListener(new android.view.View.OnTouchListener() {
            		    	public boolean onTouch(View v, MotionEvent event) {
            		    		// Any touch on the video ends playback early.
            		    		stopMovieFullScreen();
            		    		return true;
            		    	}
                    	});
				}catch(Exception e){
					BulkyEngineActivity.m_videoView.setVisibility(View.GONE);
					BulkyEngineActivity.this.m_view.setVisibility(View.VISIBLE);		
					isVideoComplete = true;
				}
			}
		});
	}
	
	protected void stopMovieFullScreen() {
		try {
			BulkyEngineActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					BulkyEngineActivity.m_videoView.stopPlayback();
					BulkyEngineActivity.m_videoView.setVisibility(View.GONE);
					BulkyEngineActivity.this.m_view.setVisibility(View.VISIBLE);
					isVideoComplete = true;
				}
			});
		}catch (Exception e){};
	}
	
	/**
	 * Reading the flag clears it, so each end of a movie is reported only once.
	 */
	protected boolean isMovieFinished() {
		if(isVideoComplete)
		{
			isVideoComplete = false;
			return true;
		}
		return false;
	}
	
	/**
	 * Static and opened lazily, so it is shared across activity instances. If opening fails it
	 * stays null, the lookup below throws, and the caller receives null.
	 */
	public static ZipResourceFile expansionFile;
	
	protected InputStream openInAPKExpansion(String file) {
                
                if (expansionFile == null) {
                       try {
                           // Opens the main expansion file at EXP_MAIN_VERSION with patch version
                           // 0.
                           expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), BulkyDownloadActivity.EXP_MAIN_VERSION, 0);
                             // Initialize the content provider for async file access
                              APEZProvider.setAPKZipFile(expansionFile);
                       } catch (Exception e) {e.printStackTrace();};
                }

                InputStream inputStream = null;
                try {
                       inputStream = expansionFile.getInputStream(file);
                } catch (Exception e) {e.printStackTrace();};

                return inputStream;
    }
	
	protected AssetFileDescriptor openFdInAPKExpansion(String file) {
        
        if (expansionFile == null) {
               try {
                   expansionFile = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), BulkyDownloadActivity.EXP_MAIN_VERSION, 0);
                     // Initialize the content provider for async file access
                      APEZProvider.setAPKZipFile(expansionFile);
               } catch (Exception e) {e.printStackTrace();};
        }

        // Returns null when the expansion file or the entry cannot be opened.
        AssetFileDescriptor assetFd = null;
        try {  
               assetFd = expansionFile.getAssetFileDescriptor(file);
        } catch (Exception e) {e.printStackTrace();};

        return assetFd;
    }
	
	public void showWebView(final String url) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				m_webview.setVisibility(View.VISIBLE);
				m_webview.loadUrl(url);
			}
		});
	}
	
	public void hideWebView() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// about:blank is loaded before hiding so the previous page does not stay loaded
				// behind the invisible view.
				m_webview.loadUrl("about:blank");
				m_webview.setVisibility(View.INVISIBLE);
			}
		});
	}

	// LICENSE CHECK
	public byte[] getObfuscationSalt() {
	    return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	public String getPublicKey() {
	    return "YOUR_BASE64_PUBLIC_KEY"; 
	}
	
	// IN-APP BILLING
	public void onBillingChecked(boolean supported) {
	    if (supported) {
	        Log.i("In-App Billing", "Google Play in-app billing supported");
	    } else {
	    	Log.i("In-App Billing", "Google Play in-app billing NOT supported !");
	    }
	}
	
	public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
	    if (state == Transaction.PurchaseState.PURCHASED) {
	        ShopManager.getInstance().getKey(itemId);
	    }
	}
	
	public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
		String code = response.toString();
		// The response is matched by its enum name, without regard to letter case.
		if(code.equalsIgnoreCase("RESULT_OK")) {
			int kid = ShopManager.getInstance().getKey(itemId);
			BulkyEngineJNI.onItemBought(kid);
			
			if(bGiftizEnabled) {
				this.runOnUiThread(new Runnable() {
				public void run() {
				}});
			}
		} else {
			Log.e("In-App Billing", "Error during the transaction : " + code);
		}
	}
	
	public void buyItem(int _id, int _amount) {
		// _id indexes ShopManager's item list, and that same id goes to SFRHelper.
		String productId = ShopManager.getInstance().getItems().get(_id);
		if(ShopManager.store != null) {
			switch(ShopManager.store) {
			case GOOGLE_PLAY:
				this.requestPurchase(productId);
				break;
			case AMAZON:
				String requestId = PurchasingManager.initiatePurchaseRequest(productId);
				// The request id is recorded so BulkyAmazonObserver can find which product a
				// response belongs to.
				ShopManager.getInstance().requestMap.put(requestId, productId);
				break;
			case SFR_SMS:
				SFRHelper.getInstance().buyItem(_id, this);
			break;
			}
		}
	}
	
	// AMAZON IN-APP BILLING
	private class BulkyAmazonObserver extends BasePurchasingObserver {
	    public BulkyAmazonObserver() {
	        super(BulkyEngineActivity.this);
	    }

	    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
	        switch(purchaseResponse.getPurchaseRequestStatus()) {
	            case SUCCESSFUL: { 
	                // Purchase was successful.
	                
	            	String productId = ShopManager.getInstance().requestMap.get(purchaseResponse.getRequestId());
	            	// Responses whose request id is unknown are ignored. Known ids are removed
	            	// once credited, so a repeated response does not credit again.
	            	if(productId != null) {
	            		int kid = ShopManager.getInstance().getKey(productId);
	            		BulkyEngineJNI.onItemBought(kid);
	            		ShopManager.getInstance().requestMap.remove(purchaseResponse.getRequestId());
	            	}
	            	
	                break;
	            }
	        }
	    }
	}
	
	// CHARTBOOST
	public void showInterstitial() {
		if(BulkyEngineActivity.bChartboostEnabled) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				chartboost.showInterstitial();
			}
		});
		}
	}
	
	// MOPUB ADS
	public void showBannerAds(final boolean visible) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// A refresh is forced only when the banner goes from hidden to visible and no load
				// is already running. Auto-refresh stays on only while the banner is visible.
				boolean prevVisibilityState = (mAdView.getVisibility() == View.VISIBLE);
				
				mAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
				mAdView.setAutorefreshEnabled(visible);
				
				if(visible && !prevVisibilityState && !bIsAdLoading) {
					mAdView.forceRefresh();
				}
				
			}
		});
	}
	
	/**
	 * Always a no-op.
	 */
	void FlurryAppCircleShowVideo(String hook) {
	}
	
	/**
	 * Always reports that no video is available.
	 */
	boolean FlurryAppCircleisVideoAvailable(String hook) {
		return false;
	}
	
	// TAPJOY ADS
	public void TapJoyShowOffers() {
		if(BulkyEngineActivity.bTapjoyEnabled) {
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Launch the offerwall
				TapjoyConnect.getTapjoyConnectInstance().showOffers();
			}
		});
		}
	}
	
	public void showAdVideo() {
	}
	
	public boolean isAdVideoReady() {
		return false;
	}
	
	// GIFTIZ
	public void giftizMissionComplete() {
		if(BulkyEngineActivity.bGiftizEnabled) {
		this.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
		}
	}
	
	public void showGiftizButton(final boolean _bShow) {
		if(BulkyEngineActivity.bGiftizEnabled) {
		this.runOnUiThread(new Runnable() {
			public void run() {
			}
			});
		}
	}
	
	// FLURRY ANALYTICS
	public void logFlurryEvent(String event, String[] parameters) {
		if(BulkyEngineActivity.bFlurryEnabled) {
		if(parameters != null) {
			// parameters holds alternating key/value entries
			Map<String,String> params = new HashMap<String,String>();
			// parameters holds key/value pairs, so {"level","3","mode","easy"} becomes {level=3,
			// mode=easy}. The length must be even: a trailing key with no value throws
			// ArrayIndexOutOfBoundsException.
			for(int i=0;i<parameters.length;i+=2) {
				params.put(parameters[i], parameters[i+1]);
			}
			FlurryAgent.logEvent(event, params);
		} else {
			FlurryAgent.logEvent(event);
		}
		}
	}

	@Override
	public void onInAppItemPurchased(int _item) {
		
		BulkyEngineJNI.onItemBought(_item);
	}

	@Override
	public void onInAppItemCanceled(int _item) {}
	
	// Helpers functions
	public FileDescriptor pathToFileDescriptor(String strFileName)
	{
		// Returns null when the file cannot be opened.
		FileDescriptor out = null;
		try {
			FileInputStream inputStream = new FileInputStream(strFileName);
			out = inputStream.getFD();
		} catch (Exception ex) {
			Log.e("BulkyLog", "[pathToFileDescriptor] Can't create FileDescriptor");
			ex.printStackTrace();
		}

		return out;
	}
	public MediaPlayer playMusicFromUrl(MediaPlayer mpMusic, String strUrl, boolean bLoop, int iStartTime)
	{
		// setDataSource expects a player in its idle state. iStartTime is in milliseconds, and
		// prepare blocks until the source is ready.
		try {
			mpMusic.setDataSource(strUrl);
			mpMusic.prepare();
			mpMusic.setLooping(bLoop);
			mpMusic.seekTo(iStartTime);
			mpMusic.start();
		} catch (Exception ex) {
			Log.e("BulkyLog", "[playMusicFromUrl] Can't play music from url");
			// Any failure returns null instead of the player, and the player passed in is not
			// released here.
			mpMusic = null;
		}
		return mpMusic;
	}
}
