/*
 * Fills the track-info fields of Audio544311 for one AudioItem when a TrackInfo lookup answers,
 * then opens dialog 2. The title and description always come from the item, and artist, album and
 * year come from the lookup.
 */
package com.mivorio.dev546104.app985602;

final class ItemTrackInfoListener implements TrackInfoListener {
    final Audio544311 audio;
    final AudioItem item;

    ItemTrackInfoListener(Audio544311 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio544311.clearTrackInfo(audio);
        audio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year empty, so the dialog still opens and
        // shows the item's own title and description.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio544311.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        Audio544311.finishTrackInfoFetch(audio);
        audio.showDialog(2);
    }
}
