/*
 * Answers a track-info lookup by removing the progress dialog, refilling the activity's info
 * fields from the item and the result, marking the info as showing and opening the track info
 * dialog.
 */
package com.mivorio.dev546104.app985602;

final class Audio544276$17 implements TrackInfoListener
{
  final Audio544276 activity;
  final AudioItem item;
  
  Audio544276$17(Audio544276 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(Audio544276.PROGRESS_DIALOG_TRACK_INFO);
    activity.clearTrackInfo();
    activity.infoTitle = item.title;
    // A null result sets artist, album and year to empty strings; the Shoutcast field is emptied
    // in either case.
    if (info != null)
    {
      activity.infoArtist = info.artist;
      activity.infoAlbum = info.album;
      activity.infoYear = info.year;
    }
    else
    {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoYear = "";
    }
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.finishTrackInfoFetch();
    activity.showDialog(Audio544276.DIALOG_TRACK_INFO);
  }
}
