package com.github.kr328.clash.servers

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * One page of effect switches (weapon effects or red-outfit effects): one switch per effect and a
 * refresh button. A switch writes `{op, effect, enabled}`, the refresh only reads `<op>-status`;
 * both end in effectSettingsRefresh, which confirms the engine's snapshot and renders it.
 */
internal fun WardrobeOverlayService.effectSettingsPage(
    title: String,
    effects: Array<CosmeticEffectChoice>,
    operation: String,
): View {
    val session = CosmeticEffectSettings.Session().apply { active = true }
    val applying = Ref.BooleanRef()
    val toggles = LinkedHashMap<String, CompoundButton?>()
    val refreshButton = Ref.ObjectRef<Button?>()
    val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val label = note("特效设置读取中…")
    val decode: (JSONObject) -> CosmeticEffectSettings.Snapshot? = { reply ->
        val switches = reply.optJSONObject("switches")
        if (!reply.optBoolean("ok")) null
        else CosmeticEffectSettings.decode(
            effects,
            reply.opt("delivered"),
            reply.opt("engineSettingsKnown"),
            reply.opt("revision"),
            switches?.keys()?.asSequence()?.associateWith { switches.opt(it) },
        )
    }
    fun start(effect: CosmeticEffectChoice?, enabled: Boolean?) {
        session.token++
        session.busy = true
        val request = CosmeticEffectSettings.Session.Request(session.token, effect, enabled)
        effectSettingsRender(applying, toggles, refreshButton, session)
        scope.launch {
            effectSettingsRefresh(
                { !overlayDestroyed }, session, request, label, effect, operation, enabled, decode,
                applying, toggles, refreshButton,
            )
        }
    }
    page.addView(TextView(this).apply {
        text = title
        textSize = 15f
        setTextColor(Color.rgb(23, 36, 58))
    })
    page.addView(label)
    effects.forEach { effect ->
        val toggle = Switch(this).apply {
            text = effect.title
            isEnabled = false
            setOnCheckedChangeListener { _, checked -> if (!applying.element) start(effect, checked) }
        }
        toggles[effect.key] = toggle
        page.addView(toggle)
    }
    refreshButton.element = Button(this).apply {
        text = "刷新$title"
        setOnClickListener { start(null, null) }
    }
    page.addView(refreshButton.element)
    start(null, null)
    return page
}
