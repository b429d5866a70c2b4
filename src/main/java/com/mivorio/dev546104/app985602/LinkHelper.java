/*
 * Wraps the ACTION_VIEW intents that send a uri to another app, and lets the system choose which
 * app handles it.
 */
package com.mivorio.dev546104.app985602;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds and starts the intents that hand a link to another app.
 */
final class LinkHelper {

    private LinkHelper() {
    }

    /** An intent that shows the link in an app registered for its scheme. */
    static Intent createViewIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /** Starts the app that takes this app link; false when no app can. */
    static boolean openAppLink(Activity activity, Uri uri) {
        try {
            // The system resolves the handler, and startActivity throws ActivityNotFoundException
            // when none matches.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the URL in another app, such as a browser.
     *
     * @throws ActivityNotFoundException when no app can view it
     */
    static void openExternally(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Lets a context that is not an Activity, such as the application context, start the
        // viewer, because such a context has no task of its own to put it in.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
