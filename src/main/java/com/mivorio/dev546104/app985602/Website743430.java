/*
 * Shows web content in a WebView inside an activity, starting from a string-resource URL, an asset
 * page named by an intent extra, or saved WebView state. PageClient decides for each navigated
 * URL, by scheme, whether to hand it to another app or let the WebView load it, and records
 * currentUrl and lastUrl for later retry, refresh and blank-page recovery. ChromeClient answers
 * geolocation prompts, parking the callback and origin in fields until onRequestPermissionsResult
 * replies. The loading flag and refreshItem together drive the refresh animation. onPause and
 * onResume forward to the WebView and cookie sync, and toggle the resumed flag that gates the
 * offline dialog.
 */
package com.mivorio.dev546104.app985602;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website743430 extends MivorioActivity {
	/**
	 * Both location permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};
	/**
	 * A single static checker shared by all instances; isParentReachable queries it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * A value of -1 means no theme has been resolved yet; onCreate fills it from ThemeHelper only
	 * while it is still -1.
	 */
	int themeId = -1;
	private int requestCode = -1;
	private boolean handleExternalSchemes = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished; onCreateOptionsMenu reads it to start
	 * the animation when the menu is built mid-load.
	 */
	private boolean loading = false;
	/**
	 * Expanding the refresh item's action view marks a load in progress, and onPageFinished
	 * collapses it; before the menu is inflated refreshItem is null and nothing happens.
	 */
	protected final void refreshMenuItem() {
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	}

	WebView webView;
	MenuItem refreshItem;
	/**
	 * The last page started other than about:blank; refresh, the retry dialog and error matching
	 * all rely on it.
	 */
	private String lastUrl;
	/**
	 * While false, onCreate leaves WebView geolocation off and ChromeClient denies every prompt.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Set while a permission request or rationale dialog is open, and cleared once
	 * onRequestPermissionsResult answers the callback.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing method,
	 * access failure or exception thrown by the method is swallowed, and nothing happens while
	 * webView is null, such as after the render process is gone.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				WebView.class.getMethod(name).invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}
	
	final class PageClient extends WebViewClient {
		String currentUrl = "";

		/**
		 * currentUrl is set before the attempt, so it records even failed hand-offs. Any exception
		 * from startActivity shows errorMessage as a toast, unless it is 0, and yields false.
		 */
		private boolean launchAction(String action, Uri uri, int errorMessage) {
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Unlike launchAction, a failure here always shows the generic no-app toast.
		 */
		private boolean openWithApp(Uri uri, String scheme) {
			currentUrl = uri.toString();
			try {
				Intent intent = LinkHelper.createViewIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Returns true when the URL has been consumed and the WebView must not load it, and false
		 * to let the WebView load it. Checks run in a fixed order: app links, tel, sms/smsto,
		 * mailto, geo, market, vnd.youtube, the external-scheme branch, two special URLs, then the
		 * default. The order matters: when handleExternalSchemes is true, sms links skip their own
		 * branch and reach the external one.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			String url = uri.toString();

			// Only handle these if we don't want to override these events
			if (UriHelper.isAppLink(uri)) {
				// The link counts as consumed whether or not opening it succeeded.
				if (!LinkHelper.openAppLink(Website743430.this, uri)) {
					String displayUrl = UriHelper.getDisplayUrl(uri);
					Toast.makeText(getApplicationContext(),
									getString(R.string.failed_to_open_url, displayUrl),
									Toast.LENGTH_SHORT)
							.show();
				}
				currentUrl = uri.toString();
				return true;
			} else if ("tel".equals(scheme)) {
				// The return value of launchAction is ignored, so a tel link is consumed even when
				// no dialer exists.
				launchAction(Intent.ACTION_DIAL, UriTransforms.rewrite(UriHelper.toDialUri(uri),
						5432), R.string.dialer_not_available);
				return true;
			} else if (!handleExternalSchemes && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openWithApp(UriTransforms.rewrite(uri, 5432), scheme);
				return true;
			} else if ("mailto".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriTransforms.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			} else if ("geo".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriTransforms.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriTransforms.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			} else if ("vnd.youtube".equals(scheme)) {
				launchAction(Intent.ACTION_VIEW, UriTransforms.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			} else if (handleExternalSchemes) {
				// resolvedUri stays null when resolve throws, and that selects the last toast below.
				Uri resolvedUri = null;
				// URLs that UriHelper says belong in the WebView are loaded there. Others are
				// resolved and opened externally, and a missing activity only produces a toast.
				// Any other exception, including one from resolve, drops to the toasts below.
				try {
					if (UriHelper.shouldLoadInWebView(uri)) {
						currentUrl = url;
						return false;
					}
					resolvedUri = UriTransforms.resolve(uri);
					url = resolvedUri.toString();
					try {
						LinkHelper.openExternally(view.getContext(), url);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					currentUrl = url;
					return true;
				} catch (Exception e) {
					// swallow
				}
				// Reached only after an exception. The toast depends on whether the URL belongs in
				// the WebView and whether resolve got far enough to set resolvedUri.
				if (UriHelper.shouldLoadInWebView(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriHelper.formatDisplayUrl(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
				} else {
					// A non-null resolvedUri means resolve succeeded and a later step threw, so
					// the toast names the resolved address.
					if (resolvedUri != null) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(resolvedUri)),
								Toast.LENGTH_SHORT)
								.show();
						currentUrl = url;
						return true;
					} else {
						Toast.makeText(getApplicationContext(),
								getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)),
								Toast.LENGTH_SHORT)
								.show();
					}
				}
				// The URL is consumed whichever toast was shown; url still holds the original
				// string unless resolve succeeded.
				currentUrl = url;
				return true;
			} else if ("file:///android_asset/webkit/".equals(url)) {
				// This exact asset URL loads in the WebView without changing currentUrl.
				return false;
			} else if ("about:blank".equalsIgnoreCase(url)) {
				// A navigation to about:blank re-dispatches currentUrl instead. If its scheme is
				// one of the app schemes, handleUrl runs again on it and the result is ignored;
				// otherwise it is loaded in the WebView. For example, a currentUrl with scheme
				// mailto goes back through the mailto branch.
				boolean appLinkType = false;
				Uri targetUri = Uri.parse(currentUrl);
				if (targetUri != null) {
					String targetScheme = targetUri.getScheme();
					appLinkType = "mivorio".equals(targetScheme) || "tel".equals(targetScheme) || "mailto".equals(targetScheme) || "geo".equals(targetScheme) || "market".equals(targetScheme) || "vnd.youtube".equals(targetScheme) || "sms".equals(targetScheme) || "smsto".equals(targetScheme);
				}
				if (appLinkType) {
					handleUrl(view, targetUri);
				} else {
					view.loadUrl(currentUrl);
				}
				return true;
			} else {
				currentUrl = url;
				return false;
			}
		}

		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload passes the request URL straight to handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and recorded as currentUrl, so the WebView loads
			// nothing.
			if (url == null || url.equals("")) {
				currentUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}
		
		@Override
        public void onPageFinished(WebView view, String url) {
			loading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}
			// Cookies are flushed after each finished page; CookieSyncManager was created in
			// onCreate.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				// Dropping history after the blank error page makes canGoBack false, so the back
				// key no longer returns to that page.
				view.clearHistory();
			}
        }
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// about:blank is excluded so that lastUrl keeps the real page for retry and refresh.
			if (!url.equals("about:blank")) {
				lastUrl = url;
			}
			loading = true;
			refreshMenuItem();
		}

		private void handleLoadError(WebView view, String failingUrl) {
			// Only an error for lastUrl, the page being loaded, takes effect; errors for other
			// URLs are ignored. The failed page is replaced by about:blank.
			if (lastUrl != null && lastUrl.equals(failingUrl)) {
				view.loadUrl("about:blank");

				// The dialog is shown only while the activity is resumed and not finishing.
				if (resumed && !isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(Website743430.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (lastUrl != null) {
								// lastUrl still names the failed page because onPageStarted
								// skipped the blank page.
								view.loadUrl(lastUrl);
							}
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(24)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
			// errorCode is read, but only the failing URL is passed on.
			int errorCode = webResourceError.getErrorCode();
			String failingUrl = webResourceRequest.getUrl().toString();
			handleLoadError(view, failingUrl);
		}

		@Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
            return super.shouldInterceptRequest(view, url);
        }
		
		@Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// clean up old webview
			if (webView != null) {
				// The dead WebView is destroyed and the field nulled, and returning true keeps the
				// app process alive; the null checks elsewhere then turn refresh, save and
				// back-key handling into no-ops.
				webView.destroy();
				webView = null;
			}
			return true;
		}
		
	}


	final class ChromeClient extends WebChromeClient {

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Each overflow grants twice the estimated size; an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				// The origin is denied without retaining the decision.
				callback.invoke(origin, false, false);
			} else {
				// If either permission is missing, the callback is parked. Permissions are
				// requested at once when no rationale is needed; otherwise a dialog is shown
				// first.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Website743430.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) || (android.support.v4.content.ContextCompat.checkSelfPermission(Website743430.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					pendingCallback = callback;
					pendingOrigin = origin;
					if (!ActivityCompat.shouldShowRequestPermissionRationale(Website743430.this, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(Website743430.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						ActivityCompat.requestPermissions(Website743430.this, locationPermissions, 1);
					} else {
						String message = getString(R.string.location_permission_request);

						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK requests the permissions, and the answer arrives in
								// onRequestPermissionsResult; Cancel or dismissing the dialog
								// denies the origin at once.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Website743430.this, locationPermissions, 1);
										return;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingCallback.invoke(pendingOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};


						final AlertDialog.Builder builder = new AlertDialog.Builder(Website743430.this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				} else {
					// Both permissions are held, so access is allowed without retaining, and the
					// prompt recurs on the next request.
					callback.invoke(origin, true, false);
				}
			}
		}

	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website743430_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is resolved only once per instance.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeId(this);
		}

		setToolbarTitle(R.string.Website743430_activity_title);

		// The CookieSyncManager instance must exist before onPause, onResume and onPageFinished
		// call getInstance.
		CookieSyncManager.createInstance(this);
		
		webView = (WebView) findViewById(R.id.webView1);

		// Both clients are installed before any load, so even the first URL passes through
		// PageClient.
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database directory is built from the package name under the app's data folder.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// On Lollipop and later, mixed content uses compatibility mode and third-party cookies are
		// accepted for this WebView.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				// Hands the download to an app registered for its MIME type. If none exists, the
				// URL is opened externally, and a toast tells when no app can open it either.
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(viewIntent);
				} catch (ActivityNotFoundException e) {
					try {
						LinkHelper.openExternally(webView.getContext(), url);
					} catch (ActivityNotFoundException e2) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		String page = "";
		Intent intent = getIntent();
		if (intent != null)
			page = intent.getStringExtra("com.mivorio.dev546104.app985602.NAVIGATION_PAGE");
		
		// With no page extra, saved WebView state takes priority over the start URL from
		// resources.
		if (page == null || page.equals("")) {
			if (savedInstanceState != null)
				webView.restoreState(savedInstanceState);
			else
				webView.loadUrl(getString(R.string.Website743430_webview_content));
		} else {
			String link = "file:///android_asset/Website743430" + page;
			webView.loadUrl(link);
		}
		
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved state feeds restoreState in onCreate, which is used only when no page extra is
        // present.
        if(webView != null)
            webView.saveState(outState);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		refreshItem = menu.findItem(R.id.refresh);
		// onPageStarted may have run before the menu existed, so the animation is started here for
		// a load already under way.
		if (loading) {
			refreshMenuItem();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.refresh:
	   			if (webView != null) {
					// lastUrl is preferred over reload because after an error the WebView shows
					// about:blank, and reload would just reload the blank page.
					if (lastUrl != null) {
						webView.loadUrl(lastUrl);
					} else {
						webView.reload();
					}
	   			}
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		// Clearing resumed stops handleLoadError from showing its dialog while the activity is
		// paused.
		resumed = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	private boolean resumed;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a parked callback is handled here. It is granted only if every
		// result is granted, and an empty result array counts as denied. The parked fields are
		// cleared so each prompt is answered once.
		if(requestCode == 1 && pendingCallback != null && pendingOrigin != null) {
			boolean granted = true;
			if(grantResults.length > 0) {
				for (int grantResult : grantResults) {
					if (grantResult != PackageManager.PERMISSION_GRANTED) {
						granted = false;
						break;
					}
				}
			} else {
				granted = false;
			}
			pendingCallback.invoke(pendingOrigin, granted, false);
			pendingCallback = null;
			pendingOrigin = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/** Navigates back in the web view history on the back key */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key walks WebView history first and falls back to the default handling when
	    // there is none.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	        webView.goBack();
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded again into the same layout, as in onCreate.
        AdManager.loadContentAd(this, contentAdLayout);
	}
	
}
