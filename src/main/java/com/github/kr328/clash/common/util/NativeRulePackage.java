package com.github.kr328.clash.common.util;

import java.util.Set;

import kotlin.collections.ArraysKt;

import org.json.JSONObject;

public final class  NativeRulePackage {

    /**
     * Exact, case-sensitive file names. A name differs from an entry by any character, including
     * its extension.
     */
    public static final Set<String> FILES = ArraysKt.toSet(
            new String[]{"anchor-platforms.json", "avatar-headwear-hair.json",
            "avatar-suit-components.json", "battle-outfit-emote-catalog.json",
            "battle-telemetry-layout.json", "clothing-abilities.json", "equipment-groups.json",
            "holiday-title-catalog.json", "icon-catalog.json", "item-emotion-catalog.json",
            "legendary-melee-catalog.json", "metro-weapon-catalog.json", "ornament-catalog.json",
            "panel-suits.json", "remote-rules.json", "warehouse-catalog.json",
            "weapon-attachment-catalog.json", "weapon-fatal-effects.json",
            "weapon-particle-effects.json", "weapon-upgrade-effects.json"});
    public final JSONObject files;

    public NativeRulePackage(JSONObject files) {
        // The object is stored as given, not copied, so the caller's later changes are visible
        // here.
        this.files = files;
    }

    /**
     * The packed engine file (assets/fwq/engine.lkp) is the real engine's own format; this build
     * ships no such file (its baseline has no native profile) and reads no packed package.
     */
    public static NativeRulePackage decode(byte[] packed) {
        throw new UnsupportedOperationException("Packed engine files are not supported by this build");
    }
}
