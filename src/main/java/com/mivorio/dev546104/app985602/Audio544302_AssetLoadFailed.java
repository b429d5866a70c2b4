package com.mivorio.dev546104.app985602;

final class Audio544302$18 implements Runnable
	{

		final Audio544302 audio;
		final AudioItem item;
	  
	    @Override
	    public final void run()
	    {
	      audio.removeDialog(3);
	      audio.clearTrackInfo();
	      // Here the dialog is updated before the fields are filled and before showingTrackInfo is
	      // set.
	      audio.updateTrackInfoDialog();
	      audio.trackInfoTitle = item.title;
	      // Only the item's title and description are shown. Every other field is blank.
	      audio.trackInfoArtist = "";
	      audio.trackInfoAlbum = "";
	      audio.trackInfoYear = "";
	      audio.trackInfoShoutcast = "";
	      audio.trackInfoDescription = item.description;
	      audio.refreshTrackInfoViews();
	      audio.showingTrackInfo = true;
	      audio.showDialog(2);
	    }
		Audio544302$18(Audio544302 audio2, AudioItem item2)
		{
			audio = audio2;
			item = item2;
		}
	}
