package com.mivorio.dev546104.app985602;

final class Audio544295$17
    implements TrackInfoListener
{

    final Audio544295 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio544295.DIALOG_PROGRESS);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog. Artist, album and year are blanked so values
        // from an earlier track don't show.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields are set before finishTrackInfoFetch() and showDialog() so the dialog shows the
        // new values.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.finishTrackInfoFetch();
        activity.showDialog(Audio544295.DIALOG_TRACK_INFO);
    }

    Audio544295$17(Audio544295 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
