/*
 * An Android activity that shows one web page in a WebView under the app's toolbar and sends links
 * with non-web schemes to other apps. onCreate sets up the WebView and picks the first page: an
 * asset page named by an intent extra, else the saved state, else a URL from a string resource.
 * PageWebViewClient records the main page URL in pageUrl and the loading flag in pageLoading,
 * which drive the refresh menu item's progress view, the retry dialog and the refresh action.
 * PageChromeClient answers geolocation prompts and may request runtime permissions; the pending
 * callback waits in geoCallback and geoOrigin until onRequestPermissionsResult handles request
 * code 1. onPause and onResume pause the WebView and cookie sync and toggle resumed, which gates
 * the error dialog.
 */
package com.mivorio.dev331365.app396518;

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
import java.lang.reflect.Method;

public class Facebook59057 extends MivorioActivity {
	/**
	 * -1 means not fetched yet; onCreate fills it from FeedHelper only while it still holds -1.
	 */
	int adBannerId = -1;
	WebView webView;
	private int lastRequestCode = -1;
	/**
	 * Stays false here, so sms and smsto links go through openWithIntent and the generic branch of
	 * handleUrl keeps ordinary URLs inside the WebView.
	 */
	private boolean externalSchemesEnabled = false;
	/**
	 * Set by onPageStarted and cleared by onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still shows the progress view.
	 */
	private boolean pageLoading = false;
	MenuItem refreshItem;
	/**
	 * Stays false here, so onCreate leaves WebView geolocation off and the chrome client denies
	 * every prompt at once.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Feeds the built-in zoom, zoom support, overview mode and wide viewport settings in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * True between onResume and onPause; handleLoadError shows its dialog only while this is true.
	 */
	private boolean resumed;
	/**
	 * Both location permissions are requested together under request code 1, the code
	 * onRequestPermissionsResult matches.
	 */
	private static String []locationPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Last main-frame URL that started loading, never about:blank. It identifies main-page errors
	 * and is the target of Retry and Refresh.
	 */
	private String pageUrl;
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing method or a
	 * failed call is swallowed, so this does nothing when webView is null or the method is absent.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				Method m = WebView.class.getMethod(methodName);
				m.invoke(webView);
			} catch (NoSuchMethodException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
	}

	/**
	 * Swaps the refresh item's view for the refresh_progress layout. onPageFinished sets it back
	 * to null.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem == null) {
			// Menu hasn't been created yet. Ignore.
			return;
		}

		android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	protected boolean isDetailActivity() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() { return false; }

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Facebook59057_activity_title);
	}

	protected String getActivityTypeForAnalytics() { return "Website"; }

	protected boolean isToolbarEnabled() { return true; }

	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	final class PageChromeClient extends WebChromeClient {
		private PageChromeClient() {
		}

		public final void onExceededDatabaseQuota(String databaseUrl, String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size. For example, an estimate of 5 MB yields a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * Has three outcomes: geolocation disabled means deny; both permissions held means allow
		 * at once; otherwise the callback is parked and permission is requested. The third invoke
		 * argument, false, means the answer is not retained for the origin.
		 */
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook59057.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Facebook59057.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				}
				else {
					// Kept in fields because the permission answer arrives later, in
					// onRequestPermissionsResult or the dialog listeners.
					geoCallback = callback;
					geoOrigin = origin;

					// A rationale is shown first when the system reports that either permission
					// was denied before.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook59057.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
							ActivityCompat.shouldShowRequestPermissionRationale(Facebook59057.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel denies the page directly. OK asks the system, and
										// that answer comes back through
										// onRequestPermissionsResult.
										geoCallback.invoke(geoOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Facebook59057.this, locationPermissions, 1);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog by back or an outside tap counts as a
								// denial.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Facebook59057.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create().show();
					}
					else {
						ActivityCompat.requestPermissions(Facebook59057.this, locationPermissions, 1);
					}
				}
			}
			else {
				callback.invoke(origin, false, false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a code-1 result with a parked callback is consumed here; every other result goes to
		// the superclass.
		boolean invoked = false;

		switch (requestCode) {
			case 1:
				if (geoCallback != null && geoOrigin != null) {
					// An empty grant array, which occurs when the request is interrupted, counts
					// as denied. With [GRANTED, DENIED], the loop ends with false.
					boolean permissionsGranted = grantResults.length > 0;

					if (permissionsGranted) {
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								permissionsGranted = false;
								break;
							}
						}
					}

					geoCallback.invoke(geoOrigin, permissionsGranted, false);
					// Cleared so a later code-1 result with no new prompt falls through to the
					// superclass.
					geoCallback = null;
					geoOrigin = null;
					invoked = true;
				}
				break;
		}

		if (!invoked) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	final class PageWebViewClient extends WebViewClient {
		/**
		 * Last URL handleUrl dealt with. The about:blank branch uses it to re-dispatch or reload.
		 */
		String currentUrl = "";

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
			}

			// Pushes cookies to persistent storage after each page finishes.
			CookieSyncManager.getInstance().sync();

			// handleLoadError parks the view on about:blank; clearing the history keeps that blank
			// page out of the back list.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps pageUrl on the real page, so Retry and Refresh reload it.
			if (!url.equals("about:blank")) {
				pageUrl = url;
			}
			pageLoading = true;
			updateRefreshItem();
		}

		private void handleLoadError(final WebView view, String failingUrl) {
			// Only failures of the main page are handled. For example, a failing image URL differs
			// from pageUrl and is ignored.
			if (pageUrl == null || !pageUrl.equals(failingUrl)) {
				// Only errors for the main page are handled here.
				return;
			}

			// Place WebView on a blank page to hide any user-visible error page.
			view.loadUrl("about:blank");

			// The dialog is skipped when the activity is in the background or finishing, because
			// the page is already hidden behind about:blank.
			if (!resumed || isFinishing()) {
				return;
			}

			android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Facebook59057.this);
			dialogBuilder.setTitle("No Internet connection");
			dialogBuilder.setMessage("Please check your connection and try again.");
			dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (pageUrl != null)
						view.loadUrl(pageUrl);
				}
			});
			dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialogBuilder.create().show();
		}

		/**
		 * Both onReceivedError variants pass the failing URL to handleLoadError.
		 */
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();

			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// The render process was terminated; drop the WebView so that it's not the cause of any crash.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}

			return true;
		}

		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			WebResourceResponse response = super.shouldInterceptRequest(view, url);
			return response;
		}

		public final boolean shouldOverrideUrlLoading(WebView view, String urlString) {
			// A null or empty URL is blocked and recorded.
			if (urlString == null || urlString.equals("")) {
				currentUrl = urlString;
				return true;
			}

			return handleUrl(view, Uri.parse(urlString));
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returns true when the app takes the URL, so the WebView does not load it, and false to
		 * let the WebView load it. App links are checked before any scheme, and the fixed schemes
		 * before the generic branch.
		 */
		private boolean handleUrl(final WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String urlString;
			urlString = uri.toString();

			if (UriHelper.isAppLink(uri)) {
				if (!WebLinkOpener.tryOpen(Facebook59057.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				currentUrl = uri.toString();
				return true;
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in; the user still places
				// the call.
				launchActivity(Intent.ACTION_DIAL, UriSanitizer.sanitize(UriHelper.getDialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			else if (!externalSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openWithIntent(UriSanitizer.sanitize(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				launchActivity(Intent.ACTION_VIEW, UriSanitizer.sanitize(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			else {
				if (externalSchemesEnabled) {
					Uri webUri = null;
					String webUrlString = null;

					// Any exception while checking, converting or opening lands in the catch
					// block. A non-null webUri then means conversion succeeded and only the later
					// step failed.
					try {
						if (UriHelper.isWebViewUrl(uri)) {
							currentUrl = urlString;
							return false;
						}

						webUri = UriSanitizer.toExternal(uri);
						webUrlString = webUri.toString();

						try {
							WebLinkOpener.openUrl(view.getContext(), webUrlString);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}

						currentUrl = webUrlString;
						return true;
					}
					catch (Exception ignored) {
						// Fall through and report the failure below.
					}

					if (UriHelper.isWebViewUrl(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.shortenForDisplay(UriHelper.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (webUri != null) {
						// Show the link that was actually tried.
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(webUri)), Toast.LENGTH_SHORT).show();
						currentUrl = webUrlString;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriHelper.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}

					currentUrl = urlString;
					return true;
				}
				else {
					// The asset webkit directory is always allowed to load in place.
					if ("file:///android_asset/webkit/".equals(urlString)) {
						return false;
					}
					else if("about:blank".equalsIgnoreCase(urlString)) {
						Uri currentUri = Uri.parse(currentUrl);
						boolean canHandle = false;
						if (currentUri != null) {
							String currentScheme = currentUri.getScheme();
							canHandle = "mivorio".equals(currentScheme) ||
									"tel".equals(currentScheme) ||
									"mailto".equals(currentScheme) ||
									"geo".equals(currentScheme) ||
									"market".equals(currentScheme) ||
									"vnd.youtube".equals(currentScheme) ||
									"sms".equals(currentScheme) ||
									"smsto".equals(currentScheme);
						}
						if (canHandle) {
							// Handle the last external link again instead of loading about:blank.
							handleUrl(view, currentUri);
						}
						else {
							// Reload the last URL.
							view.loadUrl(currentUrl);
						}
						return true;
					}
					else {
						// Every other URL is recorded and loaded by the WebView itself.
						currentUrl = urlString;
						return false;
					}
				}
			}
		}

		private boolean openWithIntent(Uri uri, String scheme) {
			// Recorded before the launch, so the about:blank branch can re-dispatch it even if the
			// launch fails.
			currentUrl = uri.toString();
			try {
				Intent intent = WebLinkOpener.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Catches any launch exception. An errorDialogId of 0 fails without a toast.
		 */
		private boolean launchActivity(String action, Uri uri, int errorDialogId) {
			currentUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorDialogId != 0) {
					Toast.makeText(getApplicationContext(), errorDialogId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}
	}

	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	public void onBackPressed() {

		super.onBackPressed();
	}
	
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad into contentAdLayout, as onCreate does.
		AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT, false);
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (adBannerId == -1) {
			adBannerId = FeedHelper.getAdBannerId(this);
		}
		
		setToolbarTitle(R.string.Facebook59057_activity_title);

		// Must run before any getInstance call in onPageFinished, onPause or onResume.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new PageWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Lollipop and later allow mixed content in compatibility mode and third-party cookies for
		// this view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > 7) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		webView.getSettings().setBuiltInZoomControls(zoomEnabled); // Already off by default
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled); // Already on by default
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads go to an ACTION_VIEW intent with the server's MIME type. If no app matches,
		// the URL is handed to WebLinkOpener.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					Facebook59057.this.startActivity(i);
				} catch (ActivityNotFoundException e) {
					WebLinkOpener.openUrl(webView.getContext(), url);
				}
			}
		});

		// The starting page is chosen in priority order. A non-empty navigation extra, for example
		// "/index.html", is appended to the activity's asset path. Otherwise the saved WebView
		// state is restored, else the default URL loads.
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev331365.app396518.NAVIGATION_PAGE");
		}
		if (navigationPage != null && !navigationPage.equals("")) {
			String assetUrl = "file:///android_asset/Facebook59057" + navigationPage;
			webView.loadUrl(assetUrl);
		} else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Facebook59057_webview_content));
		}

		AdLoader2.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT, false);
	}
	
	@Override
	public void onDestroy() {	
		super.onDestroy();
	}

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history; only when that is empty does the activity
		// handle it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// If a load started before the menu existed, the progress view is applied now.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading) {
			updateRefreshItem();
		}

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Loads pageUrl instead of reload, because after an error the view shows
					// about:blank, and reloading it would reload only the blank page.
					if (pageUrl != null) {
						webView.loadUrl(pageUrl);
					}
					else {
						webView.reload();
					}
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (webView != null) {
			// Saved into the same bundle that onCreate restores from, but only when no navigation
			// extra is present.
			webView.saveState(outState);
		}
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses the WebView, stops cookie sync and clears resumed so load errors no longer raise
		// a dialog.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reverses onPause: resumes the WebView, restarts cookie sync and re-enables the error
		// dialog.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
}
