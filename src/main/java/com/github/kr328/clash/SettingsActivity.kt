package com.github.kr328.clash

import android.content.Intent
import com.github.kr328.clash.design.SettingsDesign
import com.github.kr328.clash.servers.BattleRecordExportActivity

/** The settings screen: each row opens its screen, or the battle-record export. */
class SettingsActivity : BaseActivity<SettingsDesign>() {
    override suspend fun main() {
        val design = SettingsDesign(this)
        setContentDesign(design)
        for (request in design.requests) {
            val target = when (request) {
                SettingsDesign.Request.StartApp -> AppSettingsActivity::class.java
                SettingsDesign.Request.StartNetwork -> NetworkSettingsActivity::class.java
                SettingsDesign.Request.StartOverride -> OverrideSettingsActivity::class.java
                SettingsDesign.Request.StartMetaFeature -> MetaFeatureSettingsActivity::class.java
                SettingsDesign.Request.ExportRecording -> BattleRecordExportActivity::class.java
            }
            startActivity(Intent(this, target))
        }
    }
}
