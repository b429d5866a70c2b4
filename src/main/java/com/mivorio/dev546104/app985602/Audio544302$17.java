package com.mivorio.dev546104.app985602;

final class Audio544302$17 implements TrackInfoListener
	{
		final Audio544302 activity;
		final AudioItem item;

	    @Override
	    public final void onTrackInfo(TrackInfo trackInfo)
	    {
	      // DIALOG_PROGRESS is removed and every field is cleared before the new values are filled in.
	      activity.removeDialog(Audio544302.DIALOG_PROGRESS);
	      activity.clearTrackInfo();
	      // Title and description always come from the item. The artist, album and year come from
	      // the track info.
	      activity.trackInfoTitle = item.title;
	      if (trackInfo != null)
	      {
	        activity.trackInfoArtist = trackInfo.artist;
	        activity.trackInfoAlbum = trackInfo.album;
	        activity.trackInfoYear = trackInfo.year;
	      }
	      else
	      {
	        // With null track info these fields are set to empty strings.
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	      }
	      activity.trackInfoShoutcast = "";
	      activity.trackInfoDescription = item.description;
	      activity.resetTrackInfoScroll();
	      // The flag is set before the fetch is marked finished and DIALOG_TRACK_INFO is shown.
	      activity.showingTrackInfo = true;
	      activity.finishTrackInfoFetch();
	      activity.showDialog(Audio544302.DIALOG_TRACK_INFO);
	    }
		Audio544302$17(Audio544302 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}
