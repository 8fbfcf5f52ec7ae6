package com.github.kr328.clash

import android.content.Context
import android.widget.Toast
import com.github.kr328.clash.design.MetaFeatureSettingsDesign
import com.github.kr328.clash.design.OverrideSettingsDesign
import com.kk.beauty.R
import java.io.File

/** The stored configuration override: the JSON that Clash.ConfigurationOverrideJson decodes. */
internal val Context.configurationOverride: File
    get() = File(filesDir, "override.json")

/** Removes the stored override once the user confirms it. */
internal suspend fun BaseActivity<*>.resetOverride(confirm: suspend () -> Boolean) {
    if (!confirm()) return
    configurationOverride.delete()
    Toast.makeText(this, R.string.reset_override_done, Toast.LENGTH_SHORT).show()
}

/** Override settings: the clear button resets the override. */
class OverrideSettingsActivity : BaseActivity<OverrideSettingsDesign>() {
    override suspend fun main() {
        val design = OverrideSettingsDesign(this)
        setContentDesign(design)
        for (request in design.requests) {
            when (request) {
                OverrideSettingsDesign.Request.ResetOverride -> resetOverride(design::requestResetConfirm)
            }
        }
    }
}

/** Meta-feature settings: the clear button resets the override. */
class MetaFeatureSettingsActivity : BaseActivity<MetaFeatureSettingsDesign>() {
    override suspend fun main() {
        val design = MetaFeatureSettingsDesign(this)
        setContentDesign(design)
        for (request in design.requests) {
            when (request) {
                MetaFeatureSettingsDesign.Request.ResetOverride -> resetOverride(design::requestResetConfirm)
            }
        }
    }
}
