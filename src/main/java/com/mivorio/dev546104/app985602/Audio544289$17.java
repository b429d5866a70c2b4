package com.mivorio.dev546104.app985602;

final class Audio544289$17 implements TrackInfoListener
{
  final Audio544289 outer;
  final AudioItem val$track;
  
  Audio544289$17(Audio544289 paramAudio544289, AudioItem paramAudioItem)
  {
    outer = paramAudio544289;
    val$track = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = val$track.title;
    // A null TrackInfo still opens the info dialog, with artist, album and year blank. The title
    // and description always come from the track itself.
    if (paramTrackInfo != null)
    {
      outer.trackInfoArtist = paramTrackInfo.artist;
      outer.trackInfoAlbum = paramTrackInfo.album;
      outer.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = val$track.description;
    outer.applyTrackInfoFields();
    outer.showingTrackInfo = true;
    outer.resetInfoState();
    outer.showDialog(2);
  }
}
