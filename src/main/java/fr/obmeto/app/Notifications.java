/*
 * Posts site notifications whose tap opens MainActivity, carrying a canonical site URL and a
 * locally stored random token as intent extras. show checks permission and app-level enablement,
 * creates the channel on demand, clips title and body, and falls back to HOME_URL when
 * canonicalSiteUrl rejects the URL. intentToken lazily creates the token in the shared "myworld"
 * preferences, and isValidToken compares a supplied value against it. showRelogin reuses show with
 * the fixed RELOGIN_NOTIF_ID, so a later relogin alert replaces the earlier one.
 */
package fr.obmeto.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Affichage des notifications et livraison de leur action a MainActivity.
 *
 * L'intent transporte une URL du site, canonicalisee, et un jeton local qui
 * distingue une notification interne d'une invocation externe.
 */
final class Notifications {

    private Notifications() {}

    static final String SITE_HOST = "portal.example";

    static final String PREFS = "myworld";
    static final String CHANNEL_ID = "myworld_general";
    static final String HOME_URL = "https://" + SITE_HOST + "/espace";
    private static final int MAX_URL = 2048;
    private static final int MAX_TITLE = 120;
    private static final int MAX_BODY = 600;

    // ID fixe de l'alerte de reconnexion.
    static final int RELOGIN_NOTIF_ID = -4201;

    static String canonicalSiteUrl(String raw) {
        if (raw == null) return null;
        String value = raw.trim();
        if (value.isEmpty() || value.length() > MAX_URL) return null;
        // Rejette l'antislash, les espaces, les caracteres de controle et DEL.
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            // The check c <= 0x20 covers the space and every C0 control, including tab and
            // newline, so such input is refused before Uri.parse sees it.
            if (c == '\\' || c <= 0x20 || c == 0x7f) return null;
        }
        // Only a single leading slash counts as a site-relative path. "//host" stays without a
        // scheme and then fails the https check.
        if (value.startsWith("/") && !value.startsWith("//")) value = "https://" + SITE_HOST + value;
        try {
            final Uri uri = Uri.parse(value);
            final String host = uri.getHost();
            // A user-info part makes the URL rejected even when the host matches.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getUserInfo() != null) return null;
            // A port of -1 means none was given. An explicit port must be 443, and it is dropped
            // from the rebuilt URL.
            if (uri.getPort() != -1 && uri.getPort() != 443) return null;

            final String normalizedHost = host.toLowerCase(Locale.ROOT);
            if (!SITE_HOST.equals(normalizedHost) && !("www." + SITE_HOST).equals(normalizedHost)) return null;

            String path = uri.getEncodedPath();
            if (path == null || path.isEmpty()) path = "/";
            // L'hote www est ramene a l'hote principal. La requete et le
            // fragment sont reproduits tels quels.
            // Refuse un chemin relatif ou de la forme //host.
            if (!path.startsWith("/") || path.startsWith("//")) return null;
            // The URL is rebuilt from the constant host plus the encoded parts, so the result
            // never carries the www host, a port or user info.
            final StringBuilder url = new StringBuilder("https://").append(SITE_HOST).append(path);
            if (uri.getEncodedQuery() != null) url.append('?').append(uri.getEncodedQuery());
            if (uri.getEncodedFragment() != null) url.append('#').append(uri.getEncodedFragment());
            return url.toString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static boolean isSiteUrl(String raw) {
        return canonicalSiteUrl(raw) != null;
    }

    /** Jeton aleatoire local, cree a la demande et conserve dans les preferences. */
    static synchronized String intentToken(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString("intent_token", null);
        // A stored value shorter than 32 characters is treated as absent and replaced. 24 random
        // bytes give 48 hex characters. The method is synchronized so that concurrent first calls
        // in this process keep a single token.
        if (token == null || token.length() < 32) {
            final byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            final StringBuilder hex = new StringBuilder();
            for (final byte b : bytes) hex.append(String.format(Locale.ROOT, "%02x", b));
            token = hex.toString();
            prefs.edit().putString("intent_token", token).apply();
        }
        return token;
    }

    static boolean isValidToken(Context context, String supplied) {
        if (supplied == null) return false;
        // This call may create the token, so a check made before any notification was posted
        // compares against a fresh value. MessageDigest.isEqual returns false when the lengths
        // differ.
        final byte[] expected = intentToken(context).getBytes(StandardCharsets.UTF_8);
        final byte[] actual = supplied.getBytes(StandardCharsets.UTF_8);
        return MessageDigest.isEqual(expected, actual);
    }

    static void ensureChannel(Context context) {
        // Un echec du service systeme n'est jamais bloquant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            final NotificationManager manager = context.getSystemService(NotificationManager.class);
            // An existing channel is returned unchanged, never recreated.
            if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
            final NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.notif_channel_name),
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(context.getString(R.string.notif_channel_desc));
            manager.createNotificationChannel(channel);
        } catch (RuntimeException ignored) {
        }
    }

    static boolean canNotify(Context context) {
        // From Android 13 the runtime POST_NOTIFICATIONS permission is needed. Even when it is
        // granted, the user can still disable the app's notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static String clip(String value, int max) {
        if (value == null) return "";
        final String trimmed = value.trim();
        if (trimmed.length() <= max) return trimmed;
        // The kept prefix plus the ellipsis is at most max chars. With max 5, "abcdefg" gives
        // "abcd…". If the last kept char would be a high surrogate, one more char is dropped so no
        // half pair remains.
        final int cut = Character.isHighSurrogate(trimmed.charAt(max - 2)) ? max - 2 : max - 1;
        return trimmed.substring(0, cut) + '\u2026';
    }

    static void show(Context context, int id, String title, String body, String url) {
        if (!canNotify(context)) return;
        ensureChannel(context);

        final String safeTitle = clip(title, MAX_TITLE);
        final String safeBody = clip(body, MAX_BODY);
        // Une URL hors du site retombe sur l'accueil.
        final String canonicalUrl = canonicalSiteUrl(url);

        final Intent intent = new Intent(context, MainActivity.class)
                // Action distincte du deep link externe.
                .setAction("fr.obmeto.app.OPEN_NOTIFICATION")
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MainActivity.EXTRA_URL, canonicalUrl == null ? HOME_URL : canonicalUrl);
        // The token is read when the notification is posted, so if the stored token is ever
        // regenerated, intents already posted stop matching.
        intent.putExtra(MainActivity.EXTRA_TOKEN, intentToken(context));

        // Using id as the request code keeps each notification's PendingIntent separate. Intents
        // with equal action and component would otherwise share one, and FLAG_UPDATE_CURRENT would
        // overwrite its extras. FLAG_IMMUTABLE stops the receiver from altering them.
        final PendingIntent pending = PendingIntent.getActivity(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(0xFF1E373B)
                .setContentTitle(safeTitle.isEmpty() ? "My World" : safeTitle)
                .setContentText(safeBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setContentIntent(pending);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A failure from notify is swallowed, so posting never throws into the poll that called
        // it.
        try {
            NotificationManagerCompat.from(context).notify(id, builder.build());
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * The fixed id means a later relogin alert replaces the earlier one and reuses the same
     * PendingIntent request code.
     */
    static void showRelogin(Context context) {
        show(context,
                RELOGIN_NOTIF_ID,
                context.getString(R.string.notif_relogin_title),
                context.getString(R.string.notif_relogin_body),
                HOME_URL);
    }
}
