package com.github.kr328.clash.servers

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import com.github.kr328.clash.core.fwq.PersonalProfileStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The 绘制 page: the drawing and radar switches and the buttons of the drawing settings. */
internal fun WardrobeOverlayService.drawingPanel(): View {
    val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    drawing.restore()
    updatingDrawingControls = true
    column.addView(Switch(this).apply {
        text = "绘制"
        isChecked = drawing.runtimeGate.frame
        setOnCheckedChangeListener(DrawingSwitchListener(0, this@drawingPanel))
    })
    column.addView(Switch(this).apply {
        text = "雷达"
        isChecked = drawing.runtimeGate.radar
        setOnCheckedChangeListener(DrawingSwitchListener(1, { checked: Boolean -> drawing.setRadar(checked) }))
    })
    updatingDrawingControls = false
    val font = label("字体大小 · ${drawing.fontSizeDp}dp", 13f)
    column.addView(stepRow(font, DrawingSizeStep(this, font, 0), DrawingSizeStep(this, font, 1)))
    val radar = label("", 13f).also { WardrobeOverlayService.refreshRadar(it, this) }
    column.addView(stepRow(radar, DrawingSizeStep(this, radar, 2), DrawingSizeStep(this, radar, 3)))
    column.addView(LinearLayout(this).apply {
        listOf(Triple("←", -20, 0), Triple("→", 20, 0), Triple("↑", 0, -20), Triple("↓", 0, 20), Triple("归零", 0, 0)).forEach { (mode, dx, dy) ->
            addView(step(mode, RadarOffsetStep(this@drawingPanel, dx, dy, mode, radar)), LinearLayout.LayoutParams(0, dp(36), 1f))
        }
    })
    val range = label("", 13f)
    val style = label("", 13f)
    WardrobeOverlayService.refreshRadarStyle(range, this, style)
    column.addView(stepRow(range, RadarStyleStep(this, range, style, 0), RadarStyleStep(this, range, style, 1)))
    column.addView(stepRow(style, RadarStyleStep(this, range, style, 2), RadarStyleStep(this, range, style, 3)))
    return ScrollView(this).apply { addView(column) }
}

/** A small grey status line of the panels. */
internal fun WardrobeOverlayService.note(text: String) = TextView(this).apply {
    this.text = text
    textSize = 12f
    setTextColor(Color.rgb(79, 86, 99))
}

private fun WardrobeOverlayService.step(text: String, action: () -> Unit) = label(text, 14f).apply {
    background = rounded(container, 10)
    setOnClickListener { action() }
}

private fun WardrobeOverlayService.stepRow(value: TextView, minus: () -> Unit, plus: () -> Unit) = LinearLayout(this).apply {
    addView(step("－", minus), LinearLayout.LayoutParams(dp(40), dp(36)))
    addView(value, LinearLayout.LayoutParams(0, -2, 1f))
    addView(step("＋", plus), LinearLayout.LayoutParams(dp(40), dp(36)))
}

/** The 资料 page: the profile form, saved through PersonalProfileStore and pushed to the engine. */
internal fun WardrobeOverlayService.profilePanel(): View {
    lateinit var panel: PersonalProfilePanel
    panel = PersonalProfilePanel(this, PersonalProfileStore.read(this)) { options ->
        scope.launch { saveProfile(panel, options) }
    }
    return panel
}

private suspend fun WardrobeOverlayService.saveProfile(panel: PersonalProfilePanel, options: JSONObject) {
    try {
        val saved = withContext(Dispatchers.IO) {
            synchronized(PersonalProfileStore) { PersonalProfileStore.persist(this@saveProfile, options) }
        }
        PersonalProfileStore.applyNative(saved)
        panel.setSaving(false)
        panel.showResult("资料已保存，主页资料已刷新", false)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        panel.setSaving(false)
        panel.showResult(error.message ?: "资料保存失败", true)
    }
}
