package fr.obmeto.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interroge les notifications serveur (endpoint "since" du site) et les affiche.
 *
 * Une 401 apres un polling reussi declenche UNE alerte de reconnexion ; une 401 sans
 * session reconnue reste silencieuse. Le curseur {@code last_id} n'avance que sur
 * les pages effectivement lues.
 */
public class NotificationPollService extends JobService {

    /**
     * Scheduling again with this JOB_ID replaces the existing job, which is why schedule checks
     * for a pending one first.
     */
    static final int JOB_ID = 7301;
    static final String PREF_LAST_ID = "last_id";
    static final String PREF_NEEDS_LOGIN = "needs_login";
    /** A vrai des le premier polling reussi : une 401 apres ce point = session expiree
     *  a notifier UNE fois ; une 401 AVANT reste silencieuse. */
    static final String PREF_SESSION_OK = "session_ok";
    /** Nombre max de notifications affichees par poll (au-dela : une recap). */
    static final int MAX_SHOWN_PER_POLL = 5;

    static final String ENDPOINT = "https://portal.example/espace/api/app/notifications";
    /**
     * 15 min is the smallest period JobScheduler accepts for a periodic job.
     */
    private static final long PERIOD_MS = 15L * 60 * 1000;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    private static final long FIRST_RUN_MAX_AGE_MS = 24L * 60 * 60 * 1000;
    private static final int FIRST_RUN_MAX_SHOWN = 5;
    private static final int CURSOR_RESET_BELOW = 3;
    private static final long FOREGROUND_MIN_INTERVAL_MS = 20 * 1000;
    // Duree max de la pagination d'UN appel de poll.
    private static final long POLL_DEADLINE_MS = 45 * 1000;
    // Nombre max de pages lues par poll.
    private static final int MAX_PAGES = 20;
    // Borne dure d'une reponse, appliquee des le flux.
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;

    static final String APP_VERSION = BuildConfig.VERSION_NAME;
    static final int APP_VERSION_CODE = BuildConfig.VERSION_CODE;
    static final String PREF_VERSION = "poll_version_code";

    /** Une seule boucle de polling a la fois : serialise le job periodique et
     * le retour au premier plan. */
    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Single worker thread: the periodic job and foreground checks queue behind one another.
     * Daemon, so it never keeps the process alive.
     */
    private static final ExecutorService EXEC =
            Executors.newSingleThreadExecutor(r -> {
                final Thread t = new Thread(r, "myworld-notif-poll");
                t.setDaemon(true);
                return t;
            });
    private static volatile long lastForegroundCheck = 0L;

    /** Resultat d'un poll. */
    enum Result {
        /** Lu (cookie present, reponse 200), meme sans rien afficher. */
        OK,
        /** Pas de cookie, ou 401 sans session reconnue : ne pas alerter. */
        NOT_LOGGED_IN,
        /** Session expiree : une seule alerte de reconnexion. */
        SESSION_EXPIRED,
        /** Un autre poll tourne deja. */
        BUSY,
        /** Erreur reseau ou echec inattendu. */
        ERROR
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // On delegue au pool, puis on libere TOUJOURS la tache.
        final Context app = getApplicationContext();
        try {
            // Returning true means the work goes on asynchronously. jobFinished in finally
            // releases the job even if the poll fails.
            EXEC.execute(() -> {
                try {
                    safePoll(app, false);
                } finally {
                    try { jobFinished(params, false); } catch (RuntimeException ignored) {}
                }
            });
            return true;
        } catch (RuntimeException e) {
            // false tells the system the job is already over.
            return false; // executor arrete : rien n'a ete lance
        }
    }

