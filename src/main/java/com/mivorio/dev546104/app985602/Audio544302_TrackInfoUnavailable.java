package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class Audio544302$19 implements Runnable
	{

		final Audio544302 audio;
	    @Override
	    public final void run()
	    {
	      // Dialog 3 is removed before the long toast is shown.
	      audio.removeDialog(3);
	      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }
		Audio544302$19(Audio544302 audio2)
		{
			audio = audio2;
		}
	}
