package com.mivorio.dev546104.app985602;

final class Audio544289$18 implements Runnable
{
  final Audio544289 outer;
  final AudioItem val$track;
  
  Audio544289$18(Audio544289 paramAudio544289, AudioItem paramAudioItem)
  {
    outer = paramAudio544289;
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
