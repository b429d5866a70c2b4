package com.mivorio.dev546104.app985602;

/**
 * Runnable for updating UI elements with track information.
 *
 */
final class ShowTrackInfoTask implements Runnable {
	private final Audio544291 audio;
	private final AudioItem item;

	ShowTrackInfoTask(Audio544291 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Only the title and description are filled in. finishTrackInfoFetch runs here before
		// the fields are set.
		audio.removeDialog(3);
    	Audio544291.clearTrackInfo(audio);
    	Audio544291.finishTrackInfoFetch(audio);
    	audio.trackInfoTitle = item.title;
    	audio.trackInfoArtist = "";
    	audio.trackInfoAlbum = "";
    	audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	Audio544291.resetTrackInfoScroll(audio);
    	audio.showingTrackInfo = true;
    	audio.showDialog(2);
	}
}
