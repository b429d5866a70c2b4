/*
 * Tests the Website743430 screen through the WebViewClient it installs. No page really loads in
 * Robolectric, so each test calls the client's callbacks directly. It then checks what the shadow
 * WebView recorded, the dialogs and toasts shown, the activities started, and whether the activity
 * is finishing. setUp takes the activity through its full lifecycle, so the menu and client are in
 * place before any test runs.
 */
package com.mivorio.dev546104.app985602;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Website743430Test {

    /**
     * The page comes from a string resource, and the first test asserts the two are equal.
     */
    private static final String PAGE = "file:///android_asset/Website743430/index.html";

    private Website743430 activity;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Website743430.class).create().start().resume().visible().get();
        webView = (WebView) activity.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        // This is the client the activity installed; the tests drive it in place of a real page
        // load.
        client = shadowWebView.getWebViewClient();
    }

    @Test
    public void showsItsPageAndRefreshLoadsItAgainAfterAFailure() {
        assertEquals(PAGE, activity.getString(R.string.Website743430_webview_content));
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        // Starting the main page first lets a later error for that same URL count as a failure of
        // the page itself.
        client.onPageStarted(webView, PAGE, null);

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);

        // A failure of the main page loads about:blank and shows an AlertDialog. Its positive
        // button reloads the page, once the main looper has run.
        assertEquals("about:blank", shadowWebView.getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());

        // Refresh loads the page again whatever the WebView is showing at the time.
        webView.loadUrl("about:blank");
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void failureOfAnotherResourceKeepsThePage() {
        client.onPageStarted(webView, PAGE, null);

        // The failing URL differs from the page, so it counts as a failed sub-resource.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "http://localhost/x.png");

        assertEquals(PAGE, shadowWebView.getLastLoadedUrl());
        // No dialog was ever shown, so the latest dialog is null.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        // Returning false means a bundled page is left for the WebView to load itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Website743430/other.html"));
        // History is pushed on the shadow by hand. With two entries, the WebView can go back
        // exactly once.
        shadowWebView.pushEntryToHistory(PAGE);
        shadowWebView.pushEntryToHistory("file:///android_asset/Website743430/other.html");

        // The first back press steps back, and the activity stays open.
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With one entry left there is no further history, so goBack is not called again and the
        // activity finishes.
        pressBack();
        assertEquals(1, shadowWebView.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAfterTheRendererIsGoneLeaves() {
        // After the renderer is gone, back finishes the activity without consulting history. The
        // detail argument is null here.
        client.onRenderProcessGone(webView, null);

        pressBack();

        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both the down and the up event are sent, so the press is complete whichever one the
        // activity acts on. The looper idle then runs any work the press posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void telLinkStartsTheDialer() {
        // True means the app handled the link itself, by starting the dialer with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+15550100", started.getDataString());
    }

    @Test
    public void linkThatNoAppTakesShowsAToast() {
        // With activity checking on, startActivity throws ActivityNotFoundException when no
        // activity resolves the intent, so both links below fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        // A market link that no app opens gets its own message.
        assertEquals(activity.getString(R.string.no_app_found_to_open_market_link), ShadowToast.getTextOfLatestToast());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://screen/1"));
        // Any other unopened link gets the general message, with the URL filled in.
        assertEquals(activity.getString(R.string.failed_to_open_url, "mivorio://screen/1"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankPageReplaysTheLastAppLink() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
        // The dial intent is popped here, so the assertion below sees only the replayed one.
        shadowOf(activity).getNextStartedActivity();

        // about:blank is intercepted and starts the last app link again instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));

        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
