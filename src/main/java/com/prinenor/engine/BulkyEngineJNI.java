/*
 * Declares the Java side of the native engine interface: lifecycle, rendering, input, sensor,
 * media, video-ad, purchase and social callbacks. Every method is static and native, so each call
 * runs in the engine library, which must already be loaded or Java throws UnsatisfiedLinkError. In
 * the shown code, BulkyEngineRenderer makes the three surface and frame calls on the GL thread
 * while holding its mutexRenderer lock. BulkyEngineGLSurfaceView sends touch, trackball, key,
 * sensor, screen-orientation and media-player calls through queueEvent, so those also run on the
 * GL thread, in the order they were queued.
 */
package com.prinenor.engine;

import android.app.Activity;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Native methods implemented by the engine library.
 */
public class BulkyEngineJNI
{
    /**
     * One static slot shared by all callers, holding whichever activity was last assigned to it.
     */
    public static Activity activity;
    
    /**
     * All members are static, so an instance carries no state of its own.
     */
    public BulkyEngineJNI()
    {
    }
    
    // Activity events
    
    public static native void onCreate();
    /**
     * Activity lifecycle callbacks, each taking no arguments.
     */
    public static native void onStart();
    public static native void onRestart();
    public static native void onResume();
    /**
     * Surface callbacks, made by BulkyEngineRenderer on the GL thread inside its mutexRenderer
     * lock, so they never overlap one another.
     */
    public static native void onSurfaceCreated();
    public static native void onSurfaceChanged(int nWidth, int nHeight);
    public static native void onDrawFrame();
    public static native void onPause();
    public static native void onStop();
    public static native void onDestroy();
     
    // Input events
    
    public static native void onTouchEvent(MotionEvent event);
    /**
     * Receives the copy made with MotionEvent.obtain in the view, not the framework's own event.
     */
    public static native void onTrackballEvent(MotionEvent event);
    /**
     * Both key methods receive the key code plus a copy of the event made with new KeyEvent in the
     * view.
     */
    public static native void onKeyDownEvent(int nKeyCode, KeyEvent event);
    public static native void onKeyUpEvent(int nKeyCode, KeyEvent event);
    /**
     * Takes the plain int that was passed to queueScreenOrientationChanged.
     */
    public static native void onScreenOrientationChanged(int screenOrientation);
    
    // Currency and Items 

    public static native void onItemBought(int bulkyItemIndex);
    /**
     * Purchase callbacks take an index, not an object.
     */
    public static native void onCurrencyRedeemed(int currencyIndex);
     
    // Sensors events
    
    public static native void onSensorAccelerometerEvent(SensorEvent event);
    /**
     * Each sensor type has its own entry point, fed by the matching queueSensor method of the
     * view.
     */
    public static native void onSensorGyroscopeEvent(SensorEvent event);
    public static native void onSensorMagneticFieldEvent(SensorEvent event);
    public static native void onSensorOrientationEvent(SensorEvent event);
    	
    // MediaPlayer Events

    public static native void onMediaPlayerPrepared(MediaPlayer mediaPlayer);
    
    // Video ad events
    
    public static native void onVideoAdWillStart();
    /**
     * Video-ad notifications; onVideoAvailable carries a single availability flag.
     */
    public static native void onVideoAdWillFinish();
    public static native void onVideoAvailable(boolean bAvailable);
    
    // Social
    
    public static native void onTweetSuccessful();
    /**
     * Social results come as success/error pairs, with the errors passed as strings.
     */
    public static native void fbLoginSuccessful(String userID, String name, String profilePictureFullPath);
    public static native void fbLoginError(String error);
    public static native void fbLogoutSuccessful();
    public static native void fbGetScoreSuccessful(int score);
    public static native void fbGetScoreError(String error);
    public static native void fbPostScoreSuccessful();
    public static native void fbPostScoreError(String error);
    /**
     * List results cross the boundary as untyped Object arrays.
     */
    public static native void fbRetrieveFriendsScoreListSuccessfull(Object[] friendsScoreList);
    public static native void fbRetrieveFriendsScoreListError(String error);
    public static native void fbRetrieveFriendsListSuccessfull(Object[] friendsList);
    public static native void fbRetrieveFriendsListError(String error);
    public static native void fbPublishWallMessageSuccessfull(boolean bPublishSucceed);
    public static native void fbPublishWallMessageError(String error);
    public static native void fbProfilePictureLoadSuccessfull(String profilePictureFullPath);
    public static native void fbSendGiftToPlayerSuccessful(String playerID);
    public static native void fbSendGiftToPlayerError(String playerID, String error);
    public static native void fbPostStorySuccessful(boolean userDismissed);
    public static native void fbPostStoryError(String error);
    public static native void fbReceiveGiftSuccessfull(Object[] receivedGiftList);
    public static native void fbReceiveGiftError(String error); 
}
