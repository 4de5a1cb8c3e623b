// Plays the device's part for SoundPool (Robolectric's shadow plays every sample at once): as on a
// phone, play() fails with 0 until the sample is loaded; the test says when a file has loaded.
package com.prinenor.host;

import android.media.SoundPool;
import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class PhoneSoundPool extends ShadowSoundPool {
	private final SparseArray<String> paths = new SparseArray<String>();
	private final Set<Integer> loaded = new HashSet<Integer>();

	@Override
	@Implementation
	protected int load(String path, int priority) {
		int id = super.load(path, priority);
		paths.put(id, path);
		return id;
	}

	@Override
	public void notifyPathLoaded(String path, boolean success) {
		for (int i = 0; i < paths.size(); i++) {
			if (success && paths.valueAt(i).equals(path)) {
				loaded.add(paths.keyAt(i));
			}
		}
		super.notifyPathLoaded(path, success);
	}

	@Override
	@Implementation
	protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate, int playerIId) {
		return loaded.contains(soundID) ? super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId) : 0;
	}
}
