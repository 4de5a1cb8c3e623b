package com.prinenor.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

/**
 * Full-screen video view: remembers whether it holds a video and where it was paused.
 */
public class BulkyEngineVideoView extends VideoView
{
	/** Playback position saved on pause, restored on resume */
	public int pausePosition = 0;

	protected Uri m_videoUri;

	public BulkyEngineVideoView(Context context)
	{
		super(context);
	}

	@Override
	public void setVideoURI(Uri uri)
	{
		m_videoUri = uri;
		// A new video starts from the beginning, not from the last video's saved pause position.
		pausePosition = 0;
		super.setVideoURI(uri);
	}

	@Override
	public void stopPlayback()
	{
		// Clearing the uri makes hasAVideo false once playback is stopped.
		m_videoUri = null;
		super.stopPlayback();
	}

	public boolean hasAVideo()
	{
		return m_videoUri != null;
	}
}
