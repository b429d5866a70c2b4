/*
 * Shows the track info dialog for one AudioItem after removing the progress dialog, using only the
 * item's title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev546104.app985602;

final class Audio544302$18 implements Runnable
	{

		final Audio544302 activity;
		final AudioItem item;
	  
	    @Override
	    public final void run()
	    {
	      activity.removeDialog(Audio544302.DIALOG_PROGRESS);
	      activity.clearTrackInfo();
	      // Here the fetch is marked finished before the fields are filled and before showingTrackInfo
	      // is set.
	      activity.finishTrackInfoFetch();
	      activity.trackInfoTitle = item.title;
	      activity.trackInfoArtist = "";
	      activity.trackInfoAlbum = "";
	      activity.trackInfoYear = "";
	      activity.trackInfoShoutcast = "";
	      activity.trackInfoDescription = item.description;
	      activity.resetTrackInfoScroll();
	      activity.showingTrackInfo = true;
	      activity.showDialog(Audio544302.DIALOG_TRACK_INFO);
	    }
		Audio544302$18(Audio544302 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}
	}
