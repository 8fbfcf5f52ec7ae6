/*
 * Runs one refresh of the cosmetic effect settings while holding a shared mutex. If an effect is
 * given, it first sends a change request for it; it then reads the status back and asks the
 * session to confirm it against what was accepted. Before each server round trip, it checks that
 * the coroutine is still active and that the caller and request are still current, and it drops
 * stale work silently. Any failure other than cancellation marks the session unavailable and shows
 * the error on the label. The controls are re-rendered at the end whenever the caller is still
 * current.
 */
package com.github.kr328.clash.servers

import android.widget.Button
import android.widget.TextView

import java.util.LinkedHashMap
import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

internal suspend fun WardrobeOverlayService.effectSettingsRefresh(
    current: () -> Boolean,
    session: CosmeticEffectSettings.Session,
    request: CosmeticEffectSettings.Session.Request,
    label: TextView,
    effect: CosmeticEffectChoice?,
    operation: String,
    enabled: Boolean?,
    decode: (JSONObject) -> CosmeticEffectSettings.Snapshot?,
    applying: Ref.BooleanRef,
    toggles: LinkedHashMap<String, android.widget.CompoundButton?>,
    refreshButton: Ref.ObjectRef<Button?>,
) {
    try {
        effectSettingsMutex.withLock {
            kotlin.coroutines.coroutineContext.ensureActive()
            if (!current() || !session.isCurrent(request)) {
                return@withLock
            }
            ServerRepository(this)
            val server = ServerRepository.DEFAULT
            // Without an effect nothing is written; only the status is read back.
            val accepted = if (effect == null) {
                null
            } else {
                val receipt = cosmeticClient.request(
                    server,
                    JSONObject().put("op", operation).put("effect", effect.key).put("enabled", enabled),
                )
                effectSettingsReceipt(decode, receipt)
            }
            // Checked again after the write, because the request may have been replaced while
            // waiting on the server.
            kotlin.coroutines.coroutineContext.ensureActive()
            if (!current() || !session.isCurrent(request)) {
                return@withLock
            }
            val status = cosmeticClient.request(server, JSONObject().put("op", "$operation-status"))
            val observed = effectSettingsReceipt(decode, status)
            if (current() && session.confirm(request, observed, accepted)) {
                label.text =
                    if (effect == null) "特效设置已读取 · 修改后自动保存"
                    else "特效设置已保存并核对"
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it is not reported as a settings failure.
        throw error
    } catch (error: Exception) {
        if (!current() || !session.isCurrent(request)) {
            return
        }
        session.busy = false
        session.available = false
        // The message is cut to 160 characters; if there is no message, the exception's class name
        // is shown.
        label.text = "特效设置未确认：${error.message?.take(160) ?: error.javaClass.simpleName}\n请保持 VPN 运行后刷新。"
    } finally {
        if (current()) {
            effectSettingsRender(applying, toggles, refreshButton, session)
        }
    }
}
