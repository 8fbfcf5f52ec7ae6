package com.github.kr328.clash

import com.github.kr328.clash.design.SettingsDesign

/** Click actions of settings rows; rowId 1 is the battle-record export (its row's callback id). */
class SettingsRowClick(private val rowId: Int, private val captured: Any?) : () -> Unit {
    override fun invoke() {
        if (rowId == 1) (captured as SettingsDesign).request(SettingsDesign.Request.ExportRecording)
    }
}
