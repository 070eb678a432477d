/*
 * Hosts the Capacitor bridge and, once the parent onCreate has built its WebView, swaps in the
 * app's page and chrome clients, restricts WebView settings and cookies, and answers the site's
 * /sw.js with a 404 for service worker requests. Back presses walk WebView history before falling
 * back to system back. Notification links arrive as URL and token extras: openUrlFromIntent
 * removes them, checks the token with Notifications, canonicalises the URL and queues the load.
 * File picks run from chromeClient through filePicker, and the result comes back to chromeClient;
 * onDestroy cancels any pick still pending.
 */
package fr.obmeto.app;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.getcapacitor.BridgeActivity;

import java.net.CookieHandler;

/**
 * Activité principale : durcit la WebView Capacitor (zoom, cookies, accès
 * fichiers, popups, sélecteur de fichiers) et ouvre les liens des notifications.
 */
public class MainActivity extends BridgeActivity {

  /**
   * Intent extra keys for a notification's target URL and the token that must pass
   * Notifications.isValidToken before that URL is opened.
   */
  static final String EXTRA_TOKEN = "fr.obmeto.app.TOKEN";
  static final String EXTRA_URL = "fr.obmeto.app.URL";
  private static final int REQ_NOTIF = 4201;

  /**
   * Stays null until configureWebView runs with a live WebView, so the picker callback and
   * onDestroy both check it.
   */
  private MyWorldChromeClient chromeClient;
  /**
   * Registered in a field initializer because the Activity Result API requires registration before
   * the activity is started. The raw result code and data are passed on so chromeClient can
   * resolve the page's pending callback.
   */
  private final ActivityResultLauncher<Intent> filePicker =
      registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (chromeClient != null) {
          chromeClient.deliverFileChooserResult(
              result.getResultCode(),
              result.getData()
          );
        }
      });

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    configureWebView(); // After Capacitor has initialised the WebView
    // Bound to this activity's lifecycle, so it only receives back presses while the activity is
    // started.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView != null) {
          // Skip the local error page as well as the page that failed.
          int steps = MyWorldWebViewClient.isErrorUrl(bridge, webView.getUrl()) ? -2 : -1;
          // With the error page on top, -2 jumps over it and the failed entry. If that jump is
          // impossible, nothing moves and system back runs instead.
          if (webView.canGoBackOrForward(steps)) {
            webView.goBackOrForward(steps);
            return;
          }
        }
        // No in-app history left: fall through to the standard system back.
        setEnabled(false);
        getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
      }
    });

    // Runs on every creation, including recreation; only the permission prompt is limited to one
    // attempt, by a stored flag.
    Notifications.ensureChannel(this);
    NotificationPollService.migrate(this);
    NotificationPollService.schedule(this);
    askNotificationPermissionOnce();

    // An activity relaunched from recents carries its old intent; do not
    // replay its notification URL.
    boolean fromHistory = getIntent() != null
        && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    // A recreated or recents-launched activity does not navigate again.
    if (savedInstanceState == null && !fromHistory) openUrlFromIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // BridgeActivity's onCreate also passes the launch intent here; onCreate opens it itself, after
    // its history and restore checks.
    if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) return;
    // A later intent, such as a notification tapped while the activity runs, replaces the stored
    // intent and is opened at once.
    setIntent(intent);
    openUrlFromIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Repeated on every return to the foreground, in addition to the call in onCreate.
    NotificationPollService.schedule(this);
    NotificationPollService.checkNow(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    try {
      // Writes cookies to persistent storage so the session survives the process being killed in
      // the background.
      CookieManager.getInstance().flush();
    } catch (RuntimeException ignored) {
      // Cookie store unavailable; the next page flush will retry.
    }
  }

  @Override
  public void onDestroy() {
    if (chromeClient != null) {
      // Answers a page still waiting on a file pick with null before the activity goes away.
      chromeClient.cancelPendingFileChooser();
    }
    super.onDestroy();
  }

  private boolean isDebuggable() {
    // Remote WebView inspection follows the manifest's debuggable flag.
    return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
  }

  private void configureWebView() {
    // If the bridge or its WebView is missing, Capacitor's default clients and settings stay in
    // place.
    if (bridge == null || bridge.getWebView() == null) return;
    WebView webView = bridge.getWebView();

    // Replace the client Capacitor installed.
    bridge.setWebViewClient(new MyWorldWebViewClient(bridge));

    // The launcher always reports success; a failing launch throws instead, and onShowFileChooser
    // catches that.
    chromeClient = new MyWorldChromeClient(bridge, intent -> {
      filePicker.launch(intent);
      return true;
    });
    webView.setWebChromeClient(chromeClient);

    WebView.setWebContentsDebuggingEnabled(isDebuggable());
    // Page scripts can no longer reach Capacitor's native cookie and HTTP bridges through these
    // interfaces.
    webView.removeJavascriptInterface("CapacitorCookiesAndroidInterface");
    webView.removeJavascriptInterface("CapacitorHttpAndroidInterface");
    try {
      CookieHandler.setDefault(null);
    } catch (RuntimeException ignored) {
      // Some Android implementations refuse to replace the process-wide handler.
    }

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(webView, true);

    WebSettings settings = webView.getSettings();
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setDisplayZoomControls(false);
    // A wide viewport with overview mode off and initial scale 0 lets the page's viewport meta
    // decide layout; text zoom is pinned to 100 percent.
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(false);
    settings.setTextZoom(100);
    webView.setInitialScale(0);
    // Blocks loading of file and content URIs, and cross-origin access from file pages.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setGeolocationEnabled(false);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    // An https page cannot load any http subresource.
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setSaveFormData(false);
    // This setter only exists from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      settings.setSafeBrowsingEnabled(true);
    }

    try {
      // Service worker requests bypass WebViewClient, so the site's /sw.js is refused here too.
      ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
          if (MyWorldWebViewClient.isSiteHost(request.getUrl()) && "/sw.js".equals(request.getUrl().getPath())) {
            return MyWorldWebViewClient.notFound();
          }
          // Null lets the WebView fetch the request normally.
          return null;
        }
      });
    } catch (RuntimeException ignored) {
      // Service Worker APIs require a compatible WebView implementation.
    }
  }

  private void openUrlFromIntent(Intent intent) {
    if (intent == null) return;
    String url;
    String token;
    // Reading extras throws a RuntimeException if the bundle fails to unparcel; such an intent is
    // ignored.
    try {
      url = intent.getStringExtra(EXTRA_URL);
      token = intent.getStringExtra(EXTRA_TOKEN);
      // A missing URL stops here; a missing token is left for isValidToken to reject.
      if (url == null) return;
    } catch (RuntimeException ignored) {
      return;
    }
    // Un extra ne doit déclencher qu'une navigation : on l'efface avant le
    // chargement pour qu'une rotation/restauration ne rejoue pas la notif.
    try {
      intent.removeExtra(EXTRA_URL);
      intent.removeExtra(EXTRA_TOKEN);
    } catch (RuntimeException ignored) {
      // Les valeurs sont déjà copiées dans des variables locales.
    }
    // The extras are already gone, so a rejected intent cannot be replayed by recreation either.
    if (!Notifications.isValidToken(this, token)) return;
    String target = Notifications.canonicalSiteUrl(url);
    // A null from canonicalSiteUrl drops the link.
    if (target == null || bridge == null || bridge.getWebView() == null) return;
    WebView webView = bridge.getWebView();
    // Queued to run after current UI work; it is skipped if the activity is closing by then.
    webView.post(() -> {
      if (!isFinishing() && !isDestroyed()) webView.loadUrl(target);
    });
  }

  private void askNotificationPermissionOnce() {
    // The POST_NOTIFICATIONS runtime permission only exists from API 33.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    SharedPreferences prefs = getSharedPreferences(Notifications.PREFS, MODE_PRIVATE);
    // The flag is set before asking, so a declined or dismissed prompt is never shown again. An
    // already granted permission returns without setting it.
    if (prefs.getBoolean("notif_asked", false)) return;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
        == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
    prefs.edit().putBoolean("notif_asked", true).apply();
    ActivityCompat.requestPermissions(this,
        new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF);
  }
}
