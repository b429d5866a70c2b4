package com.mivorio.dev546104.app985602;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's info for the track info dialog; the screens
 * keep the running one to cancel it.
 */
public abstract class ExpandPlaylistTask<P, R> extends AsyncTask<P, Void, R> {
}
