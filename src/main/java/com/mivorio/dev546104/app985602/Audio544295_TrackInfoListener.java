package com.mivorio.dev546104.app985602;

final class Audio544295$17
    implements TrackInfoListener
{

    final Audio544295 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null trackinfo still opens the dialog. Artist, album and year are blanked so values
        // from an earlier track don't show.
        if(trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Fields are applied before the refresh and showDialog() so the dialog shows the new
        // values.
        outer.applyTrackInfo();
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoDialog();
        outer.showDialog(2);
    }

    Audio544295$17(Audio544295 audio544295, AudioItem audioitem)
    {
        outer = audio544295;
        item = audioitem;
    }
}
