/*
 * Holds only the activity; when run, it replaces the progress dialog with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class Audio544302$19 implements Runnable
	{

		final Audio544302 activity;
	    @Override
	    public final void run()
	    {
	      // DIALOG_PROGRESS is removed before the long toast is shown.
	      activity.removeDialog(Audio544302.DIALOG_PROGRESS);
	      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
		Audio544302$19(Audio544302 activity)
		{
			this.activity = activity;
		}
	}
