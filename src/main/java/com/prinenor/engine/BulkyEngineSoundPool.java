/*
 * Extends SoundPool so a play request made before its sample has finished loading is not lost.
 * When play returns 0, loadThenPlay queues the playback parameters under the sample ID. The
 * load-complete listener then drains that queue in first-in order and plays each entry.
 */
package com.prinenor.engine;

import android.media.SoundPool;
import android.util.SparseArray;

import java.util.Vector;

// Needs API Level 8+ (setOnLoadCompleteListener)
public class BulkyEngineSoundPool extends SoundPool
{
	/**
	 * Maps a sample ID to its queued playback requests. Lists are emptied but never removed from
	 * the map.
	 */
	private SparseArray <Vector < SoundStruct > > pendingSounds = new SparseArray<Vector<SoundStruct>>();
	
	public BulkyEngineSoundPool(int maxStreams,int streamType,int srcQuality)
	{
		super(maxStreams,streamType,srcQuality);
		
		setOnLoadCompleteListener
		(
			new SoundPool.OnLoadCompleteListener()
			{
				@Override
				public void onLoadComplete(SoundPool soundPool,int sampleId,int status)
				{
					// The null check covers samples that finished loading with nothing queued. The
					// loop runs until that sample's list is empty.
					while ((pendingSounds.get(sampleId) != null) && (pendingSounds.get(sampleId).isEmpty() == false)) 
					{
						SoundStruct thisSound = pendingSounds.get(sampleId).remove(0);
						// Calls plain play rather than loadThenPlay, so a play that fails here is
						// not queued again.
						play(sampleId,thisSound.leftVolume,thisSound.rightVolume,thisSound.priority,thisSound.loop,thisSound.rate);
					}
				}
			}
		);		
	}
	
	
	/**
	 * Example: loadThenPlay(5, …) before sample 5 has loaded makes play return 0, so a SoundStruct
	 * is added to the list for 5. When onLoadComplete fires for 5, the listener plays it with the
	 * same volumes, priority, loop and rate.
	 */
	public void loadThenPlay(int soundID,float leftVolume,float rightVolume,int priority,int loop,float rate) 
	{
		if (play(soundID,leftVolume,rightVolume,priority,loop,rate) == 0) // failed
		{
			if (pendingSounds.get(soundID) == null)
			{
				Vector <SoundStruct> newSound = new Vector<SoundStruct>();
				newSound.add(new SoundStruct(leftVolume,rightVolume,priority,loop,rate));
				pendingSounds.put(soundID,newSound);
			}
			else
			{
				pendingSounds.get(soundID).add(new SoundStruct(leftVolume,rightVolume,priority,loop,rate));
			}
		}
	}



	/**
	 * Holds the arguments of one deferred play call.
	 */
	private class SoundStruct 
	{
		float leftVolume;
	    float rightVolume; 
	    int priority;
	    int loop;
	    float rate;
	    
	    SoundStruct(float leftVolume,float rightVolume,int priority,int loop,float rate)
	    {
	        this.leftVolume = leftVolume;
	        this.rightVolume = rightVolume;
	        this.priority = priority;
	        this.loop = loop;
	        this.rate=rate;
	    }
	}
}
