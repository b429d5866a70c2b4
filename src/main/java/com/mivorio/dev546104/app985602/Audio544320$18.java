package com.mivorio.dev546104.app985602;

/**
 * Shows track info using only the item's title and description. Every other field is cleared, as
 * when Audio544320$17 receives a null trackInfo.
 */
final class Audio544320$18 implements Runnable {
    final Audio544320 activity;
    final AudioItem val$item;

    Audio544320$18(Audio544320 audio544320, AudioItem audioItem) {
        activity = audio544320;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.resetInfoState();
        activity.trackInfoTitle = this.val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.val$item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
