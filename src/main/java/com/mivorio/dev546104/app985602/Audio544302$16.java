/*
 * Receives a ShoutcastMetadataTask's callbacks for one AudioItem, passing results to the
 * activity's showTrackInfo with that item and leaving some failing URLs in lastBadUrl.
 */
package com.mivorio.dev546104.app985602;

final class Audio544302$16 implements ShoutcastMetadataTask.DataListener
	{
		final Audio544302 activity;
		final AudioItem item;
	    @Override
	    public final void onError(String url, int code)
	    {
	      // Only codes ERROR_NO_STATUS_PAGE and ERROR_BAD_PAGE record the URL. Other error codes are
	      // ignored.
	      if ((code == ShoutcastMetadataTask.ERROR_NO_STATUS_PAGE) || (code == ShoutcastMetadataTask.ERROR_BAD_PAGE)) {
	        activity.lastBadUrl = url;
	      }
	    }
	    
	    @Override
	    public final void onResult(ResultData result)
	    {
	      activity.showTrackInfo(item, result);
	    }
		Audio544302$16(Audio544302 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}
