package com.mivorio.dev546104.app985602;

final class Audio544289$16 implements ShoutcastMetadataTask.DataListener
{
  final Audio544289 activity;
  final AudioItem item;
  
  Audio544289$16(Audio544289 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(ResultData data)
  {
    activity.showTrackInfo(item, data);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE store the URL in lastBadUrl; every other error is ignored.
    if ((code == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE) || (code == ShoutcastMetadataTask.ERROR_BAD_PAGE)) {
      activity.lastBadUrl = url;
    }
  }
}
