package com.mivorio.dev546104.app985602;

/**
 * Shows the release info of an item once its track info has been retrieved.
 */
final class Audio544181$17 implements TrackInfoListener {
    final Audio544181 activity;
    final AudioItem item;

    Audio544181$17(Audio544181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio544181.GETTING_TRACK_INFO_DIALOG);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null info clears the track fields so that values from a previous item are not shown.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.finishTrackInfoFetch();
        // The fields are set before this call, so they are in place when TRACK_INFO_DIALOG is built.
        activity.showDialog(Audio544181.TRACK_INFO_DIALOG);
    }
}
