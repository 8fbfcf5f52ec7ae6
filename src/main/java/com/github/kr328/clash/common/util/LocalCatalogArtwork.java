/*
 * Checks an icon manifest JSON and indexes it. The manifest must have "schema" equal to 1. Each
 * key under "items" must be a canonical positive integer, and its value must be a path matching
 * PATH. The icons map keeps the items in the order the JSON returns their keys, and any bad entry
 * rejects the whole manifest.
 */
package com.github.kr328.clash.common.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalCatalogArtwork {

    public static final Regex PATH = new Regex(
            "wardrobe-icons/(?:[a-f0-9]{20}|[a-f0-9]{40}|[a-f0-9]{64})\\.webp");

    public final LinkedHashMap<Integer, String> icons;

    public LocalCatalogArtwork(JSONObject article) throws JSONException {
        if (article.getInt("schema") != 1) throw new IllegalArgumentException(
                "Failed requirement.");
        JSONObject items = article.getJSONObject("items");
        Sequence keys = SequencesKt.asSequence(items.keys());
        LinkedHashMap<Integer, String> result = new LinkedHashMap<>();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            // A key that is not numeric makes parseInt throw NumberFormatException before the
            // checks below run.
            int resource = Integer.parseInt(key);
            String path = items.getString(key);
            // The round-trip check rejects keys that parseInt accepts but that are not written
            // canonically: "007" parses to 7, but 7 prints as "7", so it fails.
            if (resource <= 0 || !key.equals(String.valueOf(resource)) || !PATH.matches(
                    path)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            result.put(resource, path);
        }
        icons = result;
    }

}
