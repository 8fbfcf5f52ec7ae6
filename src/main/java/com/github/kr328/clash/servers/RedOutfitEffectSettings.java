package com.github.kr328.clash.servers;

public final class RedOutfitEffectSettings {
    public static final RedOutfitEffectSettings INSTANCE = new RedOutfitEffectSettings();

    public enum Effect implements CosmeticEffectChoice {
        Sprint("sprint", "冲刺特效"),
        Healing("healing", "打药/治疗"),
        Jump("jump", "跳跃特效"),
        Vault("vault", "翻越特效"),
        SkyEntrance("skyEntrance", "红装天幕登场");

        public final String key;
        public final String title;

        Effect(String key, String title) {
            this.key = key;
            this.title = title;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
