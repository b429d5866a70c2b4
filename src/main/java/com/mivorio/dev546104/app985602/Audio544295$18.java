/*
 * Shows the track-info dialog for an item with only its title and description, leaving the artist,
 * album, year and Shoutcast fields empty. It first dismisses the progress dialog and clears
 * earlier track info, then sets showingTrackInfo before opening the dialog.
 */
package com.mivorio.dev546104.app985602;

final class Audio544295$18
    implements Runnable
{

    final Audio544295 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio544295.DIALOG_PROGRESS);
        activity.clearTrackInfo();
        // Unlike the listener path, finishTrackInfoFetch() here runs before the new title and
        // description are set.
        activity.finishTrackInfoFetch();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio544295.DIALOG_TRACK_INFO);
    }

    Audio544295$18(Audio544295 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
