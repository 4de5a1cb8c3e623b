package com.prinenor.engine;

import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * GL surface view that forwards input, sensor, orientation and media events to the native engine.
 * Every forward is queued so native code only ever runs on the GL render thread.
 */
public class BulkyEngineGLSurfaceView extends GLSurfaceView
{
	/** Android SDK Build version for Honeycomb */
	protected static final int BUILDVERSION_SDK_HONEYCOMB	= 11;
	/** Android SDK Build version for Froyo */
	protected static final int BUILDVERSION_SDK_FROYO		= 8;
	
    
	/** Activity for this view */
	protected BulkyEngineActivity 	m_activity;
	/** Renderer for this view */
	protected BulkyEngineRenderer	m_renderer;
	
	public BulkyEngineGLSurfaceView(BulkyEngineActivity activity) 
	{
		// The activity is passed as the Context, and it is also kept below for soft-keyboard
		// access.
		super(activity);
		
		// Activity for this view
		m_activity = activity;
		
		// Needed to receive key events
		setFocusable(true);
		// Without touch-mode focusability the view loses focus after a touch and stops getting key
		// events.
		setFocusableInTouchMode(true);
		
		// Honeycomb added the setPreserveEGLContextOnPause function 
        // that allows us to avoid reloading all textures when pausing.
	    if (Build.VERSION.SDK_INT >= BUILDVERSION_SDK_HONEYCOMB)
	    {
	    	 // Called by reflection so the class still loads on SDKs older than 11, where the
	    	 // method does not exist.
	    	 this.setPreserveEGLContextOnPause_API11(true);
	    }
		// Renderer for this view
		m_renderer = new BulkyEngineRenderer();
		// setRenderer must come after the preserve-context setting, because GLSurfaceView rejects
		// some configuration calls once the render thread has started.
		setRenderer(m_renderer);
	}
	
	/**
	 * Returns the Render
	 */
	public BulkyEngineRenderer getRenderer()
	{
		return m_renderer;
	}
    
