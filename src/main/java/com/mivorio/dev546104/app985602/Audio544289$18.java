/*
 * Opens dialog 2 without lookup data. Dialog 3 is removed and the fetch finished, only the item's
 * title and description are filled, and artist, album, year and Shoutcast are set to empty
 * strings.
 */
package com.mivorio.dev546104.app985602;

final class Audio544289$18 implements Runnable
{
  final Audio544289 activity;
  final AudioItem item;
  
  Audio544289$18(Audio544289 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.finishTrackInfoFetch();
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
