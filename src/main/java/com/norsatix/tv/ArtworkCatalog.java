/*
 * Maps a type and a name to a bundled image file and builds an asset URL from it. One static
 * table, filled once when the class loads, holds keys of the form type:name for country, genre and
 * language entries. The names in those keys are already normalized. image normalizes the incoming
 * name the same way, looks it up, then tries the fallback. genreName is a separate exact-match
 * rewrite that turns certain genre spellings into other spellings, and those resolve to the same
 * images.
 */
package com.norsatix.tv;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ArtworkCatalog {
    /**
     * Each key is a type, a colon and a name with no spaces and in lowercase, so only inputs that
     * normalize to exactly that text can match. Many keys share one file name, so several
     * spellings reach the same image. The map is written only in the static block below and only
     * read after that.
     */
    private static final Map<String, String> IMAGES = new HashMap<>();

    static {
        // The two ASCII country keys are lowercase because normalize lowercases its input. So "UK"
        // or "Uk" both reach flag-gb.webp, while "United Kingdom" normalizes to "unitedkingdom"
        // and matches nothing.
        IMAGES.put("country:uk", "flag-gb.webp");
        IMAGES.put("country:usa", "flag-us.webp");
        IMAGES.put("country:\u0622\u0631\u0698\u0627\u0646\u062a\u06cc\u0646", "flag-ar.webp");
        IMAGES.put("country:\u0622\u0641\u0631\u06cc\u0642\u0627\u06cc\u062c\u0646\u0648\u0628\u06cc", "flag-za.webp");
        IMAGES.put("country:\u0622\u0644\u0645\u0627\u0646", "flag-de.webp");
        IMAGES.put("country:\u0622\u0645\u0631\u06cc\u06a9\u0627", "flag-us.webp");
        IMAGES.put("country:\u0622\u0645\u0631\u06cc\u06a9\u0627\u0645\u062a\u062d\u062f\u0647", "flag-us.webp");
        IMAGES.put("country:\u0627\u062a\u0631\u06cc\u0634", "flag-at.webp");
        IMAGES.put("country:\u0627\u0633\u062a\u0631\u0627\u0644\u06cc\u0627", "flag-au.webp");
        IMAGES.put("country:\u0627\u0633\u067e\u0627\u0646\u06cc\u0627", "flag-es.webp");
        IMAGES.put("country:\u0627\u0646\u062f\u0648\u0646\u0632\u06cc", "flag-id.webp");
        IMAGES.put("country:\u0627\u0646\u06af\u0644\u0633\u062a\u0627\u0646", "flag-gb.webp");
        IMAGES.put("country:\u0627\u0648\u06a9\u0631\u0627\u06cc\u0646", "flag-ua.webp");
        IMAGES.put("country:\u0627\u06cc\u062a\u0627\u0644\u06cc\u0627", "flag-it.webp");
        IMAGES.put("country:\u0627\u06cc\u0631\u0627\u0646", "flag-ir.webp");
        IMAGES.put("country:\u0627\u06cc\u0631\u0644\u0646\u062f", "flag-ie.webp");
        IMAGES.put("country:\u0627\u06cc\u0633\u0644\u0646\u062f", "flag-is.webp");
        IMAGES.put("country:\u0628\u0631\u0632\u06cc\u0644", "flag-br.webp");
        IMAGES.put("country:\u0628\u0631\u06cc\u062a\u0627\u0646\u06cc\u0627", "flag-gb.webp");
        IMAGES.put("country:\u0628\u0644\u063a\u0627\u0631\u0633\u062a\u0627\u0646", "flag-bg.webp");
        IMAGES.put("country:\u0628\u0644\u0698\u06cc\u06a9", "flag-be.webp");
        IMAGES.put("country:\u062a\u0627\u06cc\u0644\u0646\u062f", "flag-th.webp");
        IMAGES.put("country:\u062a\u0627\u06cc\u0648\u0627\u0646", "flag-tw.webp");
        IMAGES.put("country:\u062a\u0631\u06a9\u06cc\u0647", "flag-tr.webp");
        IMAGES.put("country:\u062c\u0645\u0647\u0648\u0631\u06cc\u0686\u06a9", "flag-cz.webp");
        IMAGES.put("country:\u062f\u0627\u0646\u0645\u0627\u0631\u06a9", "flag-dk.webp");
        IMAGES.put("country:\u0631\u0648\u0633\u06cc\u0647", "flag-ru.webp");
        IMAGES.put("country:\u0633\u0646\u06af\u0627\u0644", "flag-sn.webp");
        IMAGES.put("country:\u0633\u0648\u0626\u062f", "flag-se.webp");
        IMAGES.put("country:\u0633\u0648\u0626\u06cc\u0633", "flag-ch.webp");
        IMAGES.put("country:\u0639\u0631\u0628\u0633\u062a\u0627\u0646\u0633\u0639\u0648\u062f\u06cc", "flag-sa.webp");
        IMAGES.put("country:\u0641\u0631\u0627\u0646\u0633\u0647", "flag-fr.webp");
        IMAGES.put("country:\u0641\u0646\u0644\u0627\u0646\u062f", "flag-fi.webp");
        IMAGES.put("country:\u0641\u06cc\u0644\u06cc\u067e\u06cc\u0646", "flag-ph.webp");
        IMAGES.put("country:\u0642\u0628\u0631\u0633", "flag-cy.webp");
        IMAGES.put("country:\u0644\u0647\u0633\u062a\u0627\u0646", "flag-pl.webp");
        IMAGES.put("country:\u0644\u0648\u06a9\u0632\u0627\u0645\u0628\u0648\u0631\u06af", "flag-lu.webp");
        IMAGES.put("country:\u0644\u06cc\u062a\u0648\u0627\u0646\u06cc", "flag-lt.webp");
        IMAGES.put("country:\u0645\u0627\u0644\u0632\u06cc", "flag-my.webp");
        IMAGES.put("country:\u0645\u062c\u0627\u0631\u0633\u062a\u0627\u0646", "flag-hu.webp");
        IMAGES.put("country:\u0645\u06a9\u0632\u06cc\u06a9", "flag-mx.webp");
        IMAGES.put("country:\u0646\u0631\u0648\u0698", "flag-no.webp");
        IMAGES.put("country:\u0646\u06cc\u0648\u0632\u0644\u0646\u062f", "flag-nz.webp");
        IMAGES.put("country:\u0647\u0644\u0646\u062f", "flag-nl.webp");
        IMAGES.put("country:\u0647\u0646\u062f", "flag-in.webp");
        IMAGES.put("country:\u0647\u0646\u062f\u0648\u0633\u062a\u0627\u0646", "flag-in.webp");
        IMAGES.put("country:\u0647\u0646\u06af\u06a9\u0646\u06af", "flag-hk.webp");
        IMAGES.put("country:\u0648\u06cc\u062a\u0646\u0627\u0645", "flag-vn.webp");
        IMAGES.put("country:\u067e\u0627\u06a9\u0633\u062a\u0627\u0646", "flag-pk.webp");
        IMAGES.put("country:\u067e\u0631\u062a\u063a\u0627\u0644", "flag-pt.webp");
        IMAGES.put("country:\u0686\u06cc\u0646", "flag-cn.webp");
        IMAGES.put("country:\u0698\u0627\u067e\u0646", "flag-jp.webp");
        IMAGES.put("country:\u06a9\u0627\u0646\u0627\u062f\u0627", "flag-ca.webp");
        IMAGES.put("country:\u06a9\u0631\u0647", "flag-kr.webp");
        IMAGES.put("country:\u06a9\u0631\u0647\u062c\u0646\u0648\u0628\u06cc", "flag-kr.webp");
        IMAGES.put("country:\u06af\u06cc\u0646\u0647\u0628\u06cc\u0633\u0627\u0626\u0648", "flag-gw.webp");
        IMAGES.put("country:\u06cc\u0648\u0646\u0627\u0646", "flag-gr.webp");
        IMAGES.put("genre:\u0622\u0647\u0646\u06af", "genre-48a4fc8e0856.webp");
        IMAGES.put("genre:\u0627\u0628\u0631\u0642\u0647\u0631\u0645\u0627\u0646\u06cc", "genre-5ace181ec74c.webp");
        IMAGES.put("genre:\u0627\u062c\u062a\u0645\u0627\u0639\u06cc", "genre-269b6959f017.webp");
        IMAGES.put("genre:\u0627\u0646\u06cc\u0645\u06cc\u0634\u0646", "genre-7a54f8a7f867.webp");
        IMAGES.put("genre:\u0627\u06a9\u0634\u0646", "genre-3beef5a1380a.webp");
        IMAGES.put("genre:\u0627\u06a9\u0634\u0646/\u062d\u0627\u062f\u062b\u0647\u0627\u06cc", "genre-3beef5a1380a.webp");
        IMAGES.put("genre:\u0628\u06cc\u0648\u06af\u0631\u0627\u0641\u06cc", "genre-92b1d4472bb8.webp");
        IMAGES.put("genre:\u062a\u0627\u0631\u06cc\u062e\u06cc", "genre-92b1d4472bb8.webp");
        IMAGES.put("genre:\u062a\u0631\u0633\u0646\u0627\u06a9", "genre-7d4e0488cab3.webp");
        IMAGES.put("genre:\u062a\u0631\u0633\u0646\u0627\u06a9/\u0648\u062d\u0634\u062a", "genre-7d4e0488cab3.webp");
        IMAGES.put("genre:\u062c\u0646\u0627\u06cc\u06cc", "genre-92e19ecdbfa8.webp");
        IMAGES.put("genre:\u062c\u0646\u06af\u06cc", "genre-eec3dd209e88.webp");
        IMAGES.put("genre:\u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc", "genre-706cbd3a4586.webp");
        IMAGES.put("genre:\u062f\u0631\u0627\u0645", "genre-269b6959f017.webp");
        IMAGES.put("genre:\u062f\u0631\u0627\u0645/\u0627\u062c\u062a\u0645\u0627\u0639\u06cc", "genre-269b6959f017.webp");
        IMAGES.put("genre:\u062f\u0644\u0647\u0631\u0647\u0622\u0648\u0631/\u0645\u0647\u06cc\u062c", "genre-34e706e5ff01.webp");
        IMAGES.put("genre:\u0631\u0627\u0632\u0622\u0644\u0648\u062f", "genre-e4ab4152ddda.webp");
        IMAGES.put("genre:\u0639\u0627\u0634\u0642\u0627\u0646\u0647", "genre-93ad8685a815.webp");
        IMAGES.put("genre:\u0639\u0644\u0645\u06cc\u062a\u062e\u06cc\u0644\u06cc", "genre-80fecafb678c.webp");
        IMAGES.put("genre:\u0639\u0644\u0645\u06cc\u2013\u062a\u062e\u06cc\u0644\u06cc", "genre-80fecafb678c.webp");
        IMAGES.put("genre:\u0641\u0627\u0646\u062a\u0631\u06cc", "genre-5b782502cb24.webp");
        IMAGES.put("genre:\u0641\u0627\u0646\u062a\u0632\u06cc", "genre-5b782502cb24.webp");
        IMAGES.put("genre:\u0641\u06cc\u0644\u0645\u0646\u0648\u0622\u0648\u0631", "genre-92e19ecdbfa8.webp");
        IMAGES.put("genre:\u0641\u06cc\u0644\u0645\u06a9\u0648\u062a\u0627\u0647", "genre-269b6959f017.webp");
        IMAGES.put("genre:\u0645\u0627\u062c\u0631\u0627\u062c\u0648\u06cc\u06cc", "genre-4ee7a37d57e3.webp");
        IMAGES.put("genre:\u0645\u0633\u062a\u0646\u062f", "genre-76a8d471e3b9.webp");
        IMAGES.put("genre:\u0645\u0639\u0645\u0627\u06cc\u06cc", "genre-e4ab4152ddda.webp");
        IMAGES.put("genre:\u0645\u0648\u0632\u06cc\u06a9\u0627\u0644", "genre-48a4fc8e0856.webp");
        IMAGES.put("genre:\u0646\u0648\u0622\u0631", "genre-92e19ecdbfa8.webp");
        IMAGES.put("genre:\u0647\u06cc\u062c\u0627\u0646\u0627\u0646\u06af\u06cc\u0631", "genre-34e706e5ff01.webp");
        IMAGES.put("genre:\u0647\u06cc\u062c\u0627\u0646\u0627\u0646\u06af\u06cc\u0632", "genre-34e706e5ff01.webp");
        IMAGES.put("genre:\u0648\u0631\u0632\u0634\u06cc", "genre-82d1d7fd5bdc.webp");
        IMAGES.put("genre:\u0648\u0633\u062a\u0631\u0646", "genre-1e1e3084b869.webp");
        IMAGES.put("genre:\u06a9\u0645\u062f\u06cc", "genre-576915adf771.webp");
        IMAGES.put("genre:\u06a9\u0645\u062f\u06cc/\u0637\u0646\u0632", "genre-576915adf771.webp");
        IMAGES.put("genre:\u06a9\u0648\u062a\u0627\u0647", "genre-269b6959f017.webp");
        // Language keys use lowercase ASCII names, so "English" or "ENGLISH" normalizes to
        // language:english and yields flag-gb.webp. Several languages share one flag; chinese and
        // mandarin both give flag-cn.webp.
        IMAGES.put("language:arabic", "flag-sa.webp");
        IMAGES.put("language:chinese", "flag-cn.webp");
        IMAGES.put("language:danish", "flag-dk.webp");
        IMAGES.put("language:dutch", "flag-nl.webp");
        IMAGES.put("language:english", "flag-gb.webp");
        IMAGES.put("language:finnish", "flag-fi.webp");
        IMAGES.put("language:french", "flag-fr.webp");
        IMAGES.put("language:german", "flag-de.webp");
        IMAGES.put("language:hindi", "flag-in.webp");
        IMAGES.put("language:italian", "flag-it.webp");
        IMAGES.put("language:japanese", "flag-jp.webp");
        IMAGES.put("language:korean", "flag-kr.webp");
        IMAGES.put("language:lithuanian", "flag-lt.webp");
        IMAGES.put("language:mandarin", "flag-cn.webp");
        IMAGES.put("language:norwegian", "flag-no.webp");
        IMAGES.put("language:persian", "flag-ir.webp");
        IMAGES.put("language:polish", "flag-pl.webp");
        IMAGES.put("language:portuguese", "flag-pt.webp");
        IMAGES.put("language:russian", "flag-ru.webp");
        IMAGES.put("language:samoan", "flag-ws.webp");
        IMAGES.put("language:spanish", "flag-es.webp");
        IMAGES.put("language:swedish", "flag-se.webp");
        IMAGES.put("language:tagalog", "flag-ph.webp");
        IMAGES.put("language:thai", "flag-th.webp");
        IMAGES.put("language:turkish", "flag-tr.webp");
        IMAGES.put("language:ukrainian", "flag-ua.webp");
        IMAGES.put("language:wolof", "flag-sn.webp");
        IMAGES.put("language:\u0641\u0627\u0631\u0633\u06cc", "flag-ir.webp");
    }

    private static String normalize(String value) {
        return value.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace("\u200C", "").replace(" ", "").toLowerCase(Locale.ROOT);
    }

    public static String image(String type, String name, String fallback) {
        // genreseries is folded into genre so that it shares the genre keys. Every other type is
        // used exactly as given, not normalized, so an unknown type or a differently cased one
        // such as "Genre" always yields an empty string.
        if ("genreseries".equals(type)) {
            type = "genre";
        }
        String image = IMAGES.get(type + ":" + normalize(name));
        if (image == null) {
            // The fallback is normalized only when the name misses, so a null fallback throws only
            // in that case.
            image = IMAGES.get(type + ":" + normalize(fallback));
        }
        // A miss returns an empty string, not null, so callers can test for emptiness instead of
        // null.
        return image == null ? "" : "file:///android_asset/taxonomy/" + image;
    }


    public static String genreName(String name) {
        if (name.equals("\u0647\u06cc\u062c\u0627\u0646 \u0627\u0646\u06af\u06cc\u0631")) return "\u0647\u06cc\u062c\u0627\u0646 \u0627\u0646\u06af\u06cc\u0632";
        if (name.equals("\u062f\u0631\u0627\u0645 / \u0627\u062c\u062a\u0645\u0627\u0639\u06cc")) return "\u062f\u0631\u0627\u0645";
        if (name.equals("\u062f\u0644\u0647\u0631\u0647\u200c\u0622\u0648\u0631 / \u0645\u0647\u06cc\u062c")) return "\u0647\u06cc\u062c\u0627\u0646 \u0627\u0646\u06af\u06cc\u0632";
        if (name.equals("\u0627\u06a9\u0634\u0646 / \u062d\u0627\u062f\u062b\u0647\u200c\u0627\u06cc")) return "\u0627\u06a9\u0634\u0646";
        if (name.equals("\u062a\u0631\u0633\u0646\u0627\u06a9 / \u0648\u062d\u0634\u062a")) return "\u062a\u0631\u0633\u0646\u0627\u06a9";
        if (name.equals("\u06a9\u0645\u062f\u06cc / \u0637\u0646\u0632")) return "\u06a9\u0645\u062f\u06cc";
        if (name.equals("\u0631\u0627\u0632 \u0622\u0644\u0648\u062f")) return "\u0645\u0639\u0645\u0627\u06cc\u06cc";
        if (name.equals("\u0639\u0644\u0645\u06cc\u2013\u062a\u062e\u06cc\u0644\u06cc")) return "\u0639\u0644\u0645\u06cc \u062a\u062e\u06cc\u0644\u06cc";
        if (name.equals("\u0641\u0627\u0646\u062a\u0631\u06cc")) return "\u0641\u0627\u0646\u062a\u0632\u06cc";
        if (name.equals("\u0641\u06cc\u0644\u0645 \u06a9\u0648\u062a\u0627\u0647")) return "\u06a9\u0648\u062a\u0627\u0647";
        if (name.equals("\u0641\u06cc\u0644\u0645 \u0646\u0648 \u0622\u0648\u0631")) return "\u0646\u0648\u0622\u0631";
        if (name.equals("\u0622\u0647\u0646\u06af")) return "\u0645\u0648\u0632\u06cc\u06a9\u0627\u0644";
        return name;
    }
}
