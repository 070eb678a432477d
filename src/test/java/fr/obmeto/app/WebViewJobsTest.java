/*
 * Calls the WebViewClient and WebChromeClient that MainActivity installed, directly with fake
 * requests, errors, prompts and file choosers, and reads the outcome from the shadow WebView, the
 * shadow activity and the shared preferences. Every test starts from a fresh launch in the @Before
 * method, so the fields all belong to that launch. The history shadow is registered for the whole
 * class so that back navigation can be checked against a pushed history.
 */
package fr.obmeto.app;

import static fr.obmeto.app.Host.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 2 to 7 and 11, through the clients that MainActivity installs on Capacitor's WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewJobsTest.WebViewHistory.class)
public class WebViewJobsTest {
  /** Robolectric's WebView keeps a history but cannot tell whether a step through it exists. */
  @Implements(WebView.class)
  public static class WebViewHistory extends ShadowWebView {
    /**
     * Answers from the copied history: current index plus steps must land inside the list. With
     * four entries and the current at index 3, steps -2 gives 1, valid, while steps 1 gives 4, not
     * below the size, so false.
     */
    @Implementation
    protected boolean canGoBackOrForward(int steps) {
      WebBackForwardList list = copyBackForwardList();
      int target = list.getCurrentIndex() + steps;
      return target >= 0 && target < list.getSize();
    }
  }

  /**
   * Offline page on the site's host; it is served from inside the app, and a failure of this page
   * is never sent back to it.
   */
  private static final String ERROR_URL = "https://portal.example/offline.html";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;
  private ShadowWebView shadow;
  private WebViewClient client;
  private WebChromeClient chrome;

  @Before
  public void launch() {
    controller = Host.launch(null);
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    shadow = shadowOf(webView);
    client = shadow.getWebViewClient();
    chrome = shadow.getWebChromeClient();
  }

