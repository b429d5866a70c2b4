/*
 * Shows track info for an item when no details were fetched. After closing dialog 3 and ending the
 * fetch, it takes the title and description from the item, empties artist, album, year and the
 * Shoutcast field, and opens dialog 2.
 */
package com.mivorio.dev546104.app985602;

final class Audio544320$18 implements Runnable {
    final Audio544320 activity;
    final AudioItem item;

    Audio544320$18(Audio544320 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.finishTrackInfoFetch();
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
