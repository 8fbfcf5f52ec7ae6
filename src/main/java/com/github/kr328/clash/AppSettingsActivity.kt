package com.github.kr328.clash

import androidx.core.content.pm.ShortcutManagerCompat
import com.github.kr328.clash.design.AppSettingsDesign

/** App settings; hiding the app icon drops the launcher shortcuts that MainActivity creates otherwise. */
class AppSettingsActivity : BaseActivity<AppSettingsDesign>() {
    override suspend fun main() {
        val design = AppSettingsDesign(this, uiStore)
        setContentDesign(design)
        for (request in design.requests) {
            when (request) {
                AppSettingsDesign.Request.HideAppIconChanged ->
                    if (uiStore.hideAppIcon) ShortcutManagerCompat.removeAllDynamicShortcuts(this)
            }
        }
    }
}