    /** Pas de reprogrammation demandee en cas d'arret. */
    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks for no retry of this run.
        return false;
    }

    /** Tout echec imprevu du poll devient ERROR. */
    static Result safePoll(Context appContext, boolean foreground) {
        try {
            return poll(appContext, foreground);
        } catch (Throwable t) {
            return Result.ERROR;
        }
    }

    /** Planifie la tache si elle ne l'est pas deja. Idempotent. Ne leve jamais. */
    static void schedule(Context context) {
        try {
            final JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            if (js.getPendingJob(JOB_ID) != null) return; // deja planifiee : ne pas la recreer
            // Not persisted: after a reboot nothing runs until schedule is called again.
            final JobInfo info = new JobInfo.Builder(
                    JOB_ID,
                    new ComponentName(context, NotificationPollService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(PERIOD_MS)
                    .setPersisted(false)
                    .build();
            js.schedule(info);
        } catch (RuntimeException ignored) {
            // JobScheduler injoignable : on ignore.
        }
    }

    /**
     * Migration des preferences d'une version a l'autre, idempotente.
     *
     * Supprime l'ancienne cle {@code route_absent_until} et, pour une version stockee
     * inferieure a 3, le curseur {@code last_id} (le poll suivant repart alors d'une
     * baseline de premier lancement). Enregistre ensuite la version courante.
     */
    static void migrate(Context context) {
        final SharedPreferences p = prefs(context);
        final SharedPreferences.Editor ed = p.edit();
        ed.remove("route_absent_until");
        final int stored = p.getInt(PREF_VERSION, 0);
        // Also true on a fresh install (stored 0), where there is no cursor to remove anyway.
        if (stored < CURSOR_RESET_BELOW) ed.remove(PREF_LAST_ID);
        ed.putInt(PREF_VERSION, APP_VERSION_CODE);
        ed.apply();
    }

    /**
     * Deconnexion volontaire : la session n'est plus reconnue et l'alerte de session
     * expiree n'a pas lieu d'etre. Ne leve jamais.
     */
    static void onUserLogout(Context context) {
        prefs(context).edit()
                .putBoolean(PREF_SESSION_OK, false)
                .remove(PREF_NEEDS_LOGIN)
                .apply();
    }

    /**
     * Polling declenche au RETOUR AU PREMIER PLAN. Throttle pour ne pas interroger le
     * serveur a chaque cycle foreground/background.
     */
    static void checkNow(Context context) {
        final long now = System.currentTimeMillis();
        // The timestamp is set before the poll runs, so a poll ending in BUSY or ERROR still uses
        // up the 20 s window.
        if (now - lastForegroundCheck < FOREGROUND_MIN_INTERVAL_MS) return;
        lastForegroundCheck = now;
        // The task outlives the caller, so it keeps only the application context.
        final Context app = context.getApplicationContext();
        // Un executor deja arrete ne doit jamais planter l'appelant.
        try {
            EXEC.execute(() -> safePoll(app, true));
        } catch (RuntimeException ignored) {
        }
    }

    static Result poll(Context context, boolean foreground) throws Exception {
        // Does not wait: a concurrent caller gets BUSY instead of polling twice. The unlock in
        // finally also runs when pollLocked throws.
        if (!LOCK.tryLock()) return Result.BUSY;
        try {
            return pollLocked(context, foreground);
        } finally {
            LOCK.unlock();
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(Notifications.PREFS, Context.MODE_PRIVATE);
    }

    private static Result pollLocked(Context context, boolean foreground) throws Exception {
        final SharedPreferences prefs = prefs(context);
        // Session deja signalee expiree : le job periodique ne relance pas le reseau,
        // seul le retour au premier plan reessaie.
        if (!foreground && prefs.getBoolean(PREF_NEEDS_LOGIN, false)) {
            return Result.SESSION_EXPIRED;
        }
        final CookieManager cookieManager = CookieManager.getInstance();
        final String cookie = cookieManager.getCookie(Notifications.HOME_URL);
        if (cookie == null || cookie.trim().isEmpty()) {
            // Jamais connecte : ABSENCE, pas expiration. On n'alerte pas.
            return Result.NOT_LOGGED_IN;
        }

        // Curseur absent = premier lancement : on part de since=0.
        final long storedLastId = prefs.getLong(PREF_LAST_ID, -1L);
        final boolean firstRun = storedLastId < 0;
        // Default -1 marks the first run and is sent as since=0.
        final long sinceId = Math.max(storedLastId, 0L);

        // Pagination : on accumule les pages lues, puis on ne montre que selon la
        // politique de selection.
        final List<JSONObject> fresh = new ArrayList<>();
        // Checked only between pages, so a fetch already in flight can run past it.
        final long deadline = System.currentTimeMillis() + POLL_DEADLINE_MS;
        long next = sinceId;
        for (int page = 0; page < MAX_PAGES; page++) {
            // Au-dela du delai, on cesse de paginer ; le reste est servi au poll suivant.
            if (System.currentTimeMillis() > deadline) break;
            final Response response = fetch(cookie, next);
            // A 401 on any page drops the pages already read and does not store the cursor.
            if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return onUnauthorized(context, prefs);
            }
            // json is null for any non-200 code, a network or parse failure (code -1) or a body
            // over MAX_RESPONSE_BYTES.
            if (response.json == null) {
                // Les pages deja lues restent utilisables ; sur la premiere page, echec.
                if (page == 0) return Result.ERROR;
                break;
            }

            final Page parsed = parsePage(response.json, next);
            for (final JSONObject item : parsed.items) {
                // Filtered against the stored cursor, not the page's since. On the first run
                // sinceId is 0, so every positive id passes.
                if (item.optLong("id", 0) > sinceId) fresh.add(item);
            }
            // Stops when a page brings nothing or does not move past next; otherwise the same
            // since would be requested again until MAX_PAGES.
            if (parsed.items.isEmpty() || parsed.lastId <= next) break;
            next = parsed.lastId;

            // Hors premier lancement, une page par poll ; le premier lancement parcourt
            // l'historique pour ne garder ensuite que les alertes recentes.
            if (!firstRun) break;
        }

        // Reponse valide : la session est reconnue.
        final SharedPreferences.Editor ok = prefs.edit()
                .putBoolean(PREF_SESSION_OK, true)
                .remove(PREF_NEEDS_LOGIN);

        // The session flags staged in ok are written only with the cursor, after the notifications
        // are posted.
        final List<JSONObject> show = selectToShow(fresh, firstRun, System.currentTimeMillis());
        // No recap on the first run, even when items were dropped for age or count. Example: 8
        // fresh items, not first run: limit 4, 4 shown, summarized 4.
        int summarized = firstRun ? 0 : Math.max(0, fresh.size() - show.size());
        for (final JSONObject item : show) {
            Notifications.show(
                    context,
                    notifId(item.optLong("id", 0L)),
                    item.optString("title", "My World"),
                    item.optString("body", ""),
                    item.optString("url", "/espace"));
        }

        // The recap id is derived from the new cursor, so a later poll with a different cursor
        // posts a separate recap.
        if (summarized > 0) {
            // Recap des notifications non affichees. Le XOR la distingue des ids
            // derives des notifications serveur.
            Notifications.show(
                    context,
                    notifId(next) ^ 0x40000000,
                    context.getString(R.string.notif_more_title),
                    context.getResources().getQuantityString(R.plurals.notif_more_body, summarized, summarized),
                    Notifications.HOME_URL);
        }

        // Le curseur n'avance que jusqu'a la derniere page lue.
        ok.putLong(PREF_LAST_ID, Math.max(next, sinceId)).apply();
        return Result.OK;
    }

    /** Echec d'auth : alerte UNE fois si la session etait reconnue, silence sinon. */
    private static Result onUnauthorized(Context context, SharedPreferences prefs) {
        if (prefs.getBoolean(PREF_SESSION_OK, false)) {
            prefs.edit()
                    .putBoolean(PREF_SESSION_OK, false)
                    .putBoolean(PREF_NEEDS_LOGIN, true)
                    .apply();
            // The flags are written first, so later periodic polls stop at the NEEDS_LOGIN check
            // without a network call.
            Notifications.showRelogin(context);
            return Result.SESSION_EXPIRED;
        }
        return Result.NOT_LOGGED_IN;
    }

    static int notifId(long id) {
        // Folds a long into int range: MAX_VALUE + 1 gives 1. Ids that differ by a multiple of
        // MAX_VALUE share a notification.
        final int raw = (int) (Math.abs(id) % Integer.MAX_VALUE);
        // Evite l'id reserve a l'alerte de reconnexion.
        return raw == Notifications.RELOGIN_NOTIF_ID ? raw + 1 : raw;
    }

    static final class Response {
        final int code;
        final JSONObject json;

        Response(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }
    }

    static final class Page {
        final List<JSONObject> items = new ArrayList<>();
        long lastId;
    }

    /**
     * lastId is never below requestedSince or the largest item id. Example: since 10, ids 11 and
     * 14: server last_id 12 gives 14, server 20 gives 20.
     */
    static Page parsePage(JSONObject json, long requestedSince) {
        final Page page = new Page();
        long maximum = requestedSince;
        final JSONArray data = json.optJSONArray("items");
        final int count = data == null ? 0 : data.length();
        for (int i = 0; i < count; i++) {
            final JSONObject item = data.optJSONObject(i);
            if (item == null) continue;
            final long id = item.optLong("id", 0L);
            // Un item sans id positif est ignore.
            if (id <= 0L) continue;
            page.items.add(item);
            if (id > maximum) maximum = id;
        }
        final long serverLast = json.optLong("last_id", maximum);
        page.lastId = serverLast > 0L && serverLast >= maximum ? serverLast : maximum;
        return page;
    }

    static List<JSONObject> selectToShow(
            List<JSONObject> unreadList,
            boolean firstRun,
            long nowMs) {
        final List<JSONObject> out = new ArrayList<>();
        // Keeps the first items in list order.
        if (!firstRun) {
            // Au-dela du plafond, une place est laissee a la recap.
            final int limit = unreadList.size() > MAX_SHOWN_PER_POLL
                    ? MAX_SHOWN_PER_POLL - 1
                    : MAX_SHOWN_PER_POLL;
            for (final JSONObject item : unreadList) {
                if (out.size() >= limit) break;
                out.add(item);
            }
            return out;
        }

        // An undated or unparsable item (created 0) is kept. The trim below removes from the
        // front, so the last five in list order remain.
        for (final JSONObject item : unreadList) {
            final long created = parseUtc(item.optString("created_at", ""));
            if (created > 0L && nowMs - created > FIRST_RUN_MAX_AGE_MS) continue;
            out.add(item);
        }
        // On garde les plus recentes.
        while (out.size() > FIRST_RUN_MAX_SHOWN) out.remove(0);
        return out;
    }

    private static Response fetch(String cookie, long since) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(ENDPOINT + "?since=" + since).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // A redirect comes back as its own status code and is not followed with the cookie.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "MyWorldApp/" + APP_VERSION + " (Android)");
            conn.setRequestProperty("X-MyWorld-App", "android/" + APP_VERSION);

            final int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return new Response(code, null);
            final String body = readAll(conn.getInputStream());
            return body == null ? new Response(code, null) : new Response(code, new JSONObject(body));
        } catch (IOException | JSONException | RuntimeException e) {
            return new Response(-1, null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Parse une date serveur en UTC. 0 si la chaine est absente ou illisible (le tri
     * ignore alors le filtre d'age).
     */
    static long parseUtc(String value) {
        if (value == null || value.isEmpty()) return 0L;
        // Deux formats : separateur espace ou 'T' entre date et heure.
        final String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"};
        // Every 'Z' is removed and everything from the first '.' is dropped, so a trailing Z and
        // fractional seconds do not break the patterns.
        String v = value.replace("Z", "");
        int dot = v.indexOf('.');
        if (dot > 0) v = v.substring(0, dot); // tolere une fraction de seconde
        for (final String pattern : patterns) {
            try {
                // A new formatter on each call: SimpleDateFormat is not thread-safe.
                final SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                final Date d = f.parse(v);
                if (d != null) return d.getTime();
            } catch (Exception ignored) { /* format suivant */ }
        }
        return 0L;
    }

    /**
     * Bytes are counted before they are kept. Past 256 KiB the result is null, which the caller
     * treats as a failed page. The stream is closed in every case.
     */
    private static String readAll(InputStream stream) throws IOException {
        try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int total = 0;
            for (int read; (read = in.read(buffer)) != -1; ) {
                total += read;
                if (total > MAX_RESPONSE_BYTES) return null;
                out.write(buffer, 0, read);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        }
    }
}
