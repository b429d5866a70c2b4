package com.mivorio.dev546104.app985602;

final class Audio544276$18 implements Runnable
{
  final Audio544276 outer;
  final AudioItem val$track;
  
  Audio544276$18(Audio544276 paramAudio544276, AudioItem paramAudioItem)
  {
    outer = paramAudio544276;
    val$track = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Opens the info dialog with only the track's own title and description; artist, album and
    // year stay blank.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.resetInfoState();
    outer.infoTitle = val$track.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoShoutcast = "";
    outer.infoDescription = val$track.description;
    outer.applyTrackInfoFields();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
