/*
 * Wraps AudioManager to request and release lasting audio focus on the music stream, registering
 * this instance as the focus listener, so the same instance must be used to abandon the focus it
 * requested.
 */
package com.calromex.moabebe.util;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	Context context;
	AudioManager audioManager;

	public AudioFocusHelper(Context context) {
		this.context = context;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
	}

        @Override
        public void onAudioFocusChange(int focusChange){
        }

        public boolean requestFocus(){
			// Returns true only when focus is granted; any other request result returns false.
			return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this,
									    AudioManager.STREAM_MUSIC,
									    AudioManager.AUDIOFOCUS_GAIN);
        }

        public boolean abandonFocus(){
                return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
        }
}
