/*
 * Translates the app's route-style calls into REST calls against a JSON backend and reshapes each
 * answer into the field layout the app reads. request is the entry point: it renames parameters,
 * maps the route to a backend path, performs the HTTP round trip through fetch, then passes the
 * parsed answer to a route-specific reshaper (home, taxonomy, login, account, playLinks) or to a
 * generic pass that runs nativeItem over list items. Static state links the calls: details caches
 * normalized single items for home, playLinks and heroLogo; homeItems keeps the last home list for
 * taxonomy images and heroLogo; easyCodes pairs QR tokens with app codes between /Qrdata and
 * /qrLoginCheck; dashboard keeps the latest account data. The caches are concurrent maps or
 * volatile fields because home and enrichCounters run fetches on worker threads.
 */
package com.norsatix.tv;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds only static state and methods, so every caller in the process shares the same caches.
 */
public final class BackendBridge {
  /**
   * Read once when the class loads, falling back to the fixed default; fetch appends every backend
   * path to it, so setting the property later has no effect.
   */
  public static final String BASE = System.getProperty("norsatix.backend", "https://tv-portal.example/wp-json");
  /**
   * Keyed by the QR token from a /Qrdata answer; each value is a copy of the app-code data plus
   * qr_code and a deadline in elapsedRealtime milliseconds. Expired entries are pruned only when a
   * later /Qrdata answer arrives.
   */
  private static final Map<String, JSONObject> easyCodes = new ConcurrentHashMap<String, JSONObject>();
  /**
   * Normalized single items keyed by post id, written by /single and by home slider jobs and read
   * by heroLogo and playLinks; entries are never removed.
   */
  private static final Map<String, JSONObject> details = new ConcurrentHashMap<String, JSONObject>();
  /**
   * Flat list of all items from the last normalized home answer; it is replaced as a whole, so
   * readers see either the old list or the new one.
   */
  private static volatile JSONArray homeItems = new JSONArray();
  /**
   * Copy of the account data from the last /userData answer; null when that answer reported
   * failure or after /logoutTv.
   */
  static volatile JSONObject dashboard = null;
  /**
   * elapsedRealtime at the moment dashboard was last assigned, whether or not the answer
   * succeeded.
   */
  static volatile long dashboardCapturedAt = 0L;

