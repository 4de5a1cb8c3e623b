/*
 * Wraps one default hardware sensor so that listener registration follows two flags: enabled and
 * paused. The sensor is registered only while enabled and not paused. It starts disabled and
 * paused, so events flow only after both enable(true) and onResume(). Pause and resume keep the
 * enabled flag, so a paused sensor comes back as it was. registerEvent registers m_listener itself
 * with the SensorManager.
 */
package com.prinenor.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

//
//=========================================================================
// Définition de la classe BulkyEngineSensor
//=========================================================================
public class BulkyEngineSensor implements SensorEventListener
{
	/** Sensor */
	protected Sensor 					m_sensor;
	/** Sensor Manager */
	protected SensorManager 			m_sensorManager;
	/** Sensor event listener */
	protected SensorEventListener 		m_listener;
	/** Sensor Delay */
	protected int						m_nSensorDelay;
	/** Is sensor enabled ? */
	protected boolean 					m_bEnabled;
	/** Is sensor paused ? */
	protected boolean					m_bPaused;
	
	/**
	 * Starts with m_bEnabled false and m_bPaused true, so nothing is registered until enable and
	 * onResume are both called.
	 */
	protected BulkyEngineSensor(Sensor sensor, SensorManager	sensorManager, SensorEventListener listener, int nSensorDelay)
    {
    	 m_sensor 			= sensor;
    	 m_sensorManager	= sensorManager;
    	 m_listener     	= listener;
    	 m_nSensorDelay 	= nSensorDelay;
    	 m_bEnabled 		= false;
    	 m_bPaused			= true;
    }
    
    /**
     * Returns null when there is no sensor service or no default sensor of that type, so callers
     * must check for null. The delay is passed unchanged to registerListener.
     */
    public static BulkyEngineSensor getSensor(int nSensorType, int nSensorDelay, BulkyEngineActivity activity)
    {
    	BulkyEngineSensor 	bulkySensor 	= null;
    	SensorManager 		sensorManager 	= (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		
    	if(sensorManager != null)
    	{
	    	Sensor sensor = sensorManager.getDefaultSensor(nSensorType);
	
	        if (sensor != null)
	        {         
	            // The activity becomes the listener that receives the events.
	            bulkySensor = new BulkyEngineSensor(sensor, sensorManager, activity, nSensorDelay);
	        }
    	}
    	
        return bulkySensor;
    }
    
    /**
     * Acts only when the flag changes. While paused it just records the flag and onResume applies
     * it later. Example: while paused, enable(true) sets m_bEnabled and registers nothing; the
     * next onResume() registers the sensor.
     */
    public void enable(boolean bEnable)
    {
    	if(m_bEnabled != bEnable)
    	{
    		m_bEnabled = bEnable;
    		
    		if(m_bPaused == false)
    		{	
	    		if (m_bEnabled == true)
	    		{
	    			registerEvent();
	    		}
	    		else
	    		{
	    			unregisterEvent();
	    		}
    		}
    	}
    }
    
    /**
     * Leaves m_bEnabled untouched, so the next onResume can register again.
     */
    public void onPause()
    {
    	m_bPaused = true;
    	
    	if(m_bEnabled == true)
		{
			unregisterEvent();
		}
    }
    
    public void onResume()
    {
    	m_bPaused = false;
    	
    	if(m_bEnabled == true)
		{
			registerEvent();
		}
    }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		m_listener.onAccuracyChanged(sensor, accuracy);
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		m_listener.onSensorChanged(event);
	}
	
	protected void registerEvent()
    {
    	// registerListener returns false when the sensor cannot be enabled. m_bEnabled stays true
    	// either way, so a later onResume tries again.
    	final boolean bSupported = m_sensorManager.registerListener(m_listener, m_sensor, m_nSensorDelay);
		
		if (bSupported == false)
    	{
			unregisterEvent();
    	}
    }
    
	protected void unregisterEvent()
	{	 
		// Removes only this sensor for the listener. Other sensors registered to the same listener
		// keep sending events.
		m_sensorManager.unregisterListener(m_listener, m_sensor);
	}
}
