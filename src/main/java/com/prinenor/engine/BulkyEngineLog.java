package com.prinenor.engine;

/**
 * Global logging switches shared by all engine classes.
 */
public class BulkyEngineLog
{
	
	/** Used to identify Bulky Engine logs */
	public static final String TAG = "BulkyEngine";
	
	/** Use to enable debug logs */
	public static boolean DEBUGGABLE = false;
}
