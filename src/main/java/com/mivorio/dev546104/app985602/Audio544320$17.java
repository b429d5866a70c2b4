/*
 * Receives fetched track info for one audio item and shows it. It closes the fetch dialog, clears
 * the old info, and fills artist, album and year from the result, or with empty strings when the
 * result is null. It always takes the title and description from the item, empties the Shoutcast
 * field, ends the fetch, and opens the track-info dialog.
 */
package com.mivorio.dev546104.app985602;

final class Audio544320$17 implements TrackInfoListener {
    final Audio544320 activity;
    final AudioItem item;

    Audio544320$17(Audio544320 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is the progress dialog, dialog 2 shows the track info.
            activity.removeDialog(3);
            activity.clearTrackInfo();
            activity.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                activity.trackInfoArtist = trackInfo.artist;
                activity.trackInfoAlbum = trackInfo.album;
                activity.trackInfoYear = trackInfo.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = this.item.description;
            activity.resetTrackInfoScroll();
            activity.showingTrackInfo = true;
            activity.finishTrackInfoFetch();
            activity.showDialog(2);
    }
}
