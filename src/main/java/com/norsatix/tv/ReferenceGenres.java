/*
 * Replaces a genre card's artwork with a crop of a bundled asset image, as described by a JSON
 * manifest in the app assets. bind reads the holder's overlay, gradient and image views by field
 * name, matches the item's name to a manifest entry, then crops and caches the bitmap and hides
 * the overlay and gradient once the crop is shown. The manifest is parsed once into the static
 * entries. Crops are cached per type:name key, so later binds of the same card skip asset reads.
 * Any failure is logged and reported as false.
 */
package com.norsatix.tv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ReferenceGenres {

    static final ConcurrentHashMap<String, Bitmap> images =
            new ConcurrentHashMap<>();
    static JSONObject entries;

    /**
     * Returns true only when a reference image was applied; false tells the caller to keep its
     * normal card.
     */
    public static boolean bind(Object holder, String type, Object item) {
        try {
            View overlay = (View) ReactionStyle.field(holder, "overlayTitle");
            View bottom = (View) ReactionStyle.field(holder, "cardBottomGrad");
            // Both views are reset to visible on every bind, so a recycled holder that earlier
            // showed a reference card gets them back when this bind returns false.
            overlay.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
            if (!type.equals("genre") && !type.equals("genreseries")) return false;

            ImageView image = (ImageView) ReactionStyle.field(holder, "image");
            Method getName = item.getClass().getMethod("getName");
            getName.setAccessible(true);
            String name = String.valueOf(getName.invoke(item));
            String key = type + ":" + name;
            // A failed manifest read leaves entries null, so the next bind tries to load it again.
            if (entries == null) {
                try (InputStream raw = image.getContext().getAssets().open("reference-genres/manifest.json")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int count; (count = raw.read(buffer)) != -1;) out.write(buffer, 0, count);
                    entries = new JSONObject(out.toString("UTF-8")).getJSONObject("entries");
                }
            }
            JSONObject data = entries.optJSONObject(key);
            if (data == null) {
                // Fall back to an entry of the same type whose normalized name matches.
                String target = normalize(name);
                for (Iterator<String> keys = entries.keys(); keys.hasNext();) {
                    String candidate = keys.next();
                    if (candidate.startsWith(type + ":")
                            && normalize(candidate.substring(candidate.indexOf(':') + 1)).equals(target)) {
                        data = entries.optJSONObject(candidate);
                        break;
                    }
                }
            }
            if (data == null) return false;

            // The cache key is the requested type:name even when a normalized fallback matched, so
            // each spelling gets its own cached crop.
            Bitmap cropped = images.get(key);
            if (cropped == null) {
                try (InputStream raw = image.getContext().getAssets().open("reference-genres/" + data.getString("file"))) {
                    Bitmap source = BitmapFactory.decodeStream(raw);
                    JSONArray rect = data.getJSONArray("rect");
                    int left = rect.getInt(0);
                    int top = rect.getInt(1);
                    int right = rect.getInt(2);
                    int bottomEdge = rect.getInt(3);
                    // rect holds left, top, right and bottom; for example [10, 20, 110, 170]
                    // yields a crop 100 wide and 150 high.
                    cropped = Bitmap.createBitmap(source, left, top, right - left, bottomEdge - top);
                    // createBitmap can return the source itself when the rect covers the whole
                    // image, and that bitmap is still in use.
                    if (cropped != source) source.recycle();
                    images.put(key, cropped);
                }
            }
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            image.setContentDescription(name);
            CollectionArtwork.load(image, new BitmapDrawable(image.getResources(), cropped));
            overlay.setVisibility(View.INVISIBLE);
            bottom.setVisibility(View.INVISIBLE);
            return true;
        } catch (Exception error) {
            Log.e("NorsatixGenres", "Reference card unavailable", error);
            return false;
        }
    }

    /**
     * Applies a fixed chain of substring replacements, ending with the removal of all spaces, so
     * names that differ only in those substrings compare equal.
     */
    static String normalize(String value) {
        return value.replace("\u0645\u0639\u0645\u0627\u06cc\u06cc", "\u0631\u0627\u0632\u0622\u0644\u0648\u062f")
            .replace("\u0641\u06cc\u0644\u0645", "")
            .replace("\u0646\u0648 \u0622\u0648\u0631", "\u0646\u0648\u0622\u0631")
            .replace("\u0622\u0647\u0646\u06af", "\u0645\u0648\u0632\u06cc\u06a9\u0627\u0644")
            .replace("\u064a", "\u06cc")
            .replace("\u0643", "\u06a9")
            .replace(" ", "")
            .replace("\u200c", "");
    }
}