  /**
   * Returns the reshaped answer as JSON text. route picks the backend path and post-processing,
   * requestMethod is the HTTP verb unless a route overrides it, query becomes the query string,
   * raw is the JSON body, and headers matter here only for the session header fetch reads. HTTP,
   * JSON and cast errors propagate to the caller.
   */
  public static String request(String method, String route, String requestMethod, Map<String, String> query, Map<String, String> headers, String raw, boolean cacheable) throws Exception {
    android.util.Log.i("NorsatixBackend", "Request " + route);
    // Renames below work on this copy, so the caller's query map is not changed.
    Map<String, String> params = new LinkedHashMap<String, String>(); if (query != null) params.putAll(query);
    // A null or empty raw gives an empty body; any other text must be a JSON object or a
    // JSONException is thrown.
    JSONObject body = raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    // The backend reads post_id, so postID is moved rather than copied and only one of the two
    // names is sent.
    if (params.containsKey("postID")) params.put("post_id", params.remove("postID"));
    if (body.has("postID")) body.put("post_id", body.remove("postID"));
    // part is copied to episode but also stays in the body.
    if (body.has("part")) body.put("episode", body.opt("part"));
    // Routes not matched below keep this default, so for example /homePage is sent to
    // /site/v1/route/homePage with the caller's verb.
    String path = "/site/v1/route" + route; String httpMethod = requestMethod;
    // PlayLinks skips the generic mapping and post-processing entirely; on failure only the
    // exception class name is logged before rethrowing.
    if ("/PlayLinks".equals(route)) {
      try { return playLinks(body, headers).toString(); }
      catch (Exception e) { android.util.Log.e("NorsatixPlayback", "Playback request failed: " + e.getClass().getSimpleName()); throw e; }
    } else if ("/Qrdata".equals(route)) path = "/tamasha/v1/auth/qr";
    else if ("/qrLoginCheck".equals(route)) path = "/tamasha/v1/auth/qr/check";
    else if ("/login".equals(route)) path = "/tamasha/v1/auth/login";
    else if ("/logoutTv".equals(route)) path = "/tamasha/v1/auth/logout";
    else if ("/appUpdate".equals(route)) path = "/tamasha/v1/app/update";
    else if ("/userData".equals(route)) path = "/tamasha/v1/account";
    else if ("/getPlaySet".equals(route)) path = "/tamasha/v1/account/playset";
    else if ("/SavePlaysetByKey".equals(route)) { if (body.has("key")) body = new JSONObject().put(body.optString("key"), body.opt("value")); path = "/tamasha/v1/account/playset"; }
    else if ("/watchlist".equals(route)) path = "/tamasha/v1/watchlist";
    else if ("/AddToWatchlist".equals(route)) path = "/tamasha/v1/watchlist/toggle";
    else if ("/onlinelist".equals(route)) path = "/tamasha/v1/progress/continue";
    else if ("/removeFromOnline".equals(route)) { path = "/tamasha/v1/progress/item"; httpMethod = "DELETE"; }
    else if ("/SavePlayData".equals(route)) { if (body.has("currentTime")) body.put("position", body.opt("currentTime")); path = "/tamasha/v1/progress/save"; }
    else if ("/SingleComments".equals(route)) path = "/tamasha/v1/comments";
    else if ("/likeDislike".equals(route)) path = "/tamasha/v1/posts/rate";
    else if ("/subscribers".equals(route)) path = "/tamasha/v1/subscription/plans";
    else if ("/StartSubscription".equals(route)) path = "/tamasha/v1/subscription/start";
    else if ("/query".equals(route)) { params = buildQueryParams(params); path = "/site/v1/route/advancedsearch"; }
    // A QR token paired with an app code is checked against the app-code endpoint first; otherwise the QR check uses the stored QR code.
    if ("/qrLoginCheck".equals(route)) {
      // The caller's token is looked up among the tokens saved by an earlier /Qrdata answer.
      JSONObject cached = easyCodes.get(body.optString("token"));
      if (cached != null) {
        // getString throws if the saved entry lacks token or code, which aborts the whole request.
        JSONObject appBody = new JSONObject().put("token", cached.getString("token")).put("code", cached.getString("code"));
        JSONObject approved = new JSONObject(fetch("/tamasha/v1/auth/app-code/check", httpMethod, params, headers, appBody));
        // A result with flag true ends the check here with a session; otherwise the QR path below
        // is still tried.
        JSONObject loginResult = login(approved);
        if (loginResult.optBoolean("flag")) return loginResult.toString();
        // Replaces the caller's code with the stored QR code, since the app showed the app code in
        // its place.
        body.put("code", cached.getString("qr_code"));
      }
    }
    // nextValue yields a JSONObject, JSONArray or plain value; routes below that cast to
    // JSONObject expect an object answer.
    String upstream = fetch(path, httpMethod, params, headers, body); Object parsed = new JSONTokener(upstream).nextValue();
    // Stored reactions and the dashboard are cleared once the logout call returns, whatever its
    // answer says.
    if ("/logoutTv".equals(route)) { ReactionStyle.clear(); dashboard = null; }
    if ("/likeDislike".equals(route) && parsed instanceof JSONObject) {
      JSONObject base = (JSONObject) parsed;
      // success is read first, then flag, defaulting to false when neither is present.
      if (base.optBoolean("success", base.optBoolean("flag", false))) {
        JSONObject dataObj = base.optJSONObject("data");
        String remembered = body.optString("type");
        // The remembered vote is the server's user_vote, else its vote, else the type the caller
        // sent; with body type like and data lacking both keys, like is stored.
        String active = dataObj == null ? remembered : dataObj.optString("user_vote", dataObj.optString("vote", remembered));
        ReactionStyle.remember(body.optString("post_id"), active);
        // Counts are copied to the names the app reads only when the backend field is present and
        // non-empty.
        if (dataObj != null) { alias(dataObj,"likedCount","likes"); alias(dataObj,"dislikedCount","dislikes"); alias(dataObj,"totalVote","total"); alias(dataObj,"satisfaction","percent"); }
      }
    }
    if ("/subscribers".equals(route)) return PurchaseFlow.normalize((JSONObject) parsed).toString();
    // On success the in_watchlist value is mirrored as watchlist inside data.
    if ("/AddToWatchlist".equals(route) && parsed instanceof JSONObject) { JSONObject wrap=(JSONObject)parsed; JSONObject d=wrap.optJSONObject("data"); if(wrap.optBoolean("success",false) && d!=null && d.has("in_watchlist")) d.put("watchlist", d.optBoolean("in_watchlist")); }
    if ("/homePage".equals(route)) return home((JSONObject) parsed, headers).toString();
    if ("/taxTv".equals(route)) return taxonomy((JSONObject) parsed).toString();
    // The backend data object, or the whole answer if none, is normalized; the post id comes from
    // the query, not the body, and the item is cached in details only when that id is non-empty.
    if ("/single".equals(route)) { JSONObject wrap=(JSONObject)parsed; JSONObject source=wrap.optJSONObject("data"); JSONObject item=nativeItem(source!=null?source:wrap); if(item.has("user_vote") && params.get("post_id")!=null) ReactionStyle.remember(params.get("post_id"),item.optString("user_vote")); if(params.get("post_id")!=null && !params.get("post_id").isEmpty()) details.put(params.get("post_id"),item); return item.toString(); }
    // After a QR code is issued, a second code is fetched from the app-code endpoint and an
    // IOException is thrown if it lacks success, token or code. Both codes are saved under the QR
    // token with a deadline from the shorter lifetime, e.g. QR 300 and app 120 give 120 seconds
    // and deadline now+120000. The answer then shows the app code, that shorter expires_in and
    // approve_url as url. flag mirrors success even when data is missing.
    if ("/Qrdata".equals(route)) { JSONObject wrap=(JSONObject)parsed; JSONObject qrData=wrap.optJSONObject("data"); if(qrData!=null){ JSONObject app=new JSONObject(fetch("/tamasha/v1/auth/app-code","GET",java.util.Collections.emptyMap(),java.util.Collections.emptyMap(),new JSONObject())); JSONObject appData=app.optJSONObject("data"); if(!app.optBoolean("success")||appData==null||appData.optString("token").isEmpty()||appData.optString("code").isEmpty()) throw new java.io.IOException("App login code unavailable"); long now=android.os.SystemClock.elapsedRealtime(); for(Map.Entry<String,JSONObject> e:easyCodes.entrySet()) if(e.getValue().optLong("deadline")<=now) easyCodes.remove(e.getKey(),e.getValue()); JSONObject cached=new JSONObject(appData.toString()).put("qr_code",qrData.optString("code")).put("deadline",now+Math.min(qrData.optInt("expires_in",300),appData.optInt("expires_in",300))*1000L); easyCodes.put(qrData.getString("token"),cached); qrData.put("code",appData.getString("code")); qrData.put("expires_in",Math.min(qrData.optInt("expires_in",300),appData.optInt("expires_in",300))); qrData.put("url",qrData.optString("approve_url")); } wrap.put("flag", wrap.optBoolean("success")); return wrap.toString(); }
    // Both routes share login, which turns an approved answer into a session token.
    if ("/login".equals(route) || "/qrLoginCheck".equals(route)) return login((JSONObject) parsed).toString();
    // Counters are filled only when success is true or absent; account then reshapes the answer
    // and updates the dashboard.
    if ("/userData".equals(route)) { JSONObject wrap=(JSONObject)parsed; if(wrap.optBoolean("success",true)) enrichCounters(wrap,headers); return account(wrap).toString(); }
    // Generic path: flag mirrors success, and the list is taken from items, then a data array,
    // then data.items. Each object item is normalized in place and the list is placed under data,
    // replacing a data object if there was one.
    if (parsed instanceof JSONObject) { JSONObject root = (JSONObject) parsed; if(root.has("success")) root.put("flag", root.optBoolean("success")); JSONArray list = root.optJSONArray("items"); if (list == null) list = root.optJSONArray("data"); if (list == null && root.optJSONObject("data") != null) list = root.optJSONObject("data").optJSONArray("items"); if (list != null) { for (int i = 0; i < list.length(); i++) if (list.optJSONObject(i) != null) nativeItem(list.optJSONObject(i)); if(!"/subscribers".equals(route)) root.put("data", list); }
        // Search answers without a list carry items under numeric keys such as 0 and 1; each such
        // object is normalized in place.
        if ("/query".equals(route) && list == null) { for (java.util.Iterator<String> keys = root.keys(); keys.hasNext();) { String key = keys.next(); if (key.matches("\\d+") && root.optJSONObject(key) != null) nativeItem(root.optJSONObject(key)); } }
      return root.toString(); }
    // Array answers are normalized element by element; plain values are returned as their text.
    if (parsed instanceof JSONArray) { JSONArray root = (JSONArray) parsed; for (int i = 0; i < root.length(); i++) if (root.optJSONObject(i) != null) nativeItem(root.optJSONObject(i)); } return parsed.toString();
  }

