/*
 * Removes dialog 3 and then shows the unable_to_get_track_info message as a long toast on the
 * activity.
 */
package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class Audio544289$19
  implements Runnable
{
  final Audio544289 activity;
  
  Audio544289$19(Audio544289 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
