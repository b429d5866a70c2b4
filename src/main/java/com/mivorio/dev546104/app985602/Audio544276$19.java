package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class Audio544276$19
  implements Runnable
{
  final Audio544276 outer;
  
  Audio544276$19(Audio544276 paramAudio544276)
  {
    outer = paramAudio544276;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is removed before the failure toast, which uses the long duration.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
