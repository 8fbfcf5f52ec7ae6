package com.github.kr328.clash.servers

import android.widget.LinearLayout
import android.widget.Switch
import com.github.kr328.clash.isCurrentClose
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The Lua weapon switches, sent through the service's Lua runtime (`lua-weapon-features` writes,
 * `lua-weapon-status` reads). Turning the main switch off closes them all and checks the close
 * with LuaWeaponClosePolicy.run; any newer request supersedes an older one.
 */
class LuaWeaponFeaturesPanel(private val service: WardrobeOverlayService) : LinearLayout(service) {
    var sequence = 0L
        private set
    var closeSequence = 0L
        private set
    private val titles = linkedMapOf("editionEnabled" to "Lua 武器功能", "noRecoil" to "无后座", "antiShake" to "防抖", "noSpread" to "无扩散")
    private val switches = LinkedHashMap<String, Switch>()
    private val status = service.note("")
    private var active = false
    private var rendering = false

    init {
        orientation = VERTICAL
        addView(status)
        titles.forEach { (key, title) ->
            val toggle = Switch(service).apply {
                text = title
                isEnabled = false
                setOnCheckedChangeListener { _, checked ->
                    if (rendering) return@setOnCheckedChangeListener
                    if (key == "editionEnabled" && !checked) close() else send(JSONObject().put(key, checked))
                }
            }
            switches[key] = toggle
            addView(toggle)
        }
    }

    fun setActive(active: Boolean) {
        if (this.active == active) return
        this.active = active
        sequence++
        if (active) send(JSONObject())
    }

    /** An empty request only reads the switches. */
    private fun send(values: JSONObject) {
        val requested = ++sequence
        status.text = "Lua 武器功能核对中…"
        service.scope.launch {
            val receipt = probe(if (values.length() == 0) JSONObject().put("op", "lua-weapon-status") else values.put("op", "lua-weapon-features"))
            if (requested != sequence) return@launch
            render(receipt)
            status.text = if (receipt.ok) "Lua 武器功能已确认" else "Lua 武器功能未确认：${receipt.code}"
        }
    }

    private fun close() {
        val requested = ++sequence
        closeSequence = requested
        status.text = "正在关闭 Lua 武器功能…"
        service.scope.launch {
            var last = LuaWeaponClosePolicy.Receipt("lua-runtime-unavailable")
            val result = LuaWeaponClosePolicy.run(
                isCurrent = { isCurrentClose(requested) },
                probe = { attempt ->
                    probe(
                        if (attempt == 1) JSONObject().put("op", "lua-weapon-features").put("editionEnabled", false)
                            .put("noRecoil", false).put("antiShake", false).put("noSpread", false)
                        else JSONObject().put("op", "lua-weapon-status"),
                    ).also { last = it }
                },
                pause = { delay(300) },
            )
            if (result == LuaWeaponClosePolicy.Result.Superseded) return@launch
            render(last)
            status.text = if (result == LuaWeaponClosePolicy.Result.Confirmed) "Lua 武器功能已全部关闭" else "关闭未确认，请刷新核对"
        }
    }

    private suspend fun probe(request: JSONObject): LuaWeaponClosePolicy.Receipt = try {
        val reply = service.luaRuntime.request(ServerRepository.DEFAULT, request)
        LuaWeaponClosePolicy.Receipt(
            reply.optBoolean("ok"), reply.optString("code"),
            reply.opt("editionEnabled") as? Boolean, reply.opt("noRecoil") as? Boolean,
            reply.opt("antiShake") as? Boolean, reply.opt("noSpread") as? Boolean,
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        LuaWeaponClosePolicy.Receipt("lua-runtime-unavailable")
    }

    private fun render(receipt: LuaWeaponClosePolicy.Receipt) {
        rendering = true
        val values = mapOf("editionEnabled" to receipt.editionEnabled, "noRecoil" to receipt.noRecoil, "antiShake" to receipt.antiShake, "noSpread" to receipt.noSpread)
        switches.forEach { (key, toggle) ->
            toggle.isChecked = values[key] == true
            toggle.isEnabled = receipt.ok && values[key] != null && (key == "editionEnabled" || receipt.editionEnabled == true)
        }
        rendering = false
    }
}
