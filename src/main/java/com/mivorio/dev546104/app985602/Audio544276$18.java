/*
 * Opens the track info dialog without lookup data. The progress dialog is removed and the fetch
 * finished, only the item's title and description are filled, and artist, album, year and
 * Shoutcast are set to empty strings.
 */
package com.mivorio.dev546104.app985602;

final class Audio544276$18 implements Runnable
{
  final Audio544276 activity;
  final AudioItem item;
  
  Audio544276$18(Audio544276 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio544276.PROGRESS_DIALOG_TRACK_INFO);
    activity.clearTrackInfo();
    activity.finishTrackInfoFetch();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoYear = "";
    activity.infoShoutcast = "";
    activity.infoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio544276.DIALOG_TRACK_INFO);
  }
}
