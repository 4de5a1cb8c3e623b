// Plays the device's part for AudioManager.adjustVolume (Robolectric leaves it out): as on a phone
// playing the game's music, the volume keys adjust the music stream.
package com.prinenor.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class PhoneAudioManager extends ShadowAudioManager {
	@Implementation
	protected void adjustVolume(int direction, int flags) {
		// Always the music stream, where Android adjusts whichever stream is active.
		adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, flags);
	}
}
