package fr.obmeto.app;

import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Client WebView durci (étend le client Capacitor) :
 * <ul>
 *   <li>SSL : aucune erreur de certificat contournée.</li>
 *   <li>Domaine du site : http automatiquement converti en https.</li>
 *   <li>Navigation de page vers un autre hôte : ouverte hors de l'application
 *       (navigateur, téléphone, e-mail) ; les sous-cadres étrangers sont bloqués.</li>
 *   <li>Viewport non zoomable réinjecté sur les pages du site.</li>
 *   <li>Erreur réseau de la page principale : page d'erreur locale.</li>
 *   <li>onRenderProcessGone : recrée l'activité au lieu de planter l'application.</li>
 * </ul>
 */
public class MyWorldWebViewClient extends BridgeWebViewClient {

  private final Bridge bridge;

  public MyWorldWebViewClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
  }

  /**
   * Only these two hosts match, case-insensitively. Scheme and port are not checked, and a null
   * URI or host never matches.
   */
  static boolean isSiteHost(android.net.Uri uri) {
    String host = uri != null ? uri.getHost() : null;
    return host != null && (
        host.equalsIgnoreCase(Notifications.SITE_HOST) ||
        host.equalsIgnoreCase("www." + Notifications.SITE_HOST)
    );
  }

  static boolean isErrorUrl(Bridge bridge, String url) {
    if (bridge == null || url == null) return false;
    String errorUrl = bridge.getErrorUrl();
    if (errorUrl == null) return false;
    // This matches the error URL exactly or with a query. Example: errorUrl + "?u=x" matches,
    // errorUrl + "x" does not.
    return url.equals(errorUrl) || url.startsWith(errorUrl + "?");
  }

  @Override
  public android.webkit.WebResourceResponse shouldInterceptRequest(
      android.webkit.WebView view, android.webkit.WebResourceRequest request) {
    android.net.Uri uri = request.getUrl();
    if (isSiteHost(uri)) {
      String hostPath = uri.getPath() != null ? uri.getPath() : "";
      // The error page is served from Capacitor's local server. The query is removed so the server
      // resolves the file path.
      if (isErrorUrl(bridge, uri.toString())) {
        // Serve the local error page, without the query string.
        return bridge.getLocalServer().shouldInterceptRequest(new StrippedRequest(request));
      }
      // A 404 makes any service worker registration for the site fail.
      if (hostPath.equals("/sw.js")) return notFound();
      // Null is still returned below, so the logout POST continues to the network.
      if (hostPath.equals("/deconnexion") && "POST".equalsIgnoreCase(request.getMethod())) {
        try { NotificationPollService.onUserLogout(view.getContext().getApplicationContext()); }
        catch (RuntimeException ignored) { /* La déconnexion web se poursuit quoi qu'il arrive. */ }
      }
      // Other site requests go straight to the network and bypass Capacitor's handling in super.
      return null;
    }
    return super.shouldInterceptRequest(view, request);
  }

  static android.webkit.WebResourceResponse notFound() {
    // The 404 response has an empty body.
    return new android.webkit.WebResourceResponse(
        "text/plain", "utf-8", 404, "Not Found", null, new java.io.ByteArrayInputStream(new byte[0])
    );
  }

  // Force un viewport non zoomable sur les pages du site.
  static final String LOCK_ZOOM_JS =
      "(function(){try{var m=document.querySelector('meta[name=viewport]');"
      + "if(!m){m=document.createElement('meta');m.name='viewport';"
      + "(document.head||document.documentElement).appendChild(m);}"
      + "m.setAttribute('content','width=device-width,initial-scale=1,"
      + "maximum-scale=1,user-scalable=no,viewport-fit=cover');}catch(e){}})();";

  /** Décide si une URL doit être chargée dans la WebView ou ouverte hors app. */
  @Override
  public boolean shouldOverrideUrlLoading(android.webkit.WebView view,
      android.webkit.WebResourceRequest request) {
    android.net.Uri url = request.getUrl();
    // A URL without a scheme is cancelled and opened nowhere.
    if (url == null || url.getScheme() == null) return true;
    String scheme = url.getScheme().toLowerCase(java.util.Locale.ROOT);
    if (isSiteHost(url) && (scheme.equals("https") || scheme.equals("http"))) {
      if (scheme.equals("http")) {
        // The http load is cancelled and replaced by the same URL with https.
        view.loadUrl(url.buildUpon().scheme("https").build().toString());
        return true;
      }
      return false; // https sur le site : navigation interne autorisée.
    }
    // La page d'erreur locale reste chargée dans la WebView.
    if (isErrorUrl(bridge, url.toString())) return false;
    // Une navigation étrangère dans un sous-cadre est bloquée sans ouvrir d'application.
    if (!request.isForMainFrame()) return true;
    openExternally(view, url, scheme);
    // Le document courant n'est jamais remplacé par l'URL étrangère.
    return true;
  }

  /** Ouvre l'URL sous trois familles prises en charge, sinon l'ignore. */
  private static void openExternally(android.webkit.WebView view, android.net.Uri url, String scheme) {
    android.content.Intent intent;
    // Only web, tel and mailto URLs leave the app. Any other scheme is silently dropped.
    switch (scheme) {
      case "http":
      case "https":
        intent = new android.content.Intent(android.content.Intent.ACTION_VIEW, url)
            .addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        break;
      case "tel":
        intent = new android.content.Intent(android.content.Intent.ACTION_DIAL, url);
        break;
      case "mailto":
        intent = new android.content.Intent(android.content.Intent.ACTION_SENDTO, url);
        break;
      default:
        return;
    }
    // Clearing the component and selector makes the intent resolve by action and data alone.
    intent.setComponent(null);
    intent.setSelector(null);
    // The view's context may not be an activity, and starting from a non-activity context requires
    // NEW_TASK.
    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
    try { view.getContext().startActivity(intent); }
    catch (RuntimeException ignored) {
      // Aucune application de ce type : la page reste affichée.
    }
  }

  @Override
  public void onPageCommitVisible(android.webkit.WebView view, String url) {
    super.onPageCommitVisible(view, url);
    if (url == null || !isSiteHost(android.net.Uri.parse(url))) return;
    // The viewport is applied at commit and again in onPageFinished, since page scripts may
    // rewrite the meta tag in between.
    view.evaluateJavascript(LOCK_ZOOM_JS, null);
  }

  @Override
  public void onPageFinished(android.webkit.WebView view, String url) {
    // Réapplique le viewport une fois la page chargée, avant le traitement Capacitor.
    if (url != null && isSiteHost(android.net.Uri.parse(url))) {
      view.evaluateJavascript(LOCK_ZOOM_JS, null);
    }
    super.onPageFinished(view, url);
    try {
      CookieManager.getInstance().flush();
    } catch (RuntimeException ignored) { /* flush opportuniste ; onPause le retente */ }
  }

  /** Bloque les certificats invalides : aucun passage forcé n'est accepté. */
  @Override
  public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler,
      SslError error) {
    // Cancelling fails the load. proceed() is never called.
    handler.cancel();
  }

  /**
   * Erreur réseau sur la page principale : affiche la page d'erreur locale,
   * avec l'URL à rouvrir (la page échouée si c'était un GET du site, sinon
   * l'entrée de l'espace).
   */
  @Override
  public void onReceivedError(android.webkit.WebView view, android.webkit.WebResourceRequest request,
      android.webkit.WebResourceError error) {
    // Subframe errors and non-network codes keep WebView's default handling.
    if (!request.isForMainFrame()) return;
    if (!isNetworkError(error.getErrorCode())) return;
    String errorUrl = bridge.getErrorUrl();
    if (errorUrl == null) return;
    android.net.Uri failedUrl = request.getUrl();
    // If the error page itself fails, this return prevents an endless error loop.
    if (isErrorUrl(bridge, failedUrl.toString())) return;
    // Pré-encoder cette valeur évite qu'une partie de ses paramètres soit lue
    // comme un paramètre supplémentaire de la page d'erreur.
    String target = isSiteHost(failedUrl) && "GET".equalsIgnoreCase(request.getMethod()) ? failedUrl.toString() : Notifications.HOME_URL;
    view.loadUrl(errorUrl + "?u=" + android.net.Uri.encode(target));
  }

  /**
   * HTTP status errors never reach onReceivedError, and other codes are left to WebView.
   */
  static boolean isNetworkError(int errorCode) {
    switch (errorCode) {
      case android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
      case android.webkit.WebViewClient.ERROR_HOST_LOOKUP:
      case android.webkit.WebViewClient.ERROR_TIMEOUT:
      case android.webkit.WebViewClient.ERROR_IO:
      case android.webkit.WebViewClient.ERROR_CONNECT:
      case android.webkit.WebViewClient.ERROR_PROXY_AUTHENTICATION:
        return true;
    }
    return false;
  }

  /** Les erreurs HTTP ne sont pas relayées au bridge. */
  @Override
  public void onReceivedHttpError(android.webkit.WebView view,
      android.webkit.WebResourceRequest request, android.webkit.WebResourceResponse errorResponse) {
  }

  @Override
  public boolean onRenderProcessGone(android.webkit.WebView view, android.webkit.RenderProcessGoneDetail detail) {
    // Returning true tells WebView the app handled the crash, so the app process is not killed.
    // The dead WebView cannot be reused, so the activity is recreated.
    super.onRenderProcessGone(view, detail);
    android.app.Activity activity = bridge.getActivity();
    // A closing activity has nothing to recreate, and true is still returned.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) return true;
    activity.runOnUiThread(() -> {
      // If recreate throws, finishing closes the activity instead of leaving a dead WebView.
      try { activity.recreate(); }
      catch (RuntimeException ignored) { activity.finish(); }
    });
    return true;
  }

  /**
   * This wraps a request and swaps in the bare error URL, delegating every other field.
   */
  private final class StrippedRequest implements android.webkit.WebResourceRequest {
    private final android.webkit.WebResourceRequest delegate;
    StrippedRequest(android.webkit.WebResourceRequest delegate) { this.delegate = delegate; }
    /**
     * The error URL is read from the bridge on each call.
     */
    @Override public android.net.Uri getUrl() { return android.net.Uri.parse(bridge.getErrorUrl()); }
    @Override public boolean isForMainFrame() { return delegate.isForMainFrame(); }
    @Override public boolean isRedirect() { return delegate.isRedirect(); }
    @Override public boolean hasGesture() { return delegate.hasGesture(); }
    @Override public String getMethod() { return delegate.getMethod(); }
    @Override public java.util.Map<String, String> getRequestHeaders() { return delegate.getRequestHeaders(); }
  }
}