    /**
     * Touch events default behaviour
     */
	@Override
    public boolean onTouchEvent(final MotionEvent event) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeMotionEvent(event)
    	{
    		// Runs later on the GL thread, using the copy made when the event was queued.
    		public void run()
    		{
                BulkyEngineJNI.onTouchEvent(m_event);
    		}
    	});
    	
        // Always true, so the touch is consumed here and never reaches parent views.
        return true;
    }
	
    /**
     * Trackballs events default behaviour
     */
	@Override
    public boolean onTrackballEvent(final MotionEvent event) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeMotionEvent(event)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onTrackballEvent(m_event);
    		}
    	});
    	
        // Always true, so trackball events never fall through to the default handling.
        return true;
    }
	
	
	/**
	 * Called to determine size of view
	 */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
    	if (BulkyEngineLog.DEBUGGABLE)
		{
			Log.i(BulkyEngineLog.TAG, "*** BulkyEngineGLSurfaceView.onMeasure(" + MeasureSpec.toString(widthMeasureSpec) + ", " + MeasureSpec.toString(heightMeasureSpec) + ") ***");
		}
    	
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // Forward to the soft keyboard
        BulkyEngineSoftKeyboard softkeyb = m_activity.getSoftKeyboard();
        
        // The soft keyboard may not exist yet during the first measure passes, so a null is
        // skipped.
        if(softkeyb != null)
        {
        	softkeyb.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        
    }
    
    /**
     * Called to layout the view
     */
    @Override
    public void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
    	if (BulkyEngineLog.DEBUGGABLE)
		{
			Log.i(BulkyEngineLog.TAG, "*** BulkyEngineGLSurfaceView.onLayout(" + changed + ", " + left + ", " + top + ", " + right + ", " + bottom + ") ***");
		}
    	
    	super.onLayout(changed, left, top, right, bottom);
    }
    
    /**
     * Queue KeyDown events 
     */
    public void queueKeyDownEvent(final int keyCode, final KeyEvent event) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeKeyEvent(keyCode, event)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onKeyDownEvent(m_keyCode, m_event);
    		}
    	});
    }
    
    /**
     * Queue KeyUp events 
     */
    public void queueKeyUpEvent(final int keyCode, final KeyEvent event) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeKeyEvent(keyCode, event)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onKeyUpEvent(m_keyCode, m_event);
    		}
    	});
    }
    
    /**
     * Queue SensorAccelerometerEvents events
     */
    public void queueSensorAccelerometerEvent(final SensorEvent event) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeSensorEvent(event)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onSensorAccelerometerEvent(m_event);
    		}
    	});
    }
    
    /**
     * Queue SensorGyroscopeEvents events
     */
    public void queueSensorGyroscopeEvent(final SensorEvent event) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeSensorEvent(event)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onSensorGyroscopeEvent(m_event);
    		}
    	});
    }
    
    /**
     * Queue SensorMagneticFieldEvents events
     */
    public void queueSensorMagneticFieldEvent(final SensorEvent event) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeSensorEvent(event)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onSensorMagneticFieldEvent(m_event);
    		}
    	});
    }
    
    /**
     * Queue SensorOrientationEvents events
     */
    public void queueSensorOrientationEvent(final SensorEvent event) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeSensorEvent(event)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onSensorOrientationEvent(m_event);
    		}
    	});
    }
    
    /**
     * Queue ScreenOrientationEvents events
     */
    public void queueScreenOrientationChanged(final int nScreenOrientation) 
    {
    	/// Queue the event
    	queueEvent(new QueueTypeScreenOrientationChanged(nScreenOrientation)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onScreenOrientationChanged(m_nScreenOrientation);
    		}
    	});
    }
    
    /**
     * Queue onMediaPlayerPrepared
     */
    public void queueMediaPlayerPrepared(final MediaPlayer mp) 
    {
    	
    	// Queue the event
    	queueEvent(new QueueTypeMediaPlayerEvent(mp)
    	{
    		public void run()
    		{
                BulkyEngineJNI.onMediaPlayerPrepared(m_mp);
    		}
    	});
    }
    
    /**
     * Inner generic KeyEvent queue subclass
     */
    protected abstract class QueueTypeKeyEvent implements Runnable
    {
    	protected KeyEvent m_event;
    	protected int m_keyCode;
    	
    	public QueueTypeKeyEvent(int keyCode, final KeyEvent event) 
    	{
    		m_keyCode = keyCode;
    		m_event = new KeyEvent(event);
    	}
    }
    
    /**
     * Inner generic MotionEvent queue subclass
     */
    protected abstract class QueueTypeMotionEvent implements Runnable
    {
    	protected MotionEvent m_event;
    	
    	public QueueTypeMotionEvent(final MotionEvent event) 
    	{
    		// This copy is never recycled here.
    		m_event = MotionEvent.obtain(event);
    	}
    }
    
    /**
     * Inner generic SensorEvent queue subclass
     */
    protected abstract class QueueTypeSensorEvent implements Runnable
    {
    	protected SensorEvent m_event;
    	
    	public QueueTypeSensorEvent(final SensorEvent event) 
    	{
    		// The framework reuses its event for the next reading: the GL thread gets a copy of this one
    		// (SensorEvent has a public constructor from Tiramisu on; older devices hand on the event itself)
    		m_event = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new SensorEvent(event.sensor, event.accuracy, event.timestamp, event.values.clone()) : event;
    	}
    }
    
    /**
     * Inner generic ScreenOrientationChanged queue subclass
     */
    protected abstract class QueueTypeScreenOrientationChanged implements Runnable
    {
    	protected int m_nScreenOrientation;
    	
    	public QueueTypeScreenOrientationChanged(final int nScreenOrientation) 
    	{
    		m_nScreenOrientation = nScreenOrientation;
    	}
    }
    
    /**
     * Inner generic MediaPlayerEvent queue subclass
     */
    protected abstract class QueueTypeMediaPlayerEvent implements Runnable
    {
    	protected MediaPlayer m_mp;
    	
    	public QueueTypeMediaPlayerEvent(final MediaPlayer mp) 
    	{
    		m_mp = mp;
    	}
    }
    
    /**
     * Honeycomb added the setPreserveEGLContextOnPause function 
     * that allows us to avoid reloading all textures when pausing.
     */
    protected void setPreserveEGLContextOnPause_API11(boolean preserveOnPause)
    {
	    if (BulkyEngineLog.DEBUGGABLE)
		{
			Log.i(BulkyEngineLog.TAG, "*** BulkyEngineGLSurfaceView.setPreserveEGLContextOnPause_API11() ***");
		}
	    
        Class viewClass = getClass();
        
        try 
        {
        	// getMethod finds only public methods, including inherited ones, so the GLSurfaceView
        	// method is found from a subclass too.
        	Method method = viewClass.getMethod("setPreserveEGLContextOnPause", new Class[] { boolean.class });
        	method.invoke( this, new Object[] { new Boolean(preserveOnPause) } );    	
        }
        catch (Exception e) 
        {
        	if (BulkyEngineLog.DEBUGGABLE)
    		{	
	        	Log.e(BulkyEngineLog.TAG, String.format("OpenGL ES: Failed to invoke: GLSurfaceView.setPreserveEGLContextOnPause(%b)", preserveOnPause) );
    		}
        }
    }
}
