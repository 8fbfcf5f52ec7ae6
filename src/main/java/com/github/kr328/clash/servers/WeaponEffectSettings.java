package com.github.kr328.clash.servers;

/**
 * Single shared instance, reached through INSTANCE; the class declares no other members.
 */
public final class WeaponEffectSettings {
    public static final WeaponEffectSettings INSTANCE = new WeaponEffectSettings();
}
