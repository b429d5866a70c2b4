package com.mivorio.dev546104.app985602;

final class Audio544276$16 implements ShoutcastMetadataTask.DataListener
{
  final Audio544276 outer;
  final AudioItem val$track;
  
  Audio544276$16(Audio544276 paramAudio544276, AudioItem paramAudioItem)
  {
    outer = paramAudio544276;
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
    // Only error codes -3 and -1 store the text in lastBadHtml; every other error is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.lastBadHtml = paramString;
    }
  }
}
