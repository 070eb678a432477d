/*
 * Stand-in for the site portal.example, which cannot be had here: its notification endpoint
 * GET /espace/api/app/notifications?since=N, as NotificationPollService reads it. HTTPS on
 * 127.0.0.1 with the self-signed certificate that stubs/make-cert.sh makes. A request whose
 * Cookie does not carry the session given at start gets a 401; else 200 with
 * {"items": [...], "last_id": M}: the items of the JSON file given at start (an array of objects
 * with id, title, body, url, created_at; read again on each request) whose id is above N, in id
 * order, one page of them, M being the last id of the page (N when none).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationEndpoint {
  static final String PATH = "/espace/api/app/notifications";
  private static final char[] PASSWORD = "changeit".toCharArray();

  private final HttpsServer server;
  private final Path items;
  private final String session;
  private final int pageSize;

  private NotificationEndpoint(HttpsServer server, Path items, String session, int pageSize) {
    this.server = server;
    this.items = items;
    this.session = session;
    this.pageSize = pageSize;
  }

  /** Serves items to the requests whose Cookie holds session (name=value), pageSize at a time. */
  public static NotificationEndpoint start(Path keyStore, int port, Path items, String session,
      int pageSize) throws IOException, GeneralSecurityException {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keyStore)) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    NotificationEndpoint endpoint = new NotificationEndpoint(server, items, session, pageSize);
    server.createContext("/", endpoint::handle);
    server.start();
    return endpoint;
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      int status;
      String body = "";
      if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
        status = 404;
      } else if (!carriesSession(exchange.getRequestHeaders().get("Cookie"))) {
        status = 401;
      } else {
        try {
          body = page(since(exchange.getRequestURI().getRawQuery())).toString();
          status = 200;
        } catch (IOException | JSONException | NumberFormatException e) {
          status = 500;
        }
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    } finally {
      exchange.close();
    }
  }

  private boolean carriesSession(List<String> cookieHeaders) {
    if (cookieHeaders == null) return false;
    for (String header : cookieHeaders) {
      for (String cookie : header.split(";")) {
        if (cookie.trim().equals(session)) return true;
      }
    }
    return false;
  }

  private static long since(String query) {
    if (query != null) {
      for (String parameter : query.split("&")) {
        if (parameter.startsWith("since=")) return Long.parseLong(parameter.substring(6));
      }
    }
    return 0L;
  }

  private JSONObject page(long since) throws IOException, JSONException {
    JSONArray all = new JSONArray(Files.readString(items));
    List<JSONObject> newer = new ArrayList<>();
    for (int i = 0; i < all.length(); i++) {
      JSONObject item = all.getJSONObject(i);
      if (item.getLong("id") > since) newer.add(item);
    }
    newer.sort(Comparator.comparingLong(item -> item.optLong("id")));
    List<JSONObject> page = newer.subList(0, Math.min(pageSize, newer.size()));
    long lastId = page.isEmpty() ? since : page.get(page.size() - 1).getLong("id");
    return new JSONObject().put("items", new JSONArray(page)).put("last_id", lastId);
  }

  /** Arguments: items file, session cookie (name=value), page size (50), port (443). */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: NotificationEndpoint ITEMS.json NAME=VALUE [PAGE_SIZE] [PORT]");
      System.exit(2);
    }
    int pageSize = args.length > 2 ? Integer.parseInt(args[2]) : 50;
    int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
    start(Path.of("target/portal/portal.p12"), port, Path.of(args[0]), args[1], pageSize);
    System.out.println("portal.example stand-in on 127.0.0.1:" + port);
  }
}
