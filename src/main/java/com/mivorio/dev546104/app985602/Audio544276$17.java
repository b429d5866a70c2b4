package com.mivorio.dev546104.app985602;

final class Audio544276$17 implements TrackInfoListener
{
  final Audio544276 outer;
  final AudioItem val$track;
  
  Audio544276$17(Audio544276 paramAudio544276, AudioItem paramAudioItem)
  {
    outer = paramAudio544276;
    val$track = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.infoTitle = val$track.title;
    // A null TrackInfo still opens the info dialog, with artist, album and year blank. The title
    // and description always come from the track itself.
    if (paramTrackInfo != null)
    {
      outer.infoArtist = paramTrackInfo.artist;
      outer.infoAlbum = paramTrackInfo.album;
      outer.infoYear = paramTrackInfo.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoShoutcast = "";
    outer.infoDescription = val$track.description;
    outer.applyTrackInfoFields();
    outer.showingTrackInfo = true;
    outer.resetInfoState();
    outer.showDialog(2);
  }
}
