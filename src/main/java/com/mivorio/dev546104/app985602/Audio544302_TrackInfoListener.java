package com.mivorio.dev546104.app985602;

final class Audio544302$17 implements TrackInfoListener
	{
		final Audio544302 audio;
		final AudioItem item;

	    @Override
	    public final void onTrackInfo(TrackInfo paramAnonymousTrackInfo)
	    {
	      // Dialog 3 is removed and every field is cleared before the new values are filled in.
	      audio.removeDialog(3);
	      audio.clearTrackInfo();
	      // Title and description always come from the item. The artist, album and year come from
	      // the track info.
	      audio.trackInfoTitle = item.title;
	      if (paramAnonymousTrackInfo != null)
	      {
	        audio.trackInfoArtist = paramAnonymousTrackInfo.artist;
	        audio.trackInfoAlbum = paramAnonymousTrackInfo.album;
	        audio.trackInfoYear = paramAnonymousTrackInfo.year;
	      }
	      else
	      {
	        // With null track info these fields are set to empty strings.
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	      }
	      audio.trackInfoShoutcast = "";
	      audio.trackInfoDescription = item.description;
	      audio.refreshTrackInfoViews();
	      // The flag is set before the dialog is updated and dialog 2 is shown.
	      audio.showingTrackInfo = true;
	      audio.updateTrackInfoDialog();
	      audio.showDialog(2);
	    }
		Audio544302$17(Audio544302 audio2, AudioItem item2)
		{
			audio = audio2;
			item = item2;
		}
	}
