/*
 * Runnable that shows the track-info dialog for one AudioItem using only the item's own title and
 * description. It removes dialog 3, clears and ends the fetch state on Audio544311, blanks artist,
 * album, year and shoutcast, resets scrolling, then opens dialog 2.
 */
package com.mivorio.dev546104.app985602;

final class ItemResetRunnable implements Runnable {
    final Audio544311 audio;
    final AudioItem item;

    ItemResetRunnable(Audio544311 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio544311.clearTrackInfo(audio);
        Audio544311.finishTrackInfoFetch(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio544311.resetTrackInfoScroll(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
