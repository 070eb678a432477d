/*
 * Launches MainActivity once as the host would and checks, in one pass, the WebView it prepared
 * and the notification setup it performs on the way: channel, stored version code, periodic poll
 * job and a one-time permission request.
 */
package fr.obmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: MainActivity launched as the host launches it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchHardensTheWebViewAndSetsUpNotifications() {
    MainActivity activity = Host.launch(null).get();
    WebView webView = activity.getBridge().getWebView();
    ShadowWebView shadow = shadowOf(webView);

    // The first page loaded must be the site's start page, and both clients must be the app's own.
    assertEquals("https://portal.example/espace", shadow.getLastLoadedUrl());
    assertTrue(shadow.getWebViewClient() instanceof MyWorldWebViewClient);
    assertTrue(shadow.getWebChromeClient() instanceof MyWorldChromeClient);
    // No object may be reachable from page scripts under either of these two names.
    assertNull(shadow.getJavascriptInterface("CapacitorCookiesAndroidInterface"));
    assertNull(shadow.getJavascriptInterface("CapacitorHttpAndroidInterface"));
    WebSettings settings = webView.getSettings();
    // Zoom is off and file, content and mixed-content loads are refused.
    assertFalse(settings.supportZoom());
    assertFalse(settings.getAllowFileAccess());
    assertFalse(settings.getAllowContentAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());

    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel(Notifications.CHANNEL_ID));
    // The stored version must equal the current code; the default of 0 makes a launch that stored
    // nothing fail here.
    assertEquals(NotificationPollService.APP_VERSION_CODE, activity
        .getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE)
        .getInt(NotificationPollService.PREF_VERSION, 0));
    JobInfo job = activity.getSystemService(JobScheduler.class)
        .getPendingJob(NotificationPollService.JOB_ID);
    // 15 × 60 × 1000 gives 900000 ms. A job missing under JOB_ID gives null, and the test then
    // fails on this line.
    assertEquals(15L * 60 * 1000, job.getIntervalMillis());
    assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

    // The first launch must ask for POST_NOTIFICATIONS; a second launch in the same test, sharing
    // the same stored preferences, must ask for nothing.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    MainActivity second = Host.launch(null).get();
    assertNull(shadowOf(second).getLastRequestedPermission());
  }
}
