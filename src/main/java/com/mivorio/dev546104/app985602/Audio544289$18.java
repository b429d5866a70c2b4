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
    outer.trackInfoTitle = val$track.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = val$track.description;
    outer.applyTrackInfoFields();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
