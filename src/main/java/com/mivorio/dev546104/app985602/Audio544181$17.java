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
        Audio544181.access$5300(activity);
        activity.itemName = item.name;
        // A null info clears the track fields so that values from a previous item are not shown.
        if (info != null) {
            activity.artist = info.artist;
            activity.album = info.album;
            activity.genre = info.genre;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.extra = "";
        activity.itemUrl = item.url;
        Audio544181.access$5100(activity);
        activity.infoLoaded = true;
        Audio544181.access$5500(activity);
        // The fields are set before this call, so they are in place when dialog 2 is built.
        activity.showDialog(2);
    }
}
