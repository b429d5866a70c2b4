package com.mivorio.dev546104.app985602;

final class Audio544295$18
    implements Runnable
{

    final Audio544295 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Fallback that shows only the item's title and description.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // Unlike the listener path, the refresh here runs before the new title and description are
        // set.
        outer.refreshTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio544295$18(Audio544295 audio544295, AudioItem audioitem)
    {
        outer = audio544295;
        item = audioitem;
    }
}
