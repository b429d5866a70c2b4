package com.mivorio.dev546104.app985602;

final class Audio544302$16 implements ShoutcastMetadataTask.DataListener
	{
		final Audio544302 audio;
		final AudioItem item;
	    @Override
	    public final void onError(String param1String, int param1Int)
	    {
	      // Only codes -3 and -1 record the URL. Other error codes are ignored.
	      if ((param1Int == -3) || (param1Int == -1)) {
	        audio.lastBadUrl = param1String;
	      }
	    }
	    
	    @Override
	    public final void onResult(ResultData param1ResultData)
	    {
	      // The item captured at creation is passed on with the result.
	      audio.showTrackInfo(item, param1ResultData);
	    }
		Audio544302$16(Audio544302 audio2, AudioItem item2)
		{
			audio = audio2;
			item = item2;
		}
	}
