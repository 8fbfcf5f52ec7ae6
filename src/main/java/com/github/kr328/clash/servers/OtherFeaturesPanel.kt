package com.github.kr328.clash.servers

import android.content.Intent
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import com.github.kr328.clash.SharedCallback
import com.github.kr328.clash.common.util.OtherFeatureStartupPolicy
import com.github.kr328.clash.servers.OtherFeatureOptions.Feature
import com.google.android.material.slider.Slider
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The 其他 page: the other features with revision-checked read-back (`other-features` writes a
 * patch, `other-features-status` reads the settings), the wardrobe grid colour picker, the effect
 * switches, the Lua weapon panel and the battle-record export.
 */
class OtherFeaturesPanel(private val service: WardrobeOverlayService) : ScrollView(service) {
    val state = OtherFeatureOptions.Session().apply { closed = true }
    var observingReadiness = false
        private set
    private val recovery = OtherFeatureReadRecovery(service.scope)
    private val switches = LinkedHashMap<Feature, Switch>()
    private val status = service.note("其他功能读取中…")
    private val diagnostics = service.note("")
    private val distance = service.label("", 13f)
    private val distanceButtons = ArrayList<View>()
    private val boss = Spinner(service)
    private var rendering = false
    private var startupChecked = false
    private val colorRef = Ref.ObjectRef<OtherFeatureOptions.WardrobeColor>().apply {
        element = OtherFeatureOptions.WardrobeColor(0xF3F6FA, -1, 100)
    }
    private val colorRefresh = ArrayList<() -> Unit>()

    private val column = LinearLayout(service).apply { orientation = LinearLayout.VERTICAL }

