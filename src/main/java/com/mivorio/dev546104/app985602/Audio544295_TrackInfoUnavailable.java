package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class Audio544295$19
    implements Runnable
{

    final Audio544295 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The literal 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Audio544295$19(Audio544295 audio544295)
    {
        outer = audio544295;
    }
}
