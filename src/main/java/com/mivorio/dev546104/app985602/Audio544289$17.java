/*
 * Answers a track-info lookup by removing dialog 3, refilling the activity's track info fields
 * from the item and the result, marking the info as showing and opening dialog 2.
 */
package com.mivorio.dev546104.app985602;

final class Audio544289$17 implements TrackInfoListener
{
  final Audio544289 activity;
  final AudioItem item;
  
  Audio544289$17(Audio544289 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackInfoTitle = item.title;
    // A null result sets artist, album and year to empty strings; the Shoutcast field is emptied
    // in either case.
    if (info != null)
    {
      activity.trackInfoArtist = info.artist;
      activity.trackInfoAlbum = info.album;
      activity.trackInfoYear = info.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.finishTrackInfoFetch();
    activity.showDialog(2);
  }
}
