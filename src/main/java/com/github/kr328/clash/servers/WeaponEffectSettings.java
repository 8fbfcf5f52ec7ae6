/*
 * Defines the cosmetic effect choices as an enum. Each constant pairs a lower-camel-case key with
 * a display title, and both are exposed through the CosmeticEffectChoice getters.
 */
package com.github.kr328.clash.servers;

/**
 * Single shared instance, reached through INSTANCE; besides it the class holds only the Effect enum.
 */
public final class WeaponEffectSettings {
    public static final WeaponEffectSettings INSTANCE = new WeaponEffectSettings();

    /**
     * Constants keep declaration order, so values() and ordinal() follow this listing, and
     * inserting or reordering constants shifts every later ordinal.
     */
    public enum Effect implements CosmeticEffectChoice {
        HitFeedback("hitFeedback", "\u6253\u51fb\u7279\u6548"),
        MuzzleFlash("muzzleFlash", "\u5f00\u706b\u7279\u6548"),
        DeathboxAppearance("deathboxAppearance", "\u6dd8\u6c70\u76d2\u5b50"),
        DeathboxSmoke("deathboxSmoke", "\u6dd8\u6c70\u70df\u96fe"),
        DeathboxDurable("deathboxDurable", "\u76d2\u5b50\u6301\u7eed\u6548\u679c"),
        ShowAction("showAction", "\u5c55\u793a\u52a8\u4f5c"),
        KillBroadcast("killBroadcast", "\u6dd8\u6c70\u64ad\u62a5"),
        ReloadEffect("reloadEffect", "\u6362\u5f39\u7279\u6548"),
        WeaponCharm("weaponCharm", "\u67aa\u68b0\u6302\u4ef6"),
        UpgradeCounter("upgradeCounter", "9级升级枪计数器");

        /**
         * Public and final, so reading key directly and calling getKey() give the same string.
         */
        public final String key;
        public final String title;

        private Effect(String key, String title) {
            this.key = key;
            this.title = title;
        }

        @Override // com.github.kr328.clash.servers.CosmeticEffectChoice
        public final String getKey() {
            return this.key;
        }

        @Override // com.github.kr328.clash.servers.CosmeticEffectChoice
        public final String getTitle() {
            return this.title;
        }
    }
}