    init {
        addView(column)
        column.addView(status)
        listOf(
            Feature.WideAngleEnabled, Feature.CharacterGold, Feature.BigPlane, Feature.MetroWarehouse,
            Feature.MetroTraining, Feature.BossTransform, Feature.Frame185,
        ).forEach { feature ->
            val toggle = Switch(service).apply {
                text = feature.title
                setOnCheckedChangeListener { _, checked -> if (!rendering) request(mapOf(feature to checked)) }
            }
            switches[feature] = toggle
            column.addView(toggle)
            if (feature == Feature.WideAngleEnabled) column.addView(distanceRow())
        }
        boss.adapter = ArrayAdapter(service, android.R.layout.simple_spinner_item, OtherFeatureOptions.bosses.map { it.name })
        boss.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val model = OtherFeatureOptions.bosses[position].id
                if (!rendering && state.confirmed?.values?.get(Feature.BossModel) != model) request(mapOf(Feature.BossModel to model))
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        column.addView(boss)
        column.addView(colorPicker())
        column.addView(diagnostics)
        column.addView(service.effectSettingsPage("武器特效", arrayOf(*WeaponEffectSettings.Effect.values()), "weapon-effects"))
        column.addView(service.effectSettingsPage("红装特效", arrayOf(*RedOutfitEffectSettings.Effect.values()), "red-outfit-effects"))
        column.addView(LuaWeaponFeaturesPanel(service).also { service.luaWeaponPage = it })
        column.addView(service.label("导出对局记录", 13f).apply {
            background = service.rounded(service.container, 10)
            minimumHeight = service.dp(40)
            setOnClickListener {
                service.startActivity(Intent(service, BattleRecordExportActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        })
    }

    /** Reads the settings while the page is shown (retrying until the engine is ready); a hidden page takes no replies. */
    fun setActive(active: Boolean) {
        if (active == observingReadiness) return
        observingReadiness = active
        state.closed = !active
        if (active) read()
        render()
    }

    /** Writes a patch of validated values, unless another request is pending (only distance steps may follow a wide-angle one). */
    fun request(patch: Map<Feature, Any>) {
        val distanceOnly = patch.keys.all { it == Feature.WideAngleEnabled || it == Feature.WideAngleDistance }
        if (!state.canEdit && !(distanceOnly && state.canAdjustDistance())) {
            render()
            return
        }
        val values = try {
            LinkedHashMap(patch.mapValues { (feature, value) -> OtherFeatureOptions.validate(feature, value) })
        } catch (error: IllegalArgumentException) {
            status.text = error.message
            return
        }
        service.scope.launch { if (!exchange(values) && !state.valid) read() }
    }

    private fun read() {
        recovery.start(
            firstAttempt = { exchange(LinkedHashMap()) },
            readStatus = { exchange(LinkedHashMap()) },
            onWaiting = { delay, attempt -> status.text = "等待引擎就绪，${delay / 1000} 秒后第 $attempt 次重试…" },
            onExhausted = { status.text = "其他功能读取失败，请保持 VPN 运行后刷新" },
            onFinished = { render() },
        )
    }

    /** Sends the patch (if any), reads the status back and confirms both against the request. */
    private suspend fun exchange(patch: LinkedHashMap<Feature, Any>): Boolean {
        if (state.closed) return false
        val request = OtherFeatureOptions.Session.Request(++state.token, patch, state.confirmed?.revision)
        state.current = request
        render()
        return try {
            val readback = if (patch.isEmpty()) null else snapshot(
                service.cosmeticClient.request(
                    ServerRepository.DEFAULT,
                    JSONObject().put("op", "other-features").put("expectedRevision", request.expectedRevision ?: JSONObject.NULL)
                        .put("settings", JSONObject().apply { patch.forEach { (feature, value) -> put(feature.key, value) } }),
                ),
            )
            val reply = service.cosmeticClient.request(ServerRepository.DEFAULT, JSONObject().put("op", "other-features-status"))
            diagnostics.text = diagnosis(reply)
            if (!reply.optBoolean("ready")) {
                if (state.isCurrent(request)) state.current = null
                status.text = reply.optString("message").ifEmpty { "引擎尚未就绪" }
                return false
            }
            val confirmed = state.confirm(request, snapshot(reply), readback)
            if (confirmed) {
                status.text = if (patch.isEmpty()) "其他功能已读取 · 修改后自动保存" else "其他功能已保存并核对"
                diagnostics.text = ""
                startupReset()
            }
            confirmed
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (state.isCurrent(request)) {
                state.current = null
                state.valid = false
                status.text = "其他功能未确认：${error.message ?: error.javaClass.simpleName}"
            }
            false
        } finally {
            render()
        }
    }

    /** Once per overlay start, the startup policy turns off the features that must not stay on. */
    private fun startupReset() {
        if (startupChecked) return
        startupChecked = true
        val values = state.confirmed?.values ?: return
        val settings = JSONObject().apply { values.forEach { (feature, value) -> put(feature.key, value) } }
        if (!OtherFeatureStartupPolicy.resetSettings(settings)) return
        val patch = OtherFeatureStartupPolicy.resetKeys.mapNotNull { key -> Feature.entries.firstOrNull { it.key == key } }
            .filter { values[it] != settings.opt(it.key) }
            .associateWith { settings.get(it.key) }
        if (patch.isNotEmpty()) service.scope.launch { exchange(LinkedHashMap(patch)) }
    }

    private fun snapshot(reply: JSONObject): OtherFeatureOptions.Snapshot {
        if (!reply.optBoolean("ok")) throw IllegalArgumentException(reply.optString("message").ifEmpty { reply.optString("code") })
        val revision = OtherFeatureOptions.integer(reply.opt("revision"))?.takeIf { it >= 0 }
            ?: throw IllegalArgumentException("设置版本无效")
        val settings = reply.optJSONObject("settings") ?: throw IllegalArgumentException("设置回执无效")
        val supported = Feature.entries.filter { reply.optJSONObject("supported")?.optBoolean(it.key) == true }.toSet()
        val values = LinkedHashMap<Feature, Any>()
        Feature.entries.forEach { feature ->
            values[feature] = if (settings.has(feature.key) || feature in supported) {
                OtherFeatureOptions.validate(feature, settings.opt(feature.key))
            } else {
                feature.defaultValue
            }
        }
        val reasons = reply.optJSONObject("reasons")
        return OtherFeatureOptions.Snapshot(
            revision, values, supported,
            Feature.entries.mapNotNull { feature -> reasons?.optString(feature.key)?.takeIf { it.isNotEmpty() }?.let { feature to it } }.toMap(),
            reply.optString("message").ifEmpty { null },
        )
    }

    /** The engine's status and delivery, cut down to the fields the diagnostic policy lets through. */
    private fun diagnosis(reply: JSONObject): String {
        val status = JSONObject(OtherFeatureDiagnosticPolicy.status(map(reply)) as Map<*, *>)
        val delivery = reply.optJSONObject("delivery") ?: return "诊断：$status"
        return "诊断：$status\n投递：${JSONObject(OtherFeatureDiagnosticPolicy.delivery(map(delivery)) as Map<*, *>)}"
    }

    private fun map(json: JSONObject): LinkedHashMap<String, Any> = LinkedHashMap<String, Any>().apply {
        json.keys().forEach { key ->
            val value = json.get(key)
            put(key, if (value is JSONObject) map(value) else value)
        }
    }

    private fun render() {
        rendering = true
        val snapshot = state.confirmed
        switches.forEach { (feature, toggle) ->
            toggle.isChecked = snapshot?.values?.get(feature) == true
            toggle.isEnabled = state.canEdit && snapshot != null && feature in snapshot.supported
            toggle.alpha = if (toggle.isEnabled) 1f else .5f
        }
        distance.text = "${Feature.WideAngleDistance.title} · ${snapshot?.number(Feature.WideAngleDistance) ?: Feature.WideAngleDistance.defaultValue}"
        distanceButtons.forEach { it.isEnabled = state.canAdjustDistance() }
        snapshot?.let { boss.setSelection(OtherFeatureOptions.bosses.indexOfFirst { it.id == snapshot.number(Feature.BossModel) }.coerceAtLeast(0)) }
        boss.isEnabled = state.canEdit && snapshot != null && Feature.BossModel in snapshot.supported
        if (snapshot != null && state.current == null) {
            colorRef.element = OtherFeatureOptions.WardrobeColor(
                snapshot.number(Feature.WardrobeGridColor), snapshot.number(Feature.WardrobeGridQuality), snapshot.number(Feature.WardrobeGridOpacity),
            )
            colorRefresh.forEach { it() }
        }
        rendering = false
    }

    private fun distanceRow() = LinearLayout(service).apply {
        listOf(-50, 50).forEachIndexed { index, step ->
            val button = service.label(if (step < 0) "－" else "＋", 15f).apply {
                background = service.rounded(service.container, 10)
                setOnClickListener {
                    val current = state.confirmed?.number(Feature.WideAngleDistance) ?: return@setOnClickListener
                    request(mapOf(Feature.WideAngleDistance to (current + step).coerceIn(300, 2000)))
                }
            }
            distanceButtons += button
            if (index == 1) addView(distance, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button, LinearLayout.LayoutParams(service.dp(40), service.dp(36)))
        }
    }

    /** The wardrobe grid colour: quality backgrounds, opacity presets and slider; 应用 sends it through branch 11. */
    private fun colorPicker(): View {
        val wrapper = ContextThemeWrapper(service, com.google.android.material.R.style.Theme_MaterialComponents_Light)
        val valueView = service.label("", 12f)
        val labelView = service.label("", 13f)
        val slider = Slider(wrapper).apply {
            valueFrom = 0f
            valueTo = 100f
            stepSize = 1f
        }
        val otherRef = Ref.ObjectRef<Any?>().apply { element = SharedCallback(11, this@OtherFeaturesPanel) }
        val choices = ArrayList<Pair<Int?, View>>()
        val entries = ArrayList<Pair<OtherFeatureOptions.WardrobeQuality, Any?>>()
        OtherFeatureOptions.wardrobeQualities.forEachIndexed { index, quality ->
            entries += quality to QualityButtonFactory(
                colorRef, valueView, service, otherRef, labelView, slider, choices, entries, index, wrapper, if (quality.id < 100) 0 else 1,
            )
        }
        val refresh = {
            WardrobeOverlayService.refreshColorPicker(colorRef, valueView, service, otherRef, labelView, slider, choices, entries, -1)
        }
        colorRefresh += refresh
        slider.addOnChangeListener { _, value, fromUser ->
            if (fromUser) {
                colorRef.element = colorRef.element.copy(opacity = value.toInt())
                refresh()
            }
        }
        return LinearLayout(service).apply {
            orientation = LinearLayout.VERTICAL
            addView(labelView)
            val qualities = android.widget.GridLayout(service).apply { columnCount = 4 }
            entries.forEach { (quality, make) ->
                @Suppress("UNCHECKED_CAST")
                qualities.addView((make as (Any?) -> Any)(quality) as View)
            }
            addView(qualities)
            addView(valueView)
            addView(slider)
            addView(LinearLayout(service).apply {
                listOf(0, 25, 50, 75).forEach { offset ->
                    addView(WardrobeOverlayService.choiceButton(
                        wrapper, service, "${100 - offset}%",
                        OpacityPreset(colorRef, offset, valueView, service, otherRef, labelView, slider, choices, entries, -1),
                    ))
                }
                addView(WardrobeOverlayService.choiceButton(wrapper, service, "应用底色") {
                    @Suppress("UNCHECKED_CAST")
                    (otherRef.element as (Any?) -> Any?)(colorRef.element)
                    Unit
                })
            })
            refresh()
        }
    }
}