  /**
   * Converts app search parameters into a url parameter holding an advanced-search query string
   * plus paged. advtype is series for series, movies for post, movie or movies, and any otherwise.
   */
  public static Map<String, String> buildQueryParams(Map<String, String> source) throws Exception {
    String postType = source.get("post_type"); StringBuilder url = new StringBuilder("/?advancedsearch=on&advtype=");
    url.append("series".equals(postType) ? "series" : ("post".equals(postType) || "movie".equals(postType) || "movies".equals(postType)) ? "movies" : "any");
    // addSearch drops null or empty values, so unset fields add nothing to the query string.
    addSearch(url, "s", source.get("str")); addSearch(url, "advcast", source.get("actor"));
    addSearch(url, "advdirector", source.get("director"));
    // meta_key and meta_value are paired by index; extra entries in the longer array are ignored.
    String[] keys = queryStrings(source, "meta_key"), values = queryStrings(source, "meta_value");
    // Each meta key maps to a search field name and keys with no mapping are skipped. dubbed
    // forces its value to 1, and some genre values are rewritten to the backend's spellings, with
    // two of the rewrites depending on whether the search is for series.
    for (int i = 0; i < keys.length && i < values.length; i++) { String name = null; if("genre".equals(keys[i])) name="advgenre"; else if("country".equals(keys[i])) name="advcountry"; else if("language".equals(keys[i])) name="advlanguage"; else if("director".equals(keys[i])) name="advdirector"; else if("actor".equals(keys[i]) || "cast_list".equals(keys[i])) name="advcast"; else if("writer".equals(keys[i])) name="advwriter"; else if("dubbed".equals(keys[i])) name="dubled"; if("dubled".equals(name)) values[i]="1"; if("advgenre".equals(name)) { if("هیجان انگیز".equals(values[i]) && "series".equals(postType)) values[i]="هیجان انگیر"; if("علمی تخیلی".equals(values[i])) values[i]="علمی–تخیلی"; if("فانتزی".equals(values[i]) && !"series".equals(postType)) values[i]="فانتری"; } if (name != null) addSearch(url, name, values[i]); }
    // Sort orders map to backend names, e.g. imdb_rate becomes imdbRate; any other or missing
    // order falls back to new.
    String order = source.get("order"); addSearch(url,"advorderby","imdb_rate".equals(order)?"imdbRate":"imdb_vote".equals(order)?"imdbVotes":"filmkio_vote".equals(order)?"norsatixRate":"modified".equals(order)?"modified":"new");
    // Only these two keys go to the backend; page defaults to 1 when absent.
    Map<String, String> out = new LinkedHashMap<String, String>(); out.put("url", url.toString()); out.put("paged", source.containsKey("page") ? source.get("page") : "1"); return out;
  }