  @Test
  public void browseKeepsSitePagesAndOpensOtherLinksOutside() {
    ShadowActivity started = shadowOf(activity);
    started.clearNextStartedActivities();
    // A site page stays in the WebView (false); an http link on the www host is taken over and
    // reloaded as https with path and query kept; the offline page stays too, and none of these
    // three starts an activity.
    assertFalse(client.shouldOverrideUrlLoading(webView, request("GET", "https://portal.example/espace/a", true)));
    assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "http://www.portal.example/b?x=1", true)));
    assertEquals("https://www.portal.example/b?x=1", shadow.getLastLoadedUrl());
    assertFalse(client.shouldOverrideUrlLoading(webView, request("GET", ERROR_URL + "?u=x", true)));
    assertNull(started.getNextStartedActivity());

    // Any other https host goes to an outside browsable VIEW intent, tel: to the dialer and
    // mailto: to a send-to intent; each returns true so the WebView never loads them itself.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "https://other.example/p", true)));
    Intent browser = started.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(Uri.parse("https://other.example/p"), browser.getData());
    assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "tel:+33100000000", true)));
    assertEquals(Intent.ACTION_DIAL, started.getNextStartedActivity().getAction());
    assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "mailto:a@other.example", true)));
    assertEquals(Intent.ACTION_SENDTO, started.getNextStartedActivity().getAction());

    // Other schemes and a non-main-frame navigation off the site are refused too, but start no
    // activity.
    assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "market://details?id=x", true)));
    assertTrue(client.shouldOverrideUrlLoading(webView, request("GET", "https://other.example/frame", false)));
    assertNull(started.getNextStartedActivity());
  }

  @Test
  public void siteRequestsBlockTheServiceWorkerAndLockTheViewport() {
    // A request for the service worker script is answered with a 404; other site resources pass
    // through as null, so WebView fetches them itself.
    assertEquals(404, client.shouldInterceptRequest(webView,
        request("GET", "https://portal.example/sw.js", false)).getStatusCode());
    assertNull(client.shouldInterceptRequest(webView, request("GET", "https://portal.example/espace/app.js", false)));

    Context app = activity.getApplicationContext();
    // Marks the session good and a sign-in pending, then sends a main-frame POST to the logout
    // path: it passes through yet must store PREF_SESSION_OK as false (the read's default of true
    // fails if the key is merely removed) and remove PREF_NEEDS_LOGIN.
    app.getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE).edit()
        .putBoolean(NotificationPollService.PREF_SESSION_OK, true)
        .putBoolean(NotificationPollService.PREF_NEEDS_LOGIN, true).commit();
    assertNull(client.shouldInterceptRequest(webView, request("POST", "https://portal.example/deconnexion", true)));
    assertFalse(app.getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE)
        .getBoolean(NotificationPollService.PREF_SESSION_OK, true));
    assertFalse(app.getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE)
        .contains(NotificationPollService.PREF_NEEDS_LOGIN));

    // A sentinel script makes any later evaluation visible: pages off the site must run nothing on
    // commit or finish, while site pages run LOCK_ZOOM_JS at both.
    webView.evaluateJavascript("0", null);
    client.onPageCommitVisible(webView, "https://other.example/");
    client.onPageFinished(webView, "https://other.example/");
    assertEquals("0", shadow.getLastEvaluatedJavascript());
    client.onPageCommitVisible(webView, "https://portal.example/espace");
    assertEquals(MyWorldWebViewClient.LOCK_ZOOM_JS, shadow.getLastEvaluatedJavascript());
    webView.evaluateJavascript("0", null);
    client.onPageFinished(webView, "https://portal.example/espace");
    assertEquals(MyWorldWebViewClient.LOCK_ZOOM_JS, shadow.getLastEvaluatedJavascript());

    List<String> answers = new ArrayList<>();
    // The error argument is null, so the client must answer without reading it, and its only
    // answer must be cancel.
    client.onReceivedSslError(webView, new SslErrorHandler() {
      @Override public void proceed() { answers.add("proceed"); }
      @Override public void cancel() { answers.add("cancel"); }
    }, null);
    assertEquals(List.of("cancel"), answers);
  }

  @Test
  public void networkErrorsLoadTheOfflinePage() throws IOException {
    // A failed main-frame GET loads the offline page with the failed URL encoded in u; a failed
    // POST is not repeated, and u falls back to the section root instead.
    String failed = "https://portal.example/espace/p?a=1&b=2";
    client.onReceivedError(webView, request("GET", failed, true), error(WebViewClient.ERROR_HOST_LOOKUP));
    assertEquals(ERROR_URL + "?u=" + Uri.encode(failed), shadow.getLastLoadedUrl());
    client.onReceivedError(webView, request("POST", failed, true), error(WebViewClient.ERROR_TIMEOUT));
    assertEquals(ERROR_URL + "?u=" + Uri.encode("https://portal.example/espace"), shadow.getLastLoadedUrl());

    // With a page already loaded, a bad-URL error, a subframe failure and a failure of the offline
    // page itself must all leave the last loaded URL unchanged.
    webView.loadUrl("https://portal.example/espace/q");
    client.onReceivedError(webView, request("GET", failed, true), error(WebViewClient.ERROR_BAD_URL));
    client.onReceivedError(webView, request("GET", failed, false), error(WebViewClient.ERROR_CONNECT));
    client.onReceivedError(webView, request("GET", ERROR_URL + "?u=x", true), error(WebViewClient.ERROR_CONNECT));
    assertEquals("https://portal.example/espace/q", shadow.getLastLoadedUrl());

    // The offline page comes back with status 200 and a body holding the site-unreachable message.
    WebResourceResponse page = client.shouldInterceptRequest(webView, request("GET", ERROR_URL + "?u=x", true));
    assertEquals(200, page.getStatusCode());
    assertTrue(read(page.getData()).contains("Site injoignable"));
  }

  @Test
  public void backStepsThroughHistoryAndSkipsTheErrorPage() {
    // Three site pages topped by the offline page: the first back goes two steps, past the offline
    // entry and the one before it, to page a; the next goes one step; once no step back exists,
    // back finishes the activity.
    shadow.pushEntryToHistory("https://portal.example/espace");
    shadow.pushEntryToHistory("https://portal.example/espace/a");
    shadow.pushEntryToHistory("https://portal.example/espace/b");
    shadow.pushEntryToHistory(ERROR_URL + "?u=x");
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("https://portal.example/espace/a", webView.getUrl());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals("https://portal.example/espace", webView.getUrl());
    assertFalse(activity.isFinishing());
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void webPermissionsAreDenied() {
    List<String> answers = new ArrayList<>();
    // A camera request from the page is denied outright, and a geolocation prompt is answered with
    // allow and retain both false.
    chrome.onPermissionRequest(new PermissionRequest() {
      @Override public Uri getOrigin() { return Uri.parse("https://portal.example"); }
      @Override public String[] getResources() { return new String[] { RESOURCE_VIDEO_CAPTURE }; }
      @Override public void grant(String[] resources) { answers.add("grant"); }
      @Override public void deny() { answers.add("deny"); }
    });
    chrome.onGeolocationPermissionsShowPrompt("https://portal.example",
        (origin, allow, retain) -> answers.add(origin + " " + allow + " " + retain));
    assertEquals(List.of("deny", "https://portal.example false false"), answers);
  }

  @Test
  public void uploadHandsThePickedFilesToThePage() {
    List<Uri[]> first = new ArrayList<>();
    List<Uri[]> second = new ArrayList<>();
    // Opening a second chooser while one is pending must hand the first callback null at once, and
    // the second takes over.
    assertTrue(chrome.onShowFileChooser(webView, first::add,
        chooser(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png")));
    assertTrue(chrome.onShowFileChooser(webView, second::add, chooser(
        WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png", " image/png", ".pdf", "application/pdf")));
    assertEquals(1, first.size());
    assertNull(first.get(0));

    ShadowActivity shadowActivity = shadowOf(activity);
    ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
    assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    assertEquals("*/*", picker.intent.getType());
    assertArrayEquals(new String[] { "image/png", "application/pdf" },
        picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    Uri a = Uri.parse("content://files/a");
    Uri b = Uri.parse("content://files/b");
    Intent picked = new Intent();
    // Several picks come back as ClipData; both URIs must reach the callback in order.
    picked.setClipData(new ClipData("files", new String[] { "*/*" }, new ClipData.Item(a)));
    picked.getClipData().addItem(new ClipData.Item(b));
    shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[] { a, b }, second.get(0));

    List<Uri[]> single = new ArrayList<>();
    // Three single choosers: one picked through setData, one cancelled, which gives null, and one
    // still pending when the activity is destroyed, which must also get null.
    chrome.onShowFileChooser(webView, single::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent,
        Activity.RESULT_OK, new Intent().setData(a));
    chrome.onShowFileChooser(webView, single::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    chrome.onShowFileChooser(webView, single::add, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    controller.pause().stop().destroy();
    assertEquals(3, single.size());
    assertArrayEquals(new Uri[] { a }, single.get(0));
    assertNull(single.get(1));
    assertNull(single.get(2));
  }

  @Test
  public void rendererCrashRecreatesTheActivity() {
    // Returning true takes the renderer crash as handled; once the main looper runs, the
    // controller must hold a different activity instance.
    assertTrue(client.onRenderProcessGone(webView, new RenderProcessGoneDetail() {
      @Override public boolean didCrash() { return true; }
      @Override public int rendererPriorityAtExit() { return 0; }
    }));
    shadowOf(Looper.getMainLooper()).idle();
    assertNotSame(activity, controller.get());
  }

  /**
   * Reports only the given code and a description built from it.
   */
  private static WebResourceError error(int code) {
    return new WebResourceError() {
      @Override public int getErrorCode() { return code; }
      @Override public CharSequence getDescription() { return "error " + code; }
    };
  }

  private static WebChromeClient.FileChooserParams chooser(int mode, String... acceptTypes) {
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return mode; }
      @Override public String[] getAcceptTypes() { return acceptTypes; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
      }
    };
  }

  /**
   * Reads the whole body into memory and decodes it as UTF-8.
   */
  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }
}
