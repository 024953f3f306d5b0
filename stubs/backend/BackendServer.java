/*
 * Backend stand-in for the app's WordPress REST backend. On 127.0.0.1 it answers the /wp-json routes that
 * com.norsatix.tv.BackendBridge calls and serves the catalog's media (media/) under /media, with Range requests.
 * Answers are computed from data.json and in-memory state (app passwords, login codes, lists, votes, orders);
 * links are built from the address it is bound to. Billing stand-in: orders stay unpaid, nothing marks a user paid.
 * Reads stubs/backend under the working folder. Run from the project root after `mvn test-compile`:
 *   java -cp target/test-classes:<android-all jar> backend.BackendServer 8090
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
  /** A WordPress REST error: HTTP status with {code, message, data:{status}}. */
  static final class Fail extends RuntimeException {
    final int status; final String code;
    Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
  }

  private static final Path DIR = Paths.get("stubs", "backend");
  /** advancedsearch filters and the post fields they match. */
  private static final String[][] FILTERS = {{"advgenre", "genres"}, {"advcountry", "countries"}, {"advlanguage", "languages"}, {"advcast", "actors"}, {"advdirector", "directors"}};
  /** Sort names (advorderby, or a home widget's s_params order) to the post field sorted on, highest first. */
  private static final Map<String, String> ORDER = Map.of("new", "date", "date", "date", "modified", "modified", "imdbRate", "imdb_rate",
      "imdb_rate", "imdb_rate", "imdbVotes", "imdb_votes", "imdb_vote", "imdb_votes", "norsatixRate", "likes");
  private static final String[] CARD = {"postType", "fa_title", "en_title", "release_year", "imdb_rate", "imdb_votes", "genres", "countries", "notif1"};
  private static final String[] DETAIL = {"storyline_fa", "duration", "languages", "actors", "directors", "date", "dubbed"};
  private static final String BAD_PASSWORD = "The provided password is an invalid application password.";

  private final JSONObject data;
  private final HttpServer http;
  private final String origin;
  /** The REST root, e.g. http://127.0.0.1:8090/wp-json. */
  public final String url;
  /** SHA-256 (hex) of the update APK that /media serves, computed from the file at start. */
  private final String apkSha256;
  private final Map<String, JSONObject> sessions = new HashMap<>(), codes = new HashMap<>(), orders = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  /** Set by a test: every request is dropped unanswered, as by a server that is down. */
  public volatile boolean silent;

  public static void main(String[] args) throws Exception {
    System.out.println("Backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8090).url);
  }

  /** Starts on 127.0.0.1 at port; 0 picks a free one. */
  public static BackendServer start(int port) throws IOException, JSONException, NoSuchAlgorithmException { return new BackendServer(port); }

  private BackendServer(int port) throws IOException, JSONException, NoSuchAlgorithmException {
    data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), UTF_8));
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; }));
    http.createContext("/", this::handle);
    http.start();
    origin = "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    url = origin + "/wp-json";
    apkSha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(DIR.resolve("media").resolve(data.getJSONObject("app_update").getString("apk")))));
  }

  /** The build the update route offers (app_update in data.json: the app's own version), for tests that offer a newer one. */
  public JSONObject appUpdate() { return data.optJSONObject("app_update"); }

  /** A user's live state (subscription, watchlist, progress …), for tests that need to change it. */
  public JSONObject user(String username) {
    for (JSONObject u : objects(data.optJSONArray("users"))) if (u.optString("username").equals(username)) return u;
    return null;
  }

  private void handle(HttpExchange x) throws IOException {
    try {
      if (silent) return;
      String path = x.getRequestURI().getPath();
      if (path.startsWith("/media/")) { media(x, path.substring(7)); return; }
      int status = 200; JSONObject out;
      try {
        JSONObject in = params(x);
        synchronized (this) { out = route(x.getRequestMethod(), path, in, x.getRequestHeaders().getFirst("Authorization")); }
      } catch (Exception e) {
        Fail f = e instanceof Fail ? (Fail) e : new Fail(500, "internal_server_error", String.valueOf(e));
        status = f.status; out = new JSONObject().put("code", f.code).put("message", f.getMessage()).put("data", new JSONObject().put("status", f.status));
      }
      send(x, status, "application/json; charset=UTF-8", out.toString().getBytes(UTF_8));
    } catch (JSONException e) {
      throw new IOException(e);
    } finally {
      x.close();
    }
  }

  private JSONObject route(String method, String path, JSONObject in, String auth) throws Exception {
    // Only paths under /wp-json/ reach a route here; WordPress also takes the route from a
    // rest_route query parameter, which this server answers with rest_no_route.
    String p = path.startsWith("/wp-json/") ? path.substring(8) : "";
    // The site routes answer GET and POST alike; query and body parameters are read as one, as WordPress does.
    if (p.startsWith("/site/v1/route/") && method.equals("POST")) method = "GET";
    // A HEAD request matches no case and gets rest_no_route here, while WordPress serves HEAD on a
    // GET route with that route's handler.
    switch (method + " " + p) {
      case "POST /tamasha/v1/auth/login": return session(login(in.optString("username"), in.optString("password")));
      case "GET /tamasha/v1/auth/qr": return code("qr");
      case "GET /tamasha/v1/auth/app-code": return code("app");
      case "POST /tamasha/v1/auth/qr/check": return check("qr", in);
      case "POST /tamasha/v1/auth/app-code/check": return check("app", in);
      case "GET /tamasha/v1/auth/approve": case "POST /tamasha/v1/auth/approve": return approve(in);
      case "POST /tamasha/v1/auth/logout": me(auth); sessions.remove(credentials(auth)[1]); return ok(new JSONObject());
      case "GET /tamasha/v1/account": return ok(account(me(auth)));
      case "GET /tamasha/v1/account/playset": return ok(me(auth).getJSONObject("playset"));
      case "POST /tamasha/v1/account/playset": return playset(me(auth), in);
      case "GET /tamasha/v1/account/requests": return page(objects(me(auth).getJSONArray("requests")), in);
      case "GET /tamasha/v1/support/tickets": return page(objects(me(auth).getJSONArray("tickets")), in);
      case "GET /tamasha/v1/watchlist": return watchlist(me(auth), in);
      case "POST /tamasha/v1/watchlist/toggle": return toggle(me(auth), in);
      case "GET /tamasha/v1/progress/continue": return progress(me(auth), in, true);
      case "GET /tamasha/v1/progress/watched": return progress(me(auth), in, false);
      case "DELETE /tamasha/v1/progress/item": return forget(me(auth), in);
      case "POST /tamasha/v1/progress/save": return save(me(auth), in);
      case "GET /tamasha/v1/comments": return comments(in);
      case "POST /tamasha/v1/posts/rate": return rate(me(auth), in);
      case "GET /tamasha/v1/subscription/plans": return plans(guest(auth));
      case "POST /tamasha/v1/subscription/start": return order(me(auth), in);
      case "GET /tamasha/v1/subscription/pay": return pay(in);
      case "GET /tamasha/v1/app/update": return update();
      case "GET /site/v1/route/homePage": return home();
      case "GET /site/v1/route/taxTv": return taxonomy();
      case "GET /site/v1/route/single": return ok(detail(post(in), guest(auth)));
      case "GET /site/v1/route/play": return play(me(auth), in);
      case "GET /site/v1/route/advancedsearch": return search(in);
      default: throw new Fail(404, "rest_no_route", "No route was found matching the URL and request method.");
    }
  }

  // Auth: each login issues an app password, checked from the Basic header; login codes wait for approval.

  private JSONObject login(String username, String password) {
    JSONObject u = user(username);
    if (u == null || !u.optString("password").equals(password)) throw new Fail(401, "incorrect_password", "نام کاربری یا رمز عبور نادرست است.");
    return u;
  }

  private JSONObject session(JSONObject u) throws Exception {
    String password = hex(12);
    sessions.put(password, u);
    return ok(new JSONObject().put("user_id", u.getLong("id")).put("username", u.getString("username"))
        .put("app_password", password).put("display_name", u.optString("display_name"))).put("status", "approved");
  }

  private JSONObject code(String kind) throws Exception {
    String token = hex(16), code = kind.equals("qr") ? hex(4).toUpperCase(Locale.ROOT) : String.valueOf(100000 + random.nextInt(900000));
    codes.put(token, new JSONObject().put("kind", kind).put("code", code).put("expires", System.currentTimeMillis() + 300_000));
    JSONObject out = new JSONObject().put("token", token).put("code", code).put("expires_in", 300);
    return ok(kind.equals("qr") ? out.put("approve_url", url + "/tamasha/v1/auth/approve?token=" + token) : out);
  }

  private JSONObject check(String kind, JSONObject in) throws Exception {
    String token = in.optString("token"); JSONObject c = codes.get(token);
    if (c == null || !c.optString("kind").equals(kind) || !c.optString("code").equals(in.optString("code"))) throw new Fail(400, "tamasha_invalid_code", "کد ورود نامعتبر است.");
    if (c.optLong("expires") < System.currentTimeMillis()) { codes.remove(token); throw new Fail(400, "tamasha_code_expired", "کد ورود منقضی شده است."); }
    if (!c.has("user")) return new JSONObject().put("success", false).put("status", "pending").put("message", "در انتظار تایید ورود");
    codes.remove(token);
    return session(user(c.getString("user")));
  }

  /** The user's act on another device: the approve_url (or the app code) with the user's name and password. */
  private JSONObject approve(JSONObject in) throws Exception {
    JSONObject u = login(in.optString("username"), in.optString("password")), c = codes.get(in.optString("token"));
    if (c == null) for (JSONObject v : codes.values()) if (v.optString("code").equalsIgnoreCase(in.optString("code"))) c = v;
    if (c == null || c.optLong("expires") < System.currentTimeMillis()) throw new Fail(404, "tamasha_invalid_code", "کد ورود پیدا نشد.");
    c.put("user", u.getString("username"));
    return new JSONObject().put("success", true).put("message", "ورود تایید شد.");
  }

  private static String[] credentials(String auth) {
    if (auth == null || auth.isEmpty()) throw new Fail(401, "rest_not_logged_in", "You are not currently logged in.");
    try {
      String[] pair = auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2) : new String[0];
      if (pair.length == 2) return pair;
    } catch (IllegalArgumentException ignored) {}
    throw new Fail(401, "incorrect_password", BAD_PASSWORD);
  }

  private JSONObject me(String auth) {
    String[] pair = credentials(auth); JSONObject u = sessions.get(pair[1]);
    if (u == null || !u.optString("username").equals(pair[0])) throw new Fail(401, "incorrect_password", BAD_PASSWORD);
    return u;
  }

  /** As in WordPress: no header is a guest, a bad one is refused. */
  private JSONObject guest(String auth) { return auth == null ? null : me(auth); }

  /** The latest TV build from data.json, its APK under /media; the app compares the versions itself. */
  private JSONObject update() throws Exception {
    JSONObject u = data.getJSONObject("app_update");
    return ok(new JSONObject().put("version", u.getString("version")).put("min_supported", u.getString("min_supported"))
        .put("changelog", u.getString("changelog")).put("apk_url", media(u.getString("apk"))).put("sha256", apkSha256));
  }

  // Account and the user's lists.

  private static JSONObject account(JSONObject u) throws Exception {
    JSONObject s = u.getJSONObject("subscription"), out = new JSONObject().put("user_id", u.getLong("id"));
    for (String key : new String[] {"username", "display_name", "email", "mobile"}) out.put(key, u.opt(key));
    return out.put("subscription_status_label", s.optBoolean("active") ? "فعال" : "غیرفعال").put("subscription_expire", s.optString("expires_label")).put("subscription", s);
  }

  private static JSONObject playset(JSONObject u, JSONObject in) throws Exception {
    JSONObject set = u.getJSONObject("playset"); JSONArray keys = set.names();
    for (int i = 0; i < keys.length(); i++) if (in.has(keys.getString(i))) set.put(keys.getString(i), in.optString(keys.getString(i)));
    return ok(set);
  }

  private JSONObject watchlist(JSONObject u, JSONObject in) throws Exception {
    List<JSONObject> out = new ArrayList<>(); JSONArray ids = u.getJSONArray("watchlist");
    for (int i = 0; i < ids.length(); i++) out.add(card(post(ids.getLong(i))).put("in_watchlist", true));
    return page(out, in);
  }

  private JSONObject toggle(JSONObject u, JSONObject in) throws Exception {
    long id = post(in).getLong("id"); JSONArray old = u.getJSONArray("watchlist"), list = new JSONArray(); boolean added = indexOf(old, id) < 0;
    if (added) list.put(id);
    for (int i = 0; i < old.length(); i++) if (old.getLong(i) != id) list.put(old.get(i));
    u.put("watchlist", list);
    return ok(new JSONObject().put("post_id", id).put("in_watchlist", added));
  }

  /** Continue-watching (unfinished) or all watched entries, latest first; id is the post's, for removal. */
  private JSONObject progress(JSONObject u, JSONObject in, boolean unfinished) throws Exception {
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject e : objects(u.getJSONArray("progress"))) {
      long position = e.optLong("position"), duration = e.optLong("duration");
      if (unfinished && duration > 0 && position * 100 >= duration * 95) continue;
      JSONObject c = card(post(e.getLong("post_id"))).put("id", e.getLong("post_id")).put("position", position).put("duration", duration)
          .put("percent", duration > 0 ? position * 100 / duration : 0);
      if (e.has("season")) c.put("season", e.optInt("season")).put("episode", e.optInt("episode")).put("part", e.optInt("episode"));
      out.add(c);
    }
    return page(out, in);
  }

  private JSONObject save(JSONObject u, JSONObject in) throws Exception {
    JSONObject p = post(in);
    if (!in.has("position")) throw new Fail(400, "rest_missing_callback_param", "Missing parameter(s): position");
    JSONObject entry = new JSONObject().put("post_id", p.getLong("id")).put("position", in.optLong("position")).put("duration", in.optLong("duration"));
    if (p.has("seasons")) entry.put("season", in.optInt("season", 1)).put("episode", in.optInt("episode", 1));
    JSONArray list = new JSONArray().put(entry), old = u.getJSONArray("progress");
    for (int i = 0; i < old.length(); i++) if (old.getJSONObject(i).getLong("post_id") != p.getLong("id")) list.put(old.get(i));
    u.put("progress", list);
    return ok(entry);
  }

  private static JSONObject forget(JSONObject u, JSONObject in) throws Exception {
    long id = in.optLong("post_id", in.optLong("objectID", in.optLong("id", -1)));
    JSONArray list = u.getJSONArray("progress");
    for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getLong("post_id") == id) { list.remove(i); return ok(new JSONObject().put("post_id", id)); }
    throw new Fail(404, "tamasha_item_not_found", "این مورد در فهرست نیست.");
  }

  private JSONObject comments(JSONObject in) throws Exception {
    long id = post(in).getLong("id"); List<JSONObject> out = new ArrayList<>();
    for (JSONObject c : objects(data.getJSONArray("comments"))) if (c.getLong("post_id") == id) out.add(c);
    return page(out, in);
  }

  private JSONObject rate(JSONObject u, JSONObject in) throws Exception {
    String type = in.optString("type");
    if (!type.equals("like") && !type.equals("dislike")) throw new Fail(400, "rest_invalid_param", "Invalid parameter(s): type");
    JSONObject p = post(in), votes = u.getJSONObject("votes"); String id = p.getString("id");
    if (type.equals(votes.optString(id))) votes.remove(id); else votes.put(id, type);
    return ok(votes(p, u));
  }

  /** A post's own likes and dislikes plus the users' votes. */
  private JSONObject votes(JSONObject p, JSONObject u) throws Exception {
    String id = p.getString("id"); int likes = p.optInt("likes"), dislikes = p.optInt("dislikes");
    for (JSONObject x : objects(data.getJSONArray("users"))) { String v = x.getJSONObject("votes").optString(id); if (v.equals("like")) likes++; else if (v.equals("dislike")) dislikes++; }
    return new JSONObject().put("likes", likes).put("dislikes", dislikes).put("total", likes + dislikes)
        .put("percent", likes + dislikes == 0 ? 0 : likes * 100 / (likes + dislikes)).put("user_vote", u == null ? "" : u.getJSONObject("votes").optString(id));
  }

  // Purchase: plans, and orders that stay unpaid.

  private JSONObject plans(JSONObject u) throws Exception {
    return ok(new JSONObject().put("plans", data.getJSONArray("plans")).put("days", u == null ? 0 : u.getJSONObject("subscription").optInt("days")))
        .put("purchase_top_message", data.optString("purchase_top_message"));
  }

  private JSONObject order(JSONObject u, JSONObject in) throws Exception {
    for (JSONObject plan : objects(data.getJSONArray("plans"))) {
      if (!plan.getString("id").equals(in.optString("plan"))) continue;
      String id = String.valueOf(orders.size() + 1);
      orders.put(id, new JSONObject().put("order_id", id).put("plan", plan.getLong("id")).put("user", u.getString("username")).put("amount", plan.optLong("sale_price")).put("status", "unpaid"));
      return ok(new JSONObject().put("order_id", id).put("redirect", url + "/tamasha/v1/subscription/pay?order=" + id));
    }
    throw new Fail(404, "tamasha_plan_not_found", "این طرح پیدا نشد.");
  }

  private JSONObject pay(JSONObject in) throws Exception {
    JSONObject o = orders.get(in.optString("order"));
    if (o == null) throw new Fail(404, "tamasha_order_not_found", "این سفارش پیدا نشد.");
    return ok(o).put("message", "Billing stand-in: no payment is taken here, and the order stays unpaid.");
  }

  // Content: home, taxonomy, detail, play links and search, from the catalog.

  private JSONObject home() throws Exception {
    JSONArray widgets = new JSONArray();
    for (JSONObject spec : objects(data.getJSONArray("home"))) {
      JSONObject widget = new JSONObject(spec.toString()); JSONArray items = new JSONArray();
      List<JSONObject> found = find(filter(spec.getJSONObject("s_params")));
      for (int i = 0; i < Math.min(found.size(), spec.optInt("limit", 12)); i++) items.put(card(found.get(i)));
      widget.remove("limit");
      widgets.put(widget.put("data", items));
    }
    return ok(new JSONObject().put("home_widgets", widgets));
  }

  private JSONObject taxonomy() throws Exception {
    return ok(new JSONObject().put("cat", data.getJSONArray("cat")).put("movies_genre", terms("genres", "post")).put("series_genre", terms("genres", "series"))
        .put("countries", terms("countries", null)).put("languages", terms("languages", null)));
  }

  /** A group's terms with their post counts; given a post type, only the terms it uses. */
  private JSONArray terms(String group, String type) throws Exception {
    JSONArray out = new JSONArray(); List<JSONObject> all = objects(data.getJSONArray(group));
    for (int i = 0; i < all.size(); i++) {
      JSONObject t = all.get(i); int count = 0;
      for (JSONObject p : objects(data.getJSONArray("posts")))
        if ((type == null || type.equals(p.optString("postType"))) && names(p.optJSONArray(group)).contains(t.getString("name").toLowerCase(Locale.ROOT))) count++;
      if (count > 0 || type == null) out.put(new JSONObject().put("id", i + 1).put("name", t.getString("name")).put("slug", t.getString("slug")).put("count", count));
    }
    return out;
  }

  private JSONObject card(JSONObject p) throws Exception {
    JSONObject c = new JSONObject().put("post_id", p.getLong("id"));
    for (String key : CARD) if (p.has(key)) c.put(key, p.get(key));
    c.put("thumbnail", media("poster-" + p.getString("art") + ".png")).put("wallpaper", media("backdrop-" + p.getString("art") + ".png"));
    JSONArray seasons = p.optJSONArray("seasons");
    return seasons == null ? c : c.put("season", String.valueOf(seasons.length())).put("part", seasons.getString(seasons.length() - 1));
  }

  /** The item, which the single route hands out as its data. */
  private JSONObject detail(JSONObject p, JSONObject u) throws Exception {
    JSONObject d = card(p), votes = votes(p, u); boolean playable = playable(u);
    for (String key : DETAIL) if (p.has(key)) d.put(key, p.get(key));
    for (String key : new String[] {"likes", "dislikes", "user_vote"}) d.put(key, votes.get(key));
    d.put("language", join(p.optJSONArray("languages"))).put("director", join(p.optJSONArray("directors"))).put("can_play", playable)
        .put("in_watchlist", u != null && indexOf(u.getJSONArray("watchlist"), p.getLong("id")) >= 0);
    if (p.optBoolean("trailer")) d.put("trailer", media("clip.mp4") + "?trailer");
    if (p.has("logo")) d.put("logo_image", media(p.getString("logo")));
    // Related: the other posts sharing a genre, as cards.
    JSONArray related = new JSONArray();
    for (JSONObject o : objects(data.getJSONArray("posts"))) {
      Set<String> shared = names(o.optJSONArray("genres")); shared.retainAll(names(p.optJSONArray("genres")));
      if (o.getLong("id") != p.getLong("id") && !shared.isEmpty()) related.put(card(o));
    }
    d.put("related", related);
    JSONArray seasons = p.optJSONArray("seasons"), download = new JSONArray();
    for (int s = 1; seasons != null && s <= seasons.length(); s++) {
      JSONArray episodes = new JSONArray();
      for (int e = 1; e <= seasons.getInt(s - 1); e++) {
        JSONObject episode = new JSONObject().put("episode", e).put("title", "فصل " + s + " قسمت " + e);
        episodes.put(playable ? episode.put("link", media("clip.mp4") + "?q=480") : episode);
      }
      download.put(new JSONObject().put("season", s).put("groups", new JSONArray().put(new JSONObject().put("quality", "480").put("episodes", episodes))));
    }
    return seasons == null ? d : d.put("download_seasons", download);
  }

  private static boolean playable(JSONObject u) throws Exception {
    return u != null && u.getJSONObject("subscription").optBoolean("active");
  }

  private JSONObject play(JSONObject u, JSONObject in) throws Exception {
    JSONObject p = post(in), saved = null; long id = p.getLong("id");
    if (!playable(u)) throw new Fail(403, "tamasha_subscription_required", "برای تماشا اشتراک فعال لازم است.");
    for (JSONObject e : objects(u.getJSONArray("progress"))) if (e.getLong("post_id") == id) saved = e;
    JSONObject out = new JSONObject().put("post_id", id); JSONArray seasons = p.optJSONArray("seasons");
    if (seasons != null) {
      int s = in.optInt("season", saved == null ? 1 : saved.optInt("season", 1)), e = in.optInt("episode", saved == null ? 1 : saved.optInt("episode", 1));
      if (s < 1 || s > seasons.length() || e < 1 || e > seasons.getInt(s - 1)) throw new Fail(404, "tamasha_episode_not_found", "این قسمت پیدا نشد.");
      out.put("season", s).put("episode", e);
      if (saved != null && (saved.optInt("season") != s || saved.optInt("episode") != e)) saved = null;
    }
    JSONArray sources = new JSONArray();
    for (String q : new String[] {"720", "480"}) sources.put(new JSONObject().put("link", media("clip.mp4") + "?q=" + q).put("quality", q).put("default", q.equals("720")));
    JSONArray subtitles = new JSONArray().put(new JSONObject().put("lang", "fa").put("url", media("fa.vtt"))).put(new JSONObject().put("lang", "en").put("url", media("en.vtt")));
    return ok(out.put("sources", sources).put("subtitles", subtitles).put("position", saved == null ? 0 : saved.optLong("position")));
  }

  /** Reads the url that BackendBridge.buildQueryParams writes: /?advancedsearch=on&advtype=…&s=…&advorderby=… */
  private JSONObject search(JSONObject in) throws Exception {
    String u = in.optString("url"); List<JSONObject> out = new ArrayList<>();
    for (JSONObject p : find(query(u.substring(u.indexOf('?') + 1)))) out.add(card(p));
    return page(out, in);
  }

  /** A home widget's s_params in advancedsearch terms. */
  private static Map<String, String> filter(JSONObject s) {
    Map<String, String> f = new HashMap<>(); String type = s.optString("post_type");
    f.put("advtype", type.equals("series") ? "series" : type.matches("post|movies?") ? "movies" : "any");
    JSONArray keys = s.optJSONArray("meta_key"), values = s.optJSONArray("meta_value");
    for (int i = 0; keys != null && values != null && i < Math.min(keys.length(), values.length()); i++) f.put("adv" + keys.optString(i), values.optString(i));
    f.put("advorderby", s.optString("order", "new"));
    return f;
  }

  private List<JSONObject> find(Map<String, String> f) throws Exception {
    String type = f.getOrDefault("advtype", "any"), text = f.getOrDefault("s", "").trim().toLowerCase(Locale.ROOT);
    List<JSONObject> out = new ArrayList<>();
    for (JSONObject p : objects(data.getJSONArray("posts"))) {
      boolean series = "series".equals(p.optString("postType")), ok = !(type.equals("movies") && series || type.equals("series") && !series);
      ok &= (p.optString("fa_title") + " " + p.optString("en_title")).toLowerCase(Locale.ROOT).contains(text);
      for (String[] m : FILTERS) if (f.containsKey(m[0])) ok &= names(p.optJSONArray(m[1])).contains(term(f.get(m[0])));
      if ("1".equals(f.get("dubled"))) ok &= p.optBoolean("dubbed");
      if (ok) out.add(p);
    }
    String key = ORDER.getOrDefault(f.getOrDefault("advorderby", "new"), "date");
    out.sort((a, b) -> compare(b, a, key));
    return out;
  }

  /** A filter value, lower-cased; a taxonomy slug stands for its name. */
  private String term(String value) throws Exception {
    for (String group : new String[] {"genres", "countries", "languages"})
      for (JSONObject t : objects(data.getJSONArray(group))) if (t.getString("slug").equalsIgnoreCase(value)) return t.getString("name").toLowerCase(Locale.ROOT);
    return value.toLowerCase(Locale.ROOT);
  }

  private static int compare(JSONObject a, JSONObject b, String key) {
    String x = a.optString(key, a.optString("date")), y = b.optString(key, b.optString("date"));
    try { return Double.compare(Double.parseDouble(x), Double.parseDouble(y)); } catch (NumberFormatException e) { return x.compareTo(y); }
  }

  // Helpers.

  private JSONObject post(JSONObject in) throws Exception {
    if (in.optString("post_id").isEmpty()) throw new Fail(400, "rest_missing_callback_param", "Missing parameter(s): post_id");
    try { return post(Long.parseLong(in.optString("post_id"))); } catch (NumberFormatException e) { throw new Fail(400, "rest_invalid_param", "Invalid parameter(s): post_id"); }
  }

  private JSONObject post(long id) throws Exception {
    for (JSONObject p : objects(data.getJSONArray("posts"))) if (p.getLong("id") == id) return p;
    throw new Fail(404, "tamasha_post_not_found", "این عنوان پیدا نشد.");
  }

  private String media(String name) { return origin + "/media/" + name; }

  private static JSONObject ok(Object data) throws Exception { return new JSONObject().put("success", true).put("data", data); }

  /** One page as {items, total, page, pages}; per_page defaults to 36, the app's page size. */
  private static JSONObject page(List<JSONObject> items, JSONObject in) throws Exception {
    int per = Math.max(1, Math.min(100, in.optInt("per_page", 36))), page = Math.max(1, Math.min(10_000, in.optInt("paged", in.optInt("page", 1))));
    JSONArray slice = new JSONArray();
    for (int i = (page - 1) * per; i < Math.min(items.size(), page * per); i++) slice.put(items.get(i));
    return ok(new JSONObject().put("items", slice).put("total", items.size()).put("page", page).put("pages", (items.size() + per - 1) / per));
  }

  private static List<JSONObject> objects(JSONArray array) {
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
    return out;
  }

  /** Lower-cased names from a list of strings or of {name} objects. */
  private static Set<String> names(JSONArray array) {
    Set<String> out = new HashSet<>();
    for (int i = 0; array != null && i < array.length(); i++) out.add((array.optJSONObject(i) != null ? array.optJSONObject(i).optString("name") : array.optString(i)).toLowerCase(Locale.ROOT));
    return out;
  }

  private static String join(JSONArray array) {
    List<String> out = new ArrayList<>();
    for (int i = 0; array != null && i < array.length(); i++) out.add(array.optString(i));
    return String.join("، ", out);
  }

  private static int indexOf(JSONArray array, long id) {
    for (int i = 0; i < array.length(); i++) if (array.optLong(i) == id) return i;
    return -1;
  }

  private String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b); }

  /** Query and JSON body as one set of parameters, the body winning, as WordPress's get_param reads them. */
  private static JSONObject params(HttpExchange x) throws Exception {
    String body = new String(x.getRequestBody().readAllBytes(), UTF_8).trim(); JSONObject in;
    // Any non-empty body is read as JSON whatever its Content-Type, so a form-encoded body fails
    // with rest_invalid_json; WordPress parses a JSON body only under a JSON content type and
    // reads the fields of a form POST as parameters.
    try { in = body.isEmpty() ? new JSONObject() : new JSONObject(body); } catch (JSONException e) { throw new Fail(400, "rest_invalid_json", "Invalid JSON body passed."); }
    for (Map.Entry<String, String> e : query(x.getRequestURI().getRawQuery()).entrySet()) if (!in.has(e.getKey())) in.put(e.getKey(), e.getValue());
    return in;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> out = new LinkedHashMap<>();
    if (raw != null) for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      // Keys are kept as written, so meta_key[0] stays a flat key; PHP, under WordPress, would
      // build an array from such bracketed keys.
      if (!pair.isEmpty()) out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
    }
    return out;
  }

  /** A file of media/, whole or the byte range asked for. */
  private static void media(HttpExchange x, String name) throws IOException {
    Path file = DIR.resolve("media").resolve(name);
    if (!name.matches("[a-z0-9-]+\\.(mp4|vtt|png|apk)") || !Files.isRegularFile(file)) { send(x, 404, "text/plain", "Not found".getBytes(UTF_8)); return; }
    byte[] all = Files.readAllBytes(file); int from = 0, to = all.length - 1, status = 200;
    String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".vtt") ? "text/vtt; charset=UTF-8" : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png", range = x.getRequestHeaders().getFirst("Range");
    Matcher m = Pattern.compile("bytes=(\\d{0,9})-(\\d{0,9})").matcher(range == null ? "" : range.trim());
    x.getResponseHeaders().set("Accept-Ranges", "bytes");
    if (m.matches() && !(m.group(1) + m.group(2)).isEmpty()) {
      if (m.group(1).isEmpty()) from = Math.max(0, all.length - Integer.parseInt(m.group(2)));
      else { from = Integer.parseInt(m.group(1)); if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2))); }
      if (from > to) { x.getResponseHeaders().set("Content-Range", "bytes */" + all.length); send(x, 416, type, new byte[0]); return; }
      status = 206; x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
    }
    send(x, status, type, Arrays.copyOfRange(all, from, to + 1));
  }

  private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    x.getResponseBody().write(body);
  }
}
