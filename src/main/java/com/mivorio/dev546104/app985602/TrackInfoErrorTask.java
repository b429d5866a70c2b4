/*
 * Dismisses dialog 3 on the given Audio544291, then shows a long toast saying track info could not
 * be fetched.
 */
package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final Audio544291 audio;

	TrackInfoErrorTask(Audio544291 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
    	Toast.makeText(audio, 
    			R.string.unable_to_get_track_info, 
    			Toast.LENGTH_LONG).show();
	}
}
