/*
 * Forwards the three GLSurfaceView renderer callbacks to the native engine. Each forward runs
 * inside a synchronized block on mutexRenderer, so other code that takes the same lock can keep
 * surface setup and frame drawing from running at the same time.
 */
package com.prinenor.engine;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class BulkyEngineRenderer implements GLSurfaceView.Renderer
{
	/**
	 * Public lock. Any thread holding it blocks the GL thread's next surface or frame callback
	 * until it is released.
	 */
	public Object mutexRenderer;
	
	
	public BulkyEngineRenderer()
	{
		mutexRenderer = new Object();
	}
	
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
    {
		if (BulkyEngineLog.DEBUGGABLE)
		{
			Log.i(BulkyEngineLog.TAG, "*** BulkyEngineRenderer.onSurfaceCreated(" + gl.toString() + ", " + config.toString() + ") Thread.ID=" + Thread.currentThread().getId() + " ***");
		}
		
		synchronized (mutexRenderer)
		{
			BulkyEngineJNI.onSurfaceCreated();
		}
    }

    public void onSurfaceChanged(GL10 gl, int nWidth, int nHeight) 
    {
    	if (BulkyEngineLog.DEBUGGABLE)
		{
			Log.i(BulkyEngineLog.TAG, "*** BulkyEngineRenderer.onSurfaceChanged(" + gl.toString() + ", " + nWidth + ", " + nHeight + ") Thread.ID=" + Thread.currentThread().getId() + " ***");
		}
    	synchronized (mutexRenderer)
		{
    		BulkyEngineJNI.onSurfaceChanged(nWidth, nHeight);
		}
    }

    /**
     * Because the view never changes the render mode, GLSurfaceView's default continuous mode
     * calls this over and over.
     */
    public void onDrawFrame(GL10 gl) 
    {
    	synchronized (mutexRenderer)
		{
    		BulkyEngineJNI.onDrawFrame();
		}
    }	
}
