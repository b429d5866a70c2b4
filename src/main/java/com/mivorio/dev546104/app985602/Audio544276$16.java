package com.mivorio.dev546104.app985602;

final class Audio544276$16 implements ShoutcastMetadataTask.DataListener
{
  final Audio544276 activity;
  final AudioItem item;
  
  Audio544276$16(Audio544276 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(ResultData result)
  {
    activity.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only error codes ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE store the URL in lastBadUrl; every
    // other error is ignored.
    if ((code == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE) || (code == ShoutcastMetadataTask.ERROR_BAD_PAGE)) {
      activity.lastBadUrl = url;
    }
  }
}
