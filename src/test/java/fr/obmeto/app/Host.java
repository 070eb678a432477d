/*
 * Test helpers shared by the MainActivity tests: one launches the activity through Robolectric
 * with a current WebView package registered, the other builds fake WebView requests for calling
 * the installed clients directly.
 */
package fr.obmeto.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/** Starts MainActivity as the host does, with a WebView package installed as on a device. */
final class Host {
  private Host() {}

  /**
   * Registers a current WebView package before each launch, so code that asks for one gets it as
   * on a device; setup() then runs the activity through create, start, resume and visible, so the
   * returned controller holds a shown activity.
   */
  static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /** A request as WebView hands it to the client. */
  static WebResourceRequest request(String method, String url, boolean mainFrame) {
    // Only the URL, method and main-frame flag vary; every request reports a user gesture, no
    // redirect and no headers, so client code that branches on those always sees these values.
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return method; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