  /**
   * Appends &key=value with the value URL-encoded as UTF-8, so a space becomes a plus sign.
   */
  private static void addSearch(StringBuilder out, String key, String value) throws Exception { if (value != null && !value.isEmpty()) out.append('&').append(key).append('=').append(java.net.URLEncoder.encode(value, "UTF-8")); }
  /**
   * JSON array text yields one string per element; any text that is not a JSON array yields a
   * single-element array with the raw value, e.g. genre gives [genre].
   */
  private static String[] jsonStrings(String value) { if (value == null || value.isEmpty()) return new String[0]; try { JSONArray array = new JSONArray(value); String[] out = new String[array.length()]; for (int i = 0; i < array.length(); i++) out[i] = array.optString(i); return out; } catch (Exception e) { return new String[] { value }; } }
  /**
   * Accepts either one key holding a JSON array or indexed keys such as meta_key[0], meta_key[1];
   * indexing stops at the first missing index.
   */
  private static String[] queryStrings(Map<String, String> source, String name) { if (source.containsKey(name)) return jsonStrings(source.get(name)); java.util.List<String> out = new java.util.ArrayList<String>(); for (int i = 0; source.containsKey(name + "[" + i + "]"); i++) out.add(source.get(name + "[" + i + "]")); return out.toArray(new String[0]); }
  /**
   * Query entries with null values are skipped; the first gets a question mark and the rest an
   * ampersand. x-fk-session, when set, is sent as a Basic Authorization value. A body is written
   * only for verbs other than GET and HEAD. For status 400 or above the error body is returned as
   * text instead of throwing, and an IOException is thrown only when no stream exists. The
   * connection is disconnected in every case.
   */
  private static String fetch(String path, String method, Map<String,String>query, Map<String,String>headers, JSONObject body) throws Exception { StringBuilder url=new StringBuilder(BASE).append(path); for(Map.Entry<String,String>e:query.entrySet()) if(e.getValue()!=null) url.append(url.indexOf("?")<0?'?':'&').append(java.net.URLEncoder.encode(e.getKey(),"UTF-8")).append('=').append(java.net.URLEncoder.encode(e.getValue(),"UTF-8")); HttpURLConnection c=(HttpURLConnection)new URL(url.toString()).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setRequestMethod(method); c.setRequestProperty("Accept","application/json"); c.setRequestProperty("User-Agent","NorsatixTV/2.9"); String session=headers==null?null:headers.get("x-fk-session"); if(session!=null&&!session.isEmpty()) c.setRequestProperty("Authorization","Basic "+session); try{if(!"GET".equals(method)&&!"HEAD".equals(method)){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");try(OutputStream o=c.getOutputStream()){o.write(body.toString().getBytes(StandardCharsets.UTF_8));}}int code=c.getResponseCode();android.util.Log.i("NorsatixBackend","HTTP "+code+" "+path);InputStream input=code>=400?c.getErrorStream():c.getInputStream();if(input==null)throw new IOException("Norsatix HTTP "+code);try(ByteArrayOutputStream buffer=new ByteArrayOutputStream()){byte[]data=new byte[8192];int n;while((n=input.read(data))>=0)buffer.write(data,0,n);return new String(buffer.toByteArray(),StandardCharsets.UTF_8);}finally{if(input!=null)input.close();}}finally{c.disconnect();} }
  /**
   * Mutates the item in place and returns the same object. alias takes the first non-empty source,
   * so postID comes from post_id before id. Titles containing an ampersand have HTML entities
   * decoded.
   */
  public static JSONObject nativeItem(JSONObject item) throws JSONException { alias(item,"postID","post_id","id"); alias(item,"title","en_title"); alias(item,"fa_name","fa_title"); String[] names={"title","fa_name"}; for(int n=0;n<2;n++){String key=names[n];String value=item.optString(key);if(value.contains("&"))item.put(key,Html.fromHtml(value).toString());} alias(item,"type","postType"); alias(item,"post_type","postType"); alias(item,"release","release_year"); alias(item,"fa_plot","storyline_fa","storyline","plot");
    // The title loses a leading download or film/series prefix and any trailing repeats of the
    // year, e.g. X 2020 2020 with year 2020 becomes X. genre and country are built from their
    // arrays only when absent, actors become cast entries with name, role and photo, and related
    // items are normalized recursively.
    String year=item.optString("release_year",item.optString("release")).trim(); String cleanTitle=item.optString("title").replaceFirst("^(?:دانلود\\s+)?(?:فیلم|سریال)\\s+",""); if(!year.isEmpty()) cleanTitle=cleanTitle.replaceFirst("(?:\\s+"+java.util.regex.Pattern.quote(year)+")+$",""); item.put("title",cleanTitle); alias(item,"time","duration"); alias(item,"vote","imdb_votes"); if(!item.has("genre")) item.put("genre", join(item.optJSONArray("genres"))); if(!item.has("country")) item.put("country", join(item.optJSONArray("countries"))); JSONArray actors=item.optJSONArray("actors"); if(actors!=null && !item.has("cast")){JSONArray cast=new JSONArray(); for(int i=0;i<actors.length();i++){JSONObject a=actors.optJSONObject(i); if(a!=null) cast.put(new JSONObject().put("name",a.optString("name")).put("role",a.optString("character")).put("photo",a.optString("profile")));} item.put("cast",cast);} JSONArray related=item.optJSONArray("related"); if(related!=null) for(int i=0;i<related.length();i++) if(related.optJSONObject(i)!=null) nativeItem(related.optJSONObject(i));
    // Flags are mirrored under the names the app reads; seasons are converted by PlaybackAdapter
    // only when playonline is not already set.
    if(item.has("in_watchlist")) item.put("Watchlist", item.optBoolean("in_watchlist")); if(item.has("can_play")) item.put("subscriberStatus", item.optBoolean("can_play")); if(item.has("download_seasons") && !item.has("playonline")) item.put("playonline", PlaybackAdapter.series(item)); return item; }
  /**
   * Null, JSON null and empty-string values are skipped; if no source qualifies, the target keeps
   * whatever it had.
   */
  private static void alias(JSONObject item, String target, String... sources) throws JSONException { for (String source : sources) { Object value = item.opt(source); if (value != null && value != JSONObject.NULL && !value.toString().isEmpty()) { item.put(target, value); return; } } }
  /**
   * Items are separated by an Arabic comma and a space; a null or empty array gives an empty
   * string.
   */
  private static String join(JSONArray array) { StringBuilder out = new StringBuilder(); if (array != null) for (int i = 0; i < array.length(); i++) { if (i > 0) out.append("، "); out.append(array.optString(i)); } return out.toString(); }

  /**
   * If home_widgets is absent, root is returned untouched. Slider items get detail fields from the
   * details cache or from /single (its data object, or the answer itself) on a three-thread pool.
   * Each job is waited on for up to 20 s and its errors are ignored; a job still running after the
   * waits writes nothing. homeItems is replaced only after all the waits.
   */
  private static JSONObject home(JSONObject root, final Map<String,String> headers) throws Exception { JSONObject dataObject=root.optJSONObject("data"); JSONArray sections=(dataObject==null?root:dataObject).optJSONArray("home_widgets"); JSONArray normalized=new JSONArray(); if(sections==null)return root; ExecutorService pool=Executors.newFixedThreadPool(3); List<Future<?>> jobs=new ArrayList<Future<?>>(); try{for(int s=0;s<sections.length();s++){ JSONObject section=sections.optJSONObject(s); if(section==null)continue; if("row".equals(section.optString("type"))) section.put("type","carousel"); if("latestMovies".equals(section.optString("source"))) {section.put("title","جدیدترین\u200cها"); section.put("s_params", new JSONObject().put("post_type","post").put("order","date"));} else if(section.optString("title").contains("انیمیشن")&&section.opt("s_params") instanceof String) section.put("s_params", new JSONObject().put("post_type","any").put("order","modified").put("meta_key", new JSONArray().put("genre")).put("meta_value", new JSONArray().put("انیمیشن"))); JSONArray items=section.optJSONArray("data"); if(items==null)continue; for(int i=0;i<items.length();i++){ JSONObject item=items.optJSONObject(i); if(item==null)continue; nativeItem(item); normalized.put(item); if("slider".equals(section.optString("type"))){final String id=item.optString("postID");jobs.add(pool.submit(new Runnable(){public void run(){try{JSONObject source=details.get(id); if(source==null){source=new JSONObject(fetch("/site/v1/route/single","GET",Collections.singletonMap("post_id",id),headers,new JSONObject())); JSONObject nested=source.optJSONObject("data"); source=nativeItem(nested!=null?nested:source); details.put(id,source);} synchronized(pool){if(!pool.isShutdown()) for(String key:new String[]{"fa_plot","vote","country","language","director","type","post_type","logo_image","logo"}) if(source.has(key))item.put(key,source.opt(key));}}catch(Exception ignored){}}}));}}} for(Future<?> job:jobs)try{job.get(20,TimeUnit.SECONDS);}catch(Exception ignored){} } finally { synchronized(pool){pool.shutdownNow();} } homeItems=normalized; root.put("home_widgets",sections); android.util.Log.i("NorsatixBackend","Home normalized items="+normalized.length()); return root; }
  /**
   * Looks in details first, preferring logo_image over logo; if that finds nothing, the first home
   * item with the same postID supplies its logo, which may be empty. A null id throws, and an id
   * matching nothing returns an empty string.
   */
  public static String heroLogo(String id) { JSONObject item = details.get(id); if (item != null) { String v = item.optString("logo_image", item.optString("logo")); if (!v.isEmpty()) return v; } for (int i = 0; i < homeItems.length(); i++) { JSONObject current = homeItems.optJSONObject(i); if (current != null && id.equals(current.optString("postID"))) return current.optString("logo_image", current.optString("logo")); } return ""; }

  /**
   * Builds five groups, each from a key, a source array name and a display title. category is
   * always the same five fixed entries. Other groups read data.<key>.items if present, else the
   * source array; a missing slug is taken from the last link segment; genre names pass through
   * ArtworkCatalog; repeated names keep the first. Images come from ArtworkCatalog, then the item,
   * then the first home item whose matching field contains the name. A stable sort puts priority
   * names first, unlisted ones ranked 99 and kept in source order.
   */
  private static JSONObject taxonomy(JSONObject root) throws Exception { JSONObject data=root.optJSONObject("data"); JSONObject result=new JSONObject(); Object[][] groups={{"category","cat","دسته بندی ها"},{"genre","movies_genre","ژانر فیلم ها"},{"genreseries","series_genre","ژانر سریال ها"},{"country","countries","کشورها"},{"language","languages","زبان ها"}}; for(Object[] group:groups){ JSONArray source=(data==null?root:data).optJSONArray((String)group[1]); JSONArray items=new JSONArray(); JSONObject nested=(data==null?root:data).optJSONObject((String)group[0]); if(nested!=null)source=nested.optJSONArray("items"); if("category".equals(group[0])){ String[][] cats={{"post","فیلم ها"},{"series","سریال ها"},{"animations","انیمیشن ها"},{"anime","انیمه ها"},{"documents","مستند ها"}}; for(int k=0;k<5;k++) items.put(new JSONObject().put("term_id",k+1).put("taxonomy","category").put("slug",cats[k][0]).put("name",cats[k][1]).put("image",""));} else { Set<String> seen=new HashSet<String>(); List<JSONObject> out=new ArrayList<JSONObject>(); if(source!=null)for(int i=0;i<source.length();i++){JSONObject item=source.optJSONObject(i); if(item==null)continue; String slug=item.optString("slug"); if(slug.isEmpty()){slug=item.optString("link").replaceAll("/+$",""); slug=slug.substring(slug.lastIndexOf('/')+1);} String name=item.optString("name",item.optString("title")); if(((String)group[0]).startsWith("genre")) name=ArtworkCatalog.genreName(name); if(!seen.add(name))continue; JSONObject outItem=new JSONObject().put("term_id",item.opt("id")==null?i+1:item.opt("id")).put("taxonomy",group[0]).put("name",name).put("slug",java.net.URLDecoder.decode(slug,"UTF-8")); String image=ArtworkCatalog.image((String)group[0],name,slug); if(image.isEmpty())image=item.optString("image"); if(image.isEmpty()){for(int k=0;k<homeItems.length();k++){JSONObject homeItem=homeItems.optJSONObject(k); if(homeItem!=null&&("category".equals(group[0])?slug.equals("series")?"series".equals(homeItem.optString("type")):!"series".equals(homeItem.optString("type")):homeItem.optString(((String)group[0]).equals("genreseries")?"genre":(String)group[0]).contains(name))){image=homeItem.optString("wallpaper",homeItem.optString("thumbnail"));break;}}} outItem.put("image",image); out.add(outItem);} if(((String)group[0]).startsWith("genre")||"country".equals(group[0])||"language".equals(group[0])){final List<String> priority="country".equals(group[0])?Arrays.asList("آمریکا","انگلستان","فرانسه","کانادا","ژاپن"):"language".equals(group[0])?Arrays.asList("English","French","Spanish","Japanese","German"):Arrays.asList("درام","کمدی","اکشن",("genreseries".equals(group[0])?"جنایی":"هیجان انگیز"),("genreseries".equals(group[0])?"هیجان انگیز":"جنایی")); Collections.sort(out,new Comparator<JSONObject>(){public int compare(JSONObject a,JSONObject b){int x=priority.indexOf(a.optString("name")),y=priority.indexOf(b.optString("name")); return Integer.compare(x<0?99:x,y<0?99:y);}});} for(JSONObject item:out)items.put(item);} result.put((String)group[0],new JSONObject().put("title",group[2]).put("items",items)); } return result; }

  /**
   * Succeeds when success is true or status is approved and data carries a non-empty app_password.
   * session_token is Base64 of username:app_password with no line breaks, the form fetch sends
   * after Basic. Otherwise flag is false and status defaults to pending.
   */
  private static JSONObject login(JSONObject approved) throws Exception { JSONObject data=approved.optJSONObject("data"); boolean success=approved.optBoolean("success")||"approved".equals(approved.optString("status")); if(success&&data!=null&&!data.optString("app_password").isEmpty()){String token=data.optString("username")+":"+data.optString("app_password"); return new JSONObject().put("flag",true).put("userID",data.optLong("user_id")).put("session_token",android.util.Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8),android.util.Base64.NO_WRAP)).put("status","approved");} return new JSONObject().put("flag",false).put("message",approved.optString("message")).put("status",approved.optString("status","pending")); }

  /**
   * Fetches only counters missing from stats, in parallel, asking for up to 100 items. A counter
   * is total, else count, else the item count, written as 100+ when 100 or more come back. Each
   * job is waited on for up to 35 seconds; failed or unsuccessful fetches leave the counter out.
   * Writes lock on the shared stats object, which is attached to data at the end.
   */
  private static void enrichCounters(JSONObject root,Map<String,String>headers)throws Exception{JSONObject data=root.optJSONObject("data");if(data==null)data=root;JSONObject stats=data.optJSONObject("stats");if(stats==null)stats=new JSONObject();String[][]checks={{"watchlist","/tamasha/v1/watchlist"},{"history","/tamasha/v1/progress/watched"},{"tickets","/tamasha/v1/support/tickets"},{"requests","/tamasha/v1/account/requests"}};ExecutorService pool=Executors.newFixedThreadPool(4);List<Future<?>>jobs=new ArrayList<Future<?>>();try{for(int i=0;i<4;i++){if(stats.has(checks[i][0]))continue;final String[]check=checks[i];final JSONObject stateStats=stats;jobs.add(pool.submit(()->{try{JSONObject response=new JSONObject(fetch(check[1],"GET",Collections.singletonMap("per_page","100"),headers,new JSONObject()));if(!response.optBoolean("success",false))return;JSONObject responseData=response.optJSONObject("data");JSONArray items=response.optJSONArray("data");if(items==null)items=response.optJSONArray("items");if(items==null&&responseData!=null)items=responseData.optJSONArray("items");int total=response.optInt("total",responseData==null?-1:responseData.optInt("total",-1));if(total<0)total=response.optInt("count",responseData==null?-1:responseData.optInt("count",-1));Object value=total>=0?total:items==null?null:items.length()>=100?items.length()+"+":items.length();if(value!=null)synchronized(stateStats){stateStats.put(check[0],value);}}catch(Exception ignored){}}));}for(Future<?>job:jobs){try{job.get(35,TimeUnit.SECONDS);}catch(Exception ignored){}}}finally{pool.shutdownNow();}data.put("stats",stats);}

  /**
   * The dashboard copy is taken before reshaping so later changes to the answer do not affect it.
   * Each known field becomes a label, value and status triple; a subscription object adds status
   * and plan entries and overrides subscription_expire with its expires_label.
   */
  private static JSONObject account(JSONObject source) throws Exception { JSONObject data=source.optJSONObject("data"); if(data==null)data=source; dashboard=source.optBoolean("success",true)?new JSONObject(data.toString()):null; dashboardCapturedAt=android.os.SystemClock.elapsedRealtime(); JSONObject out=new JSONObject(); String[][] fields={{"display_name","نام"},{"username","نام کاربری"},{"email","ایمیل"},{"mobile","تلفن"},{"subscription_status_label","اشتراک"},{"subscription_expire","پایان اشتراک"}}; for(String[] field:fields) if(data.has(field[0])) out.put(field[0],new JSONObject().put("label",field[1]).put("value",data.opt(field[0])).put("status",true)); JSONObject sub=data.optJSONObject("subscription"); if(sub!=null){out.put("subscriberStatus",new JSONObject().put("label","اشتراک").put("value",sub.optBoolean("active")).put("status",true)); out.put("subscription_plan",new JSONObject().put("label","پلن اشتراک").put("value",sub.optString("plan")).put("status",true)); out.put("subscription_expire",new JSONObject().put("label","پایان اشتراک").put("value",sub.optString("expires_label")).put("status",true));} return new JSONObject().put("flag",source.optBoolean("success",true)).put("data",out); }

  /**
   * Season and episode are sent only when positive. Sources are registered with MediaNetwork
   * before normalizing; the host of the first source is only logged. The detail comes from the
   * details cache, but for a successful series request it is fetched fresh from /single, and
   * PlaybackAdapter.normalize combines play answer, detail and request.
   */
  private static JSONObject playLinks(JSONObject request,Map<String,String>headers)throws Exception{String postID=request.optString("post_id");Map<String,String>query=new LinkedHashMap<String,String>();query.put("post_id",postID);if(request.optInt("season")>0)query.put("season",request.optString("season"));if(request.optInt("episode")>0)query.put("episode",request.optString("episode"));JSONObject play=new JSONObject(fetch("/site/v1/route/play","GET",query,headers,new JSONObject()));JSONObject data=play.optJSONObject("data"); if(data!=null){JSONArray sources=PlaybackAdapter.sources(data);MediaNetwork.register(sources);if(sources.length()>0){JSONObject s=sources.optJSONObject(0);try{android.util.Log.i("NorsatixPlayback","mediaHost="+new java.net.URL(s.optString("link")).getHost()+" sourceKeys="+s.names());}catch(Exception e){android.util.Log.i("NorsatixPlayback","media URL is not absolute");}}}android.util.Log.i("NorsatixPlayback","post="+postID+" type="+request.optString("type")+" requested="+request.optInt("season",-1)+":"+request.optInt("episode",-1)+" success="+play.optBoolean("success")+" dataKeys="+(data==null?"none":data.names())+" returned="+(data==null?"none":data.optInt("season",-1)+":"+data.optInt("episode",-1))+" sources="+(data==null?0:PlaybackAdapter.sources(data).length()));JSONObject detail=details.get(postID);if(play.optBoolean("success")&&"series".equals(request.optString("type"))){JSONObject seriesDetail=new JSONObject(fetch("/site/v1/route/single","GET",java.util.Collections.singletonMap("post_id",postID),headers,new JSONObject()));JSONObject nested=seriesDetail.optJSONObject("data");detail=nested==null?seriesDetail:nested;}JSONObject normalized=PlaybackAdapter.normalize(play,detail,request);android.util.Log.i("NorsatixPlayback","normalized flag="+normalized.optBoolean("flag")+" seasons="+(normalized.optJSONArray("data")==null?0:normalized.optJSONArray("data").length()));return normalized;}

  /**
   * The private constructor keeps the class from being instantiated.
   */
  private BackendBridge() {}
}
