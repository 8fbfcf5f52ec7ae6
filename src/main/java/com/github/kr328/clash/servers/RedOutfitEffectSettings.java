package com.github.kr328.clash.servers;

public final class RedOutfitEffectSettings {
    public static final RedOutfitEffectSettings INSTANCE = new RedOutfitEffectSettings();
}
