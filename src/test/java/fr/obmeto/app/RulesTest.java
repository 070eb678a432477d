/*
 * Unit checks on the poll service's and Notifications' static helpers: page parsing and the
 * cursor, which items get shown, UTC date parsing, site URL canonicalization, the intent token and
 * text clipping.
 */
package fr.obmeto.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules that polling and opening notifications rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Test
  public void pagesMoveTheCursorAndSelectionKeepsFiveAtMost() throws Exception {
    // Against a cursor of 10 only ids 11 and 14 are kept: -3 is below it and the last item has no
    // id. The cursor must come out 14 when last_id is 12, 20 when last_id is 20, and stay 10 on an
    // empty page without last_id.
    JSONArray items = new JSONArray()
        .put(item(11, "")).put(item(14, "")).put(item(-3, "")).put(new JSONObject().put("title", "x"));
    NotificationPollService.Page page =
        NotificationPollService.parsePage(new JSONObject().put("items", items).put("last_id", 12), 10);
    assertEquals(2, page.items.size());
    assertEquals(14, page.lastId);
    assertEquals(20, NotificationPollService.parsePage(new JSONObject().put("items", items).put("last_id", 20), 10).lastId);
    assertEquals(10, NotificationPollService.parsePage(new JSONObject().put("items", new JSONArray()), 10).lastId);

    // Later polls return up to five items; at six, only four come back, starting with id 1, the
    // rest being left to a summary.
    List<JSONObject> later = new ArrayList<>();
    for (int id = 1; id <= 5; id++) later.add(item(id, ""));
    assertEquals(5, NotificationPollService.selectToShow(later, false, 0).size());
    later.add(item(6, ""));
    List<JSONObject> shown = NotificationPollService.selectToShow(later, false, 0);
    assertEquals(4, shown.size());
    assertEquals(1, shown.get(0).getLong("id"));

    // A T/Z form with fractional seconds parses to the same instant as the space-separated form;
    // text that is not a date gives 0.
    long now = NotificationPollService.parseUtc("2026-12-16T12:00:00.250Z");
    assertEquals(now, NotificationPollService.parseUtc("2026-12-16 12:00:00"));
    assertEquals(0, NotificationPollService.parseUtc("hier"));
    // On the first poll, an item two days old and one with a blank date are dropped; the five
    // items an hour old are kept, starting at id 3.
    List<JSONObject> first = new ArrayList<>();
    first.add(item(1, "2026-12-14 12:00:00"));
    first.add(item(2, ""));
    for (int id = 3; id <= 7; id++) first.add(item(id, "2026-12-16 11:00:00"));
    shown = NotificationPollService.selectToShow(first, true, now);
    assertEquals(5, shown.size());
    assertEquals(3, shown.get(0).getLong("id"));
  }

  @Test
  public void onlySiteUrlsAndTheAppsOwnTokenAreAccepted() {
    // Accepted forms come back as absolute https URLs on the bare site host: a relative path is
    // trimmed and keeps query and fragment, www and the default port are removed, and an empty
    // path becomes a slash.
    assertEquals("https://portal.example/espace/x?a=1#f", Notifications.canonicalSiteUrl(" /espace/x?a=1#f "));
    assertEquals("https://portal.example/p", Notifications.canonicalSiteUrl("https://WWW.portal.example:443/p"));
    assertEquals("https://portal.example/", Notifications.canonicalSiteUrl("https://portal.example"));
    // Each must give null: plain http, other or look-alike hosts, user info, another port,
    // scheme-relative or spaced paths, a backslash before @, a javascript: URL and a double-slash
    // path.
    for (String rejected : new String[] {
        "http://portal.example/p", "https://other.example/p", "https://portal.example.other.example/",
        "https://user@portal.example/", "https://portal.example:8443/", "//other.example/x", "/a b",
        "https://portal.example\\@other.example/", "javascript:alert(1)", "https://portal.example//other.example"}) {
      assertNull(rejected, Notifications.canonicalSiteUrl(rejected));
    }

    // The token is stable across calls for one context; a shortened copy or null is refused.
    Context context = RuntimeEnvironment.getApplication();
    String token = Notifications.intentToken(context);
    assertEquals(token, Notifications.intentToken(context));
    assertTrue(Notifications.isValidToken(context, token));
    assertFalse(Notifications.isValidToken(context, token.substring(1)));
    assertFalse(Notifications.isValidToken(context, null));
  }

  @Test
  public void longTextIsClippedWithoutSplittingACharacter() {
    // 118 letters, then a surrogate pair taking two chars, then ten more: a cut near 120 would
    // fall inside the pair, so the result keeps the 118 letters and ends with an ellipsis. Short
    // text is only trimmed.
    String text = "a".repeat(118) + "\uD83D\uDE00" + "b".repeat(10);
    assertEquals("a".repeat(118) + "\u2026", Notifications.clip(text, 120));
    assertEquals("court", Notifications.clip("  court ", 120));
  }

  /**
   * Only the id and created_at fields, the two these rules read.
   */
  private static JSONObject item(long id, String createdAt) throws Exception {
    return new JSONObject().put("id", id).put("created_at", createdAt);
  }
}
