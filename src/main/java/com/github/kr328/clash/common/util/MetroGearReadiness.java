/*
 * Builds a filtered copy of a gear-readiness JSON report that keeps only fields from fixed
 * whitelists and ranges. The output is first seeded through LegendaryReadinessFields.copy, then
 * counters, the parse reason and up to two slot entries are added when they pass the checks.
 */
package com.github.kr328.clash.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MetroGearReadiness {

    public static final Set parseReasons = ArraysKt.toSet(
            new String[]{"not-observed", "no-mesh-header", "mesh-parsed", "mesh-ambiguous",
            "mesh-invalid"});

    public static final Set slotReasons = ArraysKt.toSet(
            new String[]{"not-observed", "resource-unobserved", "unsupported-item-type",
            "resource-unrecognized", "native-disabled", "native-absent", "recognized",
            "native-gear-init-pending", "native-gear-esid-unavailable",
            "channel-fragment-pending"});

    public static final List counts = CollectionsKt.listOf(
            new String[]{"pawnUpdates", "meshArraysFound", "meshParseFailures"});

    public static final List flags = CollectionsKt.listOf(
            new String[]{"observed", "enabledKnown", "gearEnabled", "presentKnown", "gearPresent",
                         "additionalKnown", "esidKnown", "nativeReady"});


    public static JSONObject sanitize(JSONObject value) throws JSONException {
        // The top-level copy is passed "selfPawnObserved" as its only entry in the first list, and
        // it runs before the null check.
        JSONObject result = LegendaryReadinessFields.INSTANCE.copy(value,
                Collections.singletonList("selfPawnObserved"),
                EmptyList.INSTANCE,
                EmptyList.INSTANCE,
                EmptyList.INSTANCE,
                EmptyList.INSTANCE
        );
        // With a null input, only what the seeding copy produced is returned.
        if (value == null) return result;

        for (String key : (List<String>) counts) {
            Object number = value.opt(key);
            // Only Integer or Long values count as numbers, so a Double such as 3.0 is dropped.
            if (!((number instanceof Integer) || (number instanceof Long))) {
                number = null;
            }

            Long longValue;
            if (number != null) {
                longValue = ((Number) number).longValue();
                // A counter is kept only when it lies in the range 0 to 65535; for example, 70000
                // and -1 are both dropped.
                if (0L <= longValue) {
                    if (longValue < 65536L) {
                        result.put(key, number);
                    }
                }
            }
        }

        Object parseReason = value.opt("lastParseReason");
        // A parse reason is copied only when it is a string from parseReasons.
        if ((parseReason instanceof String) && parseReasons.contains(parseReason)) {
            result.put("lastParseReason", parseReason);
        }

        Object slots = value.opt("slots");
        JSONArray slotSource = null;
        if (slots instanceof JSONArray) {
            slotSource = (JSONArray) slots;
        }

        if (slotSource != null) {
            JSONArray sanitizedSlots = new JSONArray();
            Collection collected = new LinkedHashSet();
            // Only the first two slot entries are looked at; anything beyond index 1 is ignored.
            int limit = Math.min(slotSource.length(), 2);

            for (int i = 0; i < limit; i++) {
                JSONObject slot = slotSource.optJSONObject(i);
                if (slot != null) {
                    List allowedKeys = CollectionsKt.listOf(
                            new String[]{"kind", "resource", "carrier"});

                    // Each slot is copied with the flags list in the second argument and kind,
                    // resource and carrier in the fourth, and the kind is then read from that
                    // copy.
                    JSONObject safeSlot = LegendaryReadinessFields.INSTANCE.copy(slot,
                            flags,
                            EmptyList.INSTANCE,
                            allowedKeys,
                            EmptyList.INSTANCE,
                            EmptyList.INSTANCE
                    );
                    Object kind = safeSlot.opt("kind");

                    Long kindLong = null;
                    if (kind instanceof Number) {
                        kindLong = ((Number) kind).longValue();
                    }

                    if (kindLong != null) {
                        List validKinds = CollectionsKt.listOf(
                                new Long[]{1L, 6L});
                        boolean validKind = validKinds.contains(kindLong);
                        // The add happens for every numeric kind, so a repeated kind is refused
                        // after its first appearance. For example, slots with kind 1 and then kind
                        // 1 keep only the first one.
                        boolean notCollected = collected.add(kindLong);

                        if (validKind) {
                            if (notCollected) {
                                // The reason is taken from the original slot rather than the copy,
                                // and only when it is in slotReasons.
                                Object reason = slot.opt("reason");
                                if ((reason instanceof String) && slotReasons.contains(reason)) {
                                    safeSlot.put("reason", reason);
                                }
                                sanitizedSlots.put(safeSlot);
                            }
                        }
                    }
                }
            }

            // When "slots" was an array, the result always gets a slots array, even an empty one.
            result.put("slots", sanitizedSlots);
        }

        return result;
    }
}
