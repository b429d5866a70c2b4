package com.mivorio.dev546104.app985602;

final class Audio544289$16 implements ShoutcastMetadataTask.DataListener
{
  final Audio544289 outer;
  final AudioItem val$track;
  
  Audio544289$16(Audio544289 paramAudio544289, AudioItem paramAudioItem)
  {
    outer = paramAudio544289;
    val$track = paramAudioItem;
  }
  
  @Override
  public final void onResult(ResultData paramResultData)
  {
    outer.showTrackInfo(val$track, paramResultData);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the URL in lastBadUrl; every other error is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.lastBadUrl = paramString;
    }
  }
}
