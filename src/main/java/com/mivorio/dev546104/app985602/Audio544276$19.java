package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class Audio544276$19
  implements Runnable
{
  final Audio544276 activity;
  
  Audio544276$19(Audio544276 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(Audio544276.PROGRESS_DIALOG_TRACK_INFO);
    // Dialog PROGRESS_DIALOG_TRACK_INFO is removed before the failure toast, which uses the long duration.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
