package com.mivorio.dev546104.app985602;

/**
 * Shows the release info of an item once its track info has been retrieved.
 */
final class Audio544181$17 implements TrackInfoListener {
    final Audio544181 activity;
    final AudioItem item;

    Audio544181$17(Audio544181 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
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
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.resetInfoState();
        // The fields are set before this call, so they are in place when dialog 2 is built.
        activity.showDialog(2);
    }
}
