package com.mivorio.dev546104.app985602;

/**
 * Callback that shows the track info dialog once the track info is available.
 */
final class TrackInfoCallback implements TrackInfoListener {
	private final Audio544291 audio;
	private final AudioItem item;

	TrackInfoCallback(Audio544291 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown. The scroll position is reset before
		// finishTrackInfoFetch runs.
		audio.removeDialog(3);
    	Audio544291.clearTrackInfo(audio);
    	audio.trackInfoTitle = item.title;
    	// A null trackInfo still shows the dialog, with artist, album and year left blank.
    	if(trackInfo != null){
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
    	}
    	else {
    		audio.trackInfoArtist = "";
    		audio.trackInfoAlbum = "";
    		audio.trackInfoYear = "";
    	}
    	audio.trackInfoShoutcast = "";
    	audio.trackInfoDescription = item.description;
    	Audio544291.resetTrackInfoScroll(audio);
    	audio.showingTrackInfo = true;
    	Audio544291.finishTrackInfoFetch(audio);
    	audio.showDialog(2);
	}
}
