package com.mivorio.dev546104.app985602;

/**
 * Shows the release info of an item without any track info.
 */
final class Audio544181$18 implements Runnable {
    final Audio544181 activity;
    final AudioItem item;

    Audio544181$18(Audio544181 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path sets the same fields as the TrackInfo path but leaves every track field empty.
        activity.removeDialog(Audio544181.GETTING_TRACK_INFO_DIALOG);
        activity.clearTrackInfo();
        // Here finishTrackInfoFetch runs before the fields are set, whereas the TrackInfo path calls
        // it afterwards.
        activity.finishTrackInfoFetch();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio544181.TRACK_INFO_DIALOG);
    }
}
