/*
 * Closes the progress dialog and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev546104.app985602;

import android.widget.Toast;

final class Audio544295$19
    implements Runnable
{

    final Audio544295 activity;

    @Override
    public final void run()
    {
        activity.removeDialog(Audio544295.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio544295$19(Audio544295 activity)
    {
        this.activity = activity;
    }
}
