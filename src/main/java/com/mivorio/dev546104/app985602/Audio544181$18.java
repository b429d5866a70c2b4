package com.mivorio.dev546104.app985602;

/**
 * Shows the release info of an item without any track info.
 */
final class Audio544181$18 implements Runnable {
    final Audio544181 activity;
    final AudioItem item;

    Audio544181$18(Audio544181 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This path sets the same fields as the TrackInfo path but leaves every track field empty.
        activity.removeDialog(3);
        Audio544181.access$5300(activity);
        // Here access$5500 runs before the fields are set, whereas the TrackInfo path calls it
        // afterwards.
        Audio544181.access$5500(activity);
        activity.itemName = item.name;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.extra = "";
        activity.itemUrl = item.url;
        Audio544181.access$5100(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }
}
