/*
 * Runs the poll job and the activity against a local HTTPS notification endpoint started for each
 * test, driven by rewriting a JSON items file. Tests sign in by setting a cookie in CookieManager,
 * add items, then either run the job directly or bring the activity back to the front, which also
 * polls, and check the posted notifications and the cursor kept in SharedPreferences. Polls finish
 * off the test thread, so results are awaited by checking a condition repeatedly for up to about
 * ten seconds.
 */
package fr.obmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import portal.NotificationEndpoint;

/** Jobs 8, 9 and 10, against the stand-in of the site's notification endpoint (stubs/). */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
  /**
   * The only cookie the endpoint accepts; signing in with any other value, such as sid=old, makes
   * each poll get a 401.
   */
  private static final String SESSION = "sid=abc";

  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private Application app;
  private ShadowNotificationManager notifications;
  private Path itemsFile;
  /**
   * Holds every item added so far; addItem rewrites the whole file from it, and the endpoint
   * itself filters by the since cursor.
   */
  private final JSONArray items = new JSONArray();
  private NotificationEndpoint site;

  @Before
  public void startSite() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    notifications = shadowOf(app.getSystemService(NotificationManager.class));
    itemsFile = folder.newFile("items.json").toPath();
    Files.writeString(itemsFile, "[]");
    // A page size of 6 is smaller than the 8 and 7 items added at once below, so those polls meet
    // more than one page.
    site = NotificationEndpoint.start(Path.of("target/portal/portal.p12"), 443, itemsFile, SESSION, 6);
  }

  @After
  public void stopSite() {
    site.stop();
  }

  @Test
  public void pollPostsNewItemsAndStoresTheCursor() throws Exception {
    // An unparseable items file makes the endpoint answer 500, so this first job must leave no
    // cursor stored.
    Files.writeString(itemsFile, "[");
    Host.launch(null);
    signIn(SESSION);
    runJob();
    assertFalse(prefs().contains(NotificationPollService.PREF_LAST_ID));

    // Ids 1 and 2 are 48 hours old, 3 to 8 one hour old.
    for (int id = 1; id <= 8; id++) addItem(id, id <= 2 ? 48 : 1, "/espace/messages/" + id);
    ActivityController<MainActivity> front = returnToFront(null);
    // With no cursor yet, the poll on return to the front must read past the first page of six up
    // to id 8, drop the two old items and post exactly five, ids 4 to 8, with no summary
    // notification.
    await(() -> prefs().getLong(NotificationPollService.PREF_LAST_ID, -1) == 8);
    assertEquals(5, notifications.size());
    for (int id = 4; id <= 8; id++) assertNotNull(posted(id));
    assertEquals("Titre 8", posted(8).extras.getString(Notification.EXTRA_TITLE));

    // Seven new items with pages of six: the job reads 9 to 14 and stores 14, leaving 15. Of those
    // six, 9 to 12 get their own notification while 13 and 14 go into one summary kept under
    // notifId(14) ^ 0x40000000, whose text counts the two.
    for (int id = 9; id <= 15; id++) addItem(id, 0, "/espace/messages/" + id);
    runJob();
    assertEquals(14, prefs().getLong(NotificationPollService.PREF_LAST_ID, -1));
    for (int id = 9; id <= 12; id++) assertNotNull(posted(id));
    assertNull(posted(13));
    Notification recap = notifications.getNotification(NotificationPollService.notifId(14) ^ 0x40000000);
    assertEquals("2 autres notifications", recap.extras.getString(Notification.EXTRA_TEXT));

    // A pause and resume within 20 seconds of the last front check must not poll, so the cursor is
    // still 14 half a second later; returnToFront clears that check and the next resume fetches
    // 15.
    front.pause().resume();
    Thread.sleep(500);
    assertEquals(14, prefs().getLong(NotificationPollService.PREF_LAST_ID, -1));
    returnToFront(front);
    await(() -> prefs().getLong(NotificationPollService.PREF_LAST_ID, -1) == 15);
    assertNotNull(posted(15));
  }

  @Test
  public void expiredSessionAlertsOnceAndStopsPeriodicPolls() throws Exception {
    // With the old cookie the job gets a 401 and posts nothing; no sign-in alert appears on this
    // first refusal.
    ActivityController<MainActivity> front = Host.launch(null);
    addItem(1, 0, "/espace");
    signIn("sid=old");
    runJob();
    assertEquals(0, notifications.size());

    signIn(SESSION);
    runJob();
    assertNotNull(posted(1));
    // A 401 after a successful poll must post the sign-in notification and set PREF_NEEDS_LOGIN.
    signIn("sid=old");
    runJob();
    assertNotNull(notifications.getNotification(Notifications.RELOGIN_NOTIF_ID));
    assertTrue(prefs().getBoolean(NotificationPollService.PREF_NEEDS_LOGIN, false));

    // While PREF_NEEDS_LOGIN is set, the job posts nothing even with a valid cookie; only a return
    // to the front polls again, posts item 2 and clears the flag.
    signIn(SESSION);
    addItem(2, 0, "/espace");
    runJob();
    assertNull(posted(2));
    returnToFront(front);
    await(() -> posted(2) != null);
    assertFalse(prefs().contains(NotificationPollService.PREF_NEEDS_LOGIN));

    // A main-frame POST to the logout path, as the WebView client sees it, must mark the user
    // signed out, so the next 401 posts no sign-in notification.
    app.getSystemService(NotificationManager.class).cancelAll();
    WebView webView = front.get().getBridge().getWebView();
    shadowOf(webView).getWebViewClient().shouldInterceptRequest(
        webView, Host.request("POST", "https://portal.example/deconnexion", true));
    signIn("sid=old");
    runJob();
    assertEquals(0, notifications.size());
  }

  @Test
  public void openingANotificationLoadsItsSiteUrlOnce() {
    // Launching from the tap intent must load the path resolved against the site's host, query and
    // fragment kept, and then remove both the URL and token extras from the activity's intent.
    Notifications.show(app, 77, "Titre", "Corps", "/espace/messages/3?x=1#m");
    Intent tap = shadowOf(notifications.getNotification(77).contentIntent).getSavedIntent();
    String target = "https://portal.example/espace/messages/3?x=1#m";

    ActivityController<MainActivity> opened = Host.launch(new Intent(tap));
    // Runs any work the activity posted to the main looper before the last loaded URL is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(target, lastLoaded(opened));
    assertFalse(opened.get().getIntent().hasExtra(MainActivity.EXTRA_URL));
    assertFalse(opened.get().getIntent().hasExtra(MainActivity.EXTRA_TOKEN));

    // Resets the page to home, then sends three altered intents: a foreign 32-character token, no
    // token, and a URL on another host; none may change the page.
    opened.get().getBridge().getWebView().loadUrl(Notifications.HOME_URL);
    opened.newIntent(new Intent(tap).putExtra(MainActivity.EXTRA_TOKEN, "0123456789abcdef0123456789abcdef"));
    Intent noToken = new Intent(tap);
    noToken.removeExtra(MainActivity.EXTRA_TOKEN);
    opened.newIntent(noToken);
    opened.newIntent(new Intent(tap).putExtra(MainActivity.EXTRA_URL, "https://other.example/espace"));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Notifications.HOME_URL, lastLoaded(opened));
    // An unchanged copy of the tap intent, still carrying the app's own token, is accepted again
    // through onNewIntent.
    opened.newIntent(new Intent(tap));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(target, lastLoaded(opened));

    // An intent replayed from recents and one delivered with a saved state must both be ignored,
    // leaving the home page although their token is valid.
    ActivityController<MainActivity> fromHistory =
        Host.launch(new Intent(tap).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class, new Intent(tap))
        .setup(new Bundle());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Notifications.HOME_URL, lastLoaded(fromHistory));
    assertEquals(Notifications.HOME_URL, lastLoaded(restored));
  }

  /** A persistent session cookie of the site, as its login sets it. */
  private static void signIn(String session) {
    // The far-off expiry makes the cookie persistent rather than a session cookie.
    CookieManager.getInstance().setCookie(Notifications.HOME_URL,
        session + "; Expires=Fri, 31 Dec 2100 23:59:59 GMT");
  }

  /**
   * Appends an item created ageHours before now, formatted in UTC with a trailing Z, then rewrites
   * the file. 48 hours goes back 48 × 3,600,000 = 172,800,000 ms; the long literal keeps the
   * product in long arithmetic, so ages above about 596 hours cannot overflow.
   */
  private void addItem(long id, int ageHours, String url) throws Exception {
    SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    items.put(new JSONObject().put("id", id).put("title", "Titre " + id).put("body", "Corps " + id)
        .put("url", url)
        .put("created_at", utc.format(new Date(System.currentTimeMillis() - ageHours * 3_600_000L))));
    Files.writeString(itemsFile, items.toString());
  }

  /** The periodic job, as JobScheduler starts it on the service that the host creates. */
  private void runJob() throws InterruptedException {
    // Creates the service without binding and calls onStartJob with null parameters; true means
    // the work continues in the background, and the helper waits until the shadow records
    // jobFinished.
    ServiceController<NotificationPollService> service =
        Robolectric.buildService(NotificationPollService.class).create();
    assertTrue(service.get().onStartJob(null));
    await(() -> shadowOf(service.get()).getIsJobFinished());
  }

  /** The app comes back to the front more than 20 s after it last did. */
  private ActivityController<MainActivity> returnToFront(ActivityController<MainActivity> activity) {
    // Zeroes the private static time of the last foreground check, so the next resume counts as
    // more than 20 seconds later and polls.
    ReflectionHelpers.setStaticField(NotificationPollService.class, "lastForegroundCheck", 0L);
    return activity == null ? Host.launch(null) : activity.pause().resume();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Up to 100 checks 100 ms apart, about ten seconds; the final assert turns a timeout into a
    // failure.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
    assertTrue(condition.getAsBoolean());
  }

  private Notification posted(long id) {
    // Looks up by notifId, the id mapping the service uses when posting an item.
    return notifications.getNotification(NotificationPollService.notifId(id));
  }

  private SharedPreferences prefs() {
    return app.getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE);
  }

  private static String lastLoaded(ActivityController<MainActivity> activity) {
    return shadowOf(activity.get().getBridge().getWebView()).getLastLoadedUrl();
  }
}
