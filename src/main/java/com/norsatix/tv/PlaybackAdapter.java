/*
 * Converts loosely shaped playback and detail JSON into a fixed shape. The result is either a flat
 * array of sources, each with "link", "quality", "default", "type", "faSub", "EnSub" and display
 * keys, or, for series, an array indexed by season whose objects map episode numbers to arrays of
 * such sources. normalize is the entry point: it calls sources on the response payload and series
 * on the detail. Both build every entry through source, which fills gaps from a parent object and
 * resolves subtitles through subtitles and subtitleUrl. text is the shared lookup for alternative
 * key names, and the class holds no state.
 */
package com.norsatix.tv;

import java.net.URI;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlaybackAdapter {
    private PlaybackAdapter() {}

    /**
     * Returns the first key whose value is a String or Number with non-blank trimmed text. For
     * example, {"q":" ","label":720} with keys q, label gives "720". Booleans, objects and arrays
     * are skipped, and no match yields "".
     */
    private static String text(JSONObject item, String... keys) {
        for (String key : keys) {
            Object value = item.opt(key);
            if (value instanceof String || value instanceof Number) {
                String converted = value.toString().trim();
                if (!converted.isEmpty()) return converted;
            }
        }
        return "";
    }

    /**
     * Direct keys win, and the "subtitles" field only fills a language that is still empty. In
     * array form the language code is matched case-insensitively, e.g. "fa-IR" or "ENG", and only
     * the first matching entry per language counts, since later ones see a non-empty value. A
     * plain string is taken as the fa subtitle. Both output keys are always written, as "" when
     * nothing is found.
     */
    private static void subtitles(JSONObject out, JSONObject item) throws JSONException {
        String fa = text(item, "faSub", "fa_sub", "fa_vtt", "fa_subtitle", "subtitle_fa", "subtitle_url", "soft_subtitle");
        String en = text(item, "EnSub", "enSub", "en_sub", "en_vtt", "En_vtt", "en_subtitle", "subtitle_en");
        Object values = item.opt("subtitles");
        if (values instanceof JSONArray) {
            JSONArray array = (JSONArray) values;
            for (int index = 0; index < array.length(); index++) {
                JSONObject subtitle = array.optJSONObject(index);
                if (subtitle == null) continue;
                String url = text(subtitle, "url", "src", "file", "link");
                String language = text(subtitle, "lang", "language", "srclang").toLowerCase(Locale.ROOT);
                if (fa.isEmpty() && (language.equals("fa") || language.startsWith("fa-") ||
                        language.equals("fas") || language.equals("per") || language.equals("persian") ||
                        language.equals("فارسی"))) fa = url;
                if (en.isEmpty() && (language.equals("en") || language.startsWith("en-") ||
                        language.equals("eng") || language.equals("english"))) en = url;
            }
        } else if (values instanceof JSONObject) {
            JSONObject subtitles = (JSONObject) values;
            // A string or number under "fa"/"en" is used directly. When those keys hold an object,
            // text returns "" and the nested lookups below read its url-like field instead.
            if (fa.isEmpty()) fa = text(subtitles, "fa", "fas");
            if (en.isEmpty()) en = text(subtitles, "en", "eng");
            if (fa.isEmpty() && subtitles.optJSONObject("fa") != null) {
                fa = text(subtitles.optJSONObject("fa"), "url", "src", "file", "link");
            }
            if (en.isEmpty() && subtitles.optJSONObject("en") != null) {
                en = text(subtitles.optJSONObject("en"), "url", "src", "file", "link");
            }
        } else if (values instanceof String && fa.isEmpty()) {
            fa = (String) values;
        }
        out.put("faSub", subtitleUrl(fa, item)).put("EnSub", subtitleUrl(en, item));
    }

    private static String subtitleUrl(String value, JSONObject item) {
        if (value.isEmpty()) return "";
        try {
            if (value.startsWith("//")) return "https:" + value;
            URI uri = new URI(value);
            if (uri.isAbsolute()) return value;
            String base = text(item, "link", "url", "src", "file", "stream_url");
            URI source = new URI(base.startsWith("http") ? base : "https://media.example/");
            return source.resolve(uri).toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static JSONObject source(JSONObject item, JSONObject parent) throws JSONException {
        // Copies item through a string round trip so the puts below never change the caller's
        // object.
        JSONObject source = new JSONObject(item.toString());
        source.put("link", text(item, "link", "url", "src", "file", "stream_url"));
        String quality = text(item, "quality", "quality_label", "label");
        if (quality.isEmpty()) quality = text(parent, "quality");
        // When neither item nor parent has a quality, a fixed placeholder label is used so the
        // field is never blank.
        source.put("quality", quality.isEmpty() ? "کیفیت" : quality);
        if (!item.has("default")) source.put("default", parent.optBoolean("default", false));
        // Skipped when the item already has "type". Otherwise the item's
        // subtitle_type/subtitleType wins, falling back to the parent's type, then its
        // subtitle_type.
        if (!item.has("type")) source.put("type", text(item, "subtitle_type", "subtitleType").isEmpty() ? text(parent, "type", "subtitle_type") : text(item, "subtitle_type", "subtitleType"));
        for (String key : new String[]{"currentTime", "saveSeason", "savePart", "color", "size", "bg", "font"}) {
            if (!source.has(key) && parent.has(key)) source.put(key, parent.opt(key));
        }
        // The older *_subtitle names only fill display keys still absent after the parent copy
        // above, checking item before parent.
        String[] newKeys = {"color", "size", "bg", "font"};
        String[] oldKeys = {"color_subtitle", "size_subtitle", "bg_subtitle", "font_subtitle"};
        for (int index = 0; index < newKeys.length; index++) {
            if (!source.has(newKeys[index])) {
                String value = text(item, oldKeys[index]);
                if (value.isEmpty()) value = text(parent, oldKeys[index]);
                if (!value.isEmpty()) source.put(newKeys[index], value);
            }
        }
        // Resume position falls back from parent position to resume_at to 0, and only when neither
        // object supplied currentTime.
        if (!source.has("currentTime")) source.put("currentTime", parent.optLong("position", parent.optLong("resume_at", 0)));
        // subtitles always writes both keys, so this replaces any faSub/EnSub copied from item
        // with the parent's values, resolved against the parent's link. The item's own non-empty
        // values are restored just below, so an episode subtitle beats a group subtitle.
        subtitles(source, parent);
        JSONObject own = new JSONObject();
        subtitles(own, item);
        if (!own.optString("faSub").isEmpty()) source.put("faSub", own.optString("faSub"));
        if (!own.optString("EnSub").isEmpty()) source.put("EnSub", own.optString("EnSub"));
        return source;
    }

    /**
     * Takes the first listed key holding an array and keeps entries whose resolved link is
     * non-empty. If none survive, it looks for per-quality links stored directly on playback, e.g.
     * "1080", "1080p" or "q1080", highest quality first. Failing that, it treats playback itself
     * as one source when it has stream_url, link or url, and otherwise returns an empty array.
     */
    public static JSONArray sources(JSONObject playback) throws JSONException {
        String[] keys = {"sources", "qualities", "links", "playonline", "result"};
        Object values = null;
        for (String key : keys) {
            // A key holding a non-array, such as a string, is skipped and the search moves on.
            if (playback.opt(key) instanceof JSONArray) {
                values = playback.opt(key);
                break;
            }
        }
        JSONArray result = new JSONArray();
        if (values instanceof JSONArray) {
            JSONArray array = (JSONArray) values;
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                if (item == null) continue;
                JSONObject source = source(item, playback);
                if (!source.optString("link").isEmpty()) result.put(source);
            }
        }
        if (result.length() == 0) {
            for (String quality : new String[]{"2160", "1080", "720", "480", "360"}) {
                String link = text(playback, quality, quality + "p", "q" + quality);
                if (!link.isEmpty()) result.put(source(new JSONObject().put("link", link).put("quality", quality), playback));
            }
        }
        if (result.length() == 0 && !text(playback, "stream_url", "link", "url").isEmpty()) {
            result.put(source(playback, playback));
        }
        return result;
    }

    /**
     * Builds a dense array indexed by season number and padded with empty objects, so a lone
     * season 3 yields [{}, {}, {}, {...}]. Each episode becomes a variant through source with its
     * group as parent, so group-level quality, type and subtitles reach every episode in it.
     * Variants accumulate under the episode number as a string key, so several groups can add
     * entries for the same episode. A missing download_seasons gives an empty array.
     */
    public static JSONArray series(JSONObject detail) throws JSONException {
        JSONArray seasons = new JSONArray();
        JSONArray downloadSeasons = detail.optJSONArray("download_seasons");
        if (downloadSeasons == null) return seasons;
        for (int index = 0; index < downloadSeasons.length(); index++) {
            JSONObject downloadSeason = downloadSeasons.optJSONObject(index);
            if (downloadSeason == null) continue;
            int seasonNumber = downloadSeason.optInt("season", -1);
            // The upper bound limits the padding loop below, since a huge season number would
            // otherwise allocate that many empty objects. Entries without a season read -1 and are
            // dropped.
            if (seasonNumber < 0 || seasonNumber > 1000) continue;
            while (seasons.length() <= seasonNumber) seasons.put(new JSONObject());
            JSONObject targetSeason = seasons.optJSONObject(seasonNumber);
            JSONArray groups = downloadSeason.optJSONArray("groups");
            // The padded season slot stays in place even when it has no groups.
            if (groups == null) continue;
            for (int groupIndex = 0; groupIndex < groups.length(); groupIndex++) {
                JSONObject group = groups.optJSONObject(groupIndex);
                if (group == null) continue;
                JSONArray episodes = group.optJSONArray("episodes");
                if (episodes == null) continue;
                for (int episodeIndex = 0; episodeIndex < episodes.length(); episodeIndex++) {
                    JSONObject episode = episodes.optJSONObject(episodeIndex);
                    if (episode == null) continue;
                    int part = episode.optInt("episode", -1);
                    if (part < 0) continue;
                    String key = Integer.toString(part);
                    JSONArray variants = targetSeason.optJSONArray(key);
                    if (variants == null) {
                        variants = new JSONArray();
                        targetSeason.put(key, variants);
                    }
                    JSONObject variant = source(episode, group);
                    // Either spelling of the group flag forces type "dubbed", overriding what
                    // source derived.
                    if (group.optBoolean("dubled") || group.optBoolean("dubbed")) variant.put("type", "dubbed");
                    variants.put(variant);
                }
            }
        }
        return seasons;
    }

    /**
     * Uses "data" when it is an object, else the response itself. It fails when success is false
     * or missing (flag is read when success is absent) or when payload status is explicitly false.
     * The failure result carries the payload message, or the response message if that is blank.
     * For series requests, the fresh sources are placed into the season/episode slot of the
     * detail-derived seasons, replacing that episode's variants. currentTime falls back to
     * position, then 0.
     */
    public static JSONObject normalize(JSONObject response, JSONObject detail, JSONObject request) throws JSONException {
        JSONObject payload = response.optJSONObject("data");
        if (payload == null) payload = response;
        if (!response.optBoolean("success", response.optBoolean("flag", false)) || !payload.optBoolean("status", true)) {
            return new JSONObject().put("flag", false).put("data", new JSONObject()
                    .put("status", false).put("message", text(payload, "message").isEmpty() ? text(response, "message") : text(payload, "message")));
        }
        JSONArray sources = sources(payload);
        if ("series".equals(request.optString("type"))) {
            JSONArray seasons = series(detail == null ? new JSONObject() : detail);
            int season = payload.optInt("season", request.optInt("season", 1));
            int part = payload.optInt("episode", request.optInt("episode", request.optInt("part", 1)));
            // The same bound as series keeps padding limited, but here bad coordinates throw
            // instead of being skipped. Season defaults to 1; part tries episode, then part, then
            // 1.
            if (season < 0 || season > 1000 || part < 0) throw new JSONException("Invalid episode coordinates");
            while (seasons.length() <= season) seasons.put(new JSONObject());
            // With no fresh sources, the detail's variants for that episode are kept untouched.
            if (sources.length() > 0) seasons.getJSONObject(season).put(Integer.toString(part), sources);
            sources = seasons;
        }
        return new JSONObject().put("flag", true)
                .put("currentTime", payload.optLong("currentTime", payload.optLong("position", 0)))
                .put("data", sources);
    }
}
