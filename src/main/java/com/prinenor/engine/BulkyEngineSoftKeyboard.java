/*
 * Shows and hides the soft keyboard for the GL view. While it is meant to be visible, a Handler
 * loop calls showSoftInput again every TICK_SHOW_PERIOD ms. show, hide, pause, resume and the
 * timer tick all change m_bVisible under m_mtxShowHide. onPause remembers whether the keyboard was
 * up and hides it, and onResume shows it again if it was.
 */
package com.prinenor.engine;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

//
//=========================================================================
// Définition de la classe BulkyEngineSoftKeyboard
//=========================================================================
public class BulkyEngineSoftKeyboard
{
	/**
	 * Delay in milliseconds between repeated show requests.
	 */
	protected final int					TICK_SHOW_PERIOD		= 200; // ms;
	
	protected boolean					m_bVisible;
	protected boolean					m_bVisibleOnPause;
	protected Context					m_context;
	protected InputMethodManager		m_imm;
	protected BulkyEngineGLSurfaceView 	m_view;
	/**
	 * A Handler built with no Looper argument binds to the creating thread's Looper. This object
	 * must therefore be built on a thread that has one, and m_runTimer runs on that thread.
	 */
	protected Handler					m_timer = new Handler();
	protected Object					m_mtxShowHide = new Object();
	
	public BulkyEngineSoftKeyboard(Context context, BulkyEngineGLSurfaceView glsv)
	{
		m_context = context;
		m_view = glsv;
		m_imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		m_bVisible = false;
		m_bVisibleOnPause = false;
	}
	
	/**
	 * Each tick shows the keyboard again only if it is still marked visible. _showSync posts the
	 * next tick, so the loop continues until hide clears m_bVisible; the one tick already pending
	 * then runs and stops.
	 */
	protected Runnable 	m_runTimer = new Runnable()
	{
		public void run()
		{
			synchronized (m_mtxShowHide)
			{
				if(m_bVisible == true)
				{
					_showSync();
				}
			}
		}
	};
	
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	}
	
	public void show()
	{
		if (BulkyEngineLog.DEBUGGABLE)
		{	
			Log.i(BulkyEngineLog.TAG, "BulkyEngineSoftKeyboard.Show()");
		}
		
		synchronized (m_mtxShowHide)
		{
			_showSync();
		}
		
	}
	
	public void hide()
	{
		if (BulkyEngineLog.DEBUGGABLE)
		{
			Log.i(BulkyEngineLog.TAG, "BulkyEngineSoftKeyboard.Hide()");
		}
		synchronized (m_mtxShowHide)
		{
			_hideSync();
		}
	}
	
	/**
	 * Reads the flag without taking m_mtxShowHide.
	 */
	public boolean isVisible() 
	{
		return m_bVisible;
	}
	
	/**
	 * Saves the visibility before hiding, because _hideSync clears m_bVisible.
	 */
	public void onPause()
	{
		synchronized (m_mtxShowHide)
		{
			m_bVisibleOnPause = m_bVisible;
			
			if(m_bVisible == true)
			{
				_hideSync();
			}
		}
	}
	
	/**
	 * m_bVisibleOnPause is not reset here, so it keeps its value until the next onPause.
	 */
	public void onResume()
	{
		synchronized (m_mtxShowHide)
		{
			if (m_bVisibleOnPause == true)
			{
				_showSync();
			}
		}
	}
	
	public void onKeyEvent(int keycode, KeyEvent ev)
	{
	}
	
	protected void _showSync()
	{
		// Marks the keyboard visible before posting the tick, so the tick sees true and keeps the
		// loop going.
		m_bVisible = true;
		
		if (m_imm != null) 
		{
			m_imm.showSoftInput(m_view, 0);
		}
		// While visible, request the soft input again every TICK_SHOW_PERIOD ms
		m_timer.postDelayed(m_runTimer, TICK_SHOW_PERIOD);
	}
	
	protected void _hideSync()
	{
		m_bVisible = false;
		
		if (m_imm != null)
		{
			m_imm.hideSoftInputFromWindow(m_view.getWindowToken(), 0);
		} 
	}
}
