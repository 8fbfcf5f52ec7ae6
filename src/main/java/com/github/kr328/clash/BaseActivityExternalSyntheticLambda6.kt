package com.github.kr328.clash

import com.github.kr328.clash.design.SettingsDesign

/** Click actions of settings rows; classId 1 is the battle-record export (its row's callback id). */
class BaseActivityExternalSyntheticLambda6(private val classId: Int, private val captured: Any?) : () -> Unit {
    override fun invoke() {
        if (classId == 1) (captured as SettingsDesign).request(SettingsDesign.Request.ExportRecording)
    }
}
