/*
 * Sends one legendary melee request under the service's melee mutex and applies the reply to the
 * shared selection state, the status label and the rows. A null choice sends a status query; any
 * other choice sends a global selection request with a fresh random id. The ticket gates every
 * effect: work stops before the send if it is stale, and the label, retry flag and rows change
 * only while it is still current. The Ref holders let the caller read the retry and row-enabled
 * flags afterwards.
 */
package com.github.kr328.clash.servers

import android.view.View
import android.widget.TextView
import com.github.kr328.clash.common.util.LegendaryMeleeGlobalSelectionState
import kotlin.jvm.internal.Ref
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

@Suppress("FunctionName")
internal class LegendaryMeleeSubmit(
    private val service: WardrobeOverlayService,
    private val ticket: LegendaryMeleeGlobalSelectionState.Ticket,
    private val retryAvailable: Ref.BooleanRef,
    private val stateLabel: TextView,
    private val rowsEnabled: Ref.BooleanRef,
    private val choice: Int?,
    private val rows: Ref.ObjectRef<List<View>>,
) {
    /**
     * Suspends until legendaryMeleeMutex is free, so this call never overlaps another holder of
     * that mutex.
     */
    suspend operator fun invoke() {
                try {
                    service.legendaryMeleeMutex.withLock {
                        // The ticket is checked inside the lock because a newer one may replace it
                        // while waiting; the early return skips the send, but the finally block
                        // still runs.
                        if (!service.legendaryMeleeState.isCurrent(ticket)) return@withLock
                        val command = if (choice == null) {
                            JSONObject().put("op", "legendary-melee-status")
                        } else {
                            // Each call draws a new UUID, so every attempt carries a distinct
                            // request id.
                            service.legendaryMeleeCatalog.globalRequest(choice, UUID.randomUUID().toString())
                        }
                        ServerRepository(service)
                        val server = ServerRepository.DEFAULT
                        // The policy is given a first send and a retry that re-ensures the runtime
                        // with legendary_melee before sending the release-mouse payload. It also
                        // gets a reply matcher, the ticket check, a label progress writer and the
                        // coroutine delay.
                        val reply = LuaWeaponClosePolicy.request(
                            send = { service.luaRuntime.request(server, command) },
                            retrySend = {
                                service.ensureLuaRuntime(server, required = listOf("legendary_melee"))
                                service.luaRuntime.request(server, service.legendaryMeleeCatalog.releaseMousePayload())
                            },
                            accept = LegendaryReceiptMatcher(service, choice, 0),
                            isCurrent = { service.legendaryMeleeState.isCurrent(ticket) },
                            notify = LegendaryConnectProgressText(stateLabel, 0),
                            delay = { delayMs -> delay(delayMs) },
                        )
                        if (service.legendaryMeleeState.isCurrent(ticket)) {
                            val state = service.legendaryMeleeState
                            // A reply that still asks for a global selection resets the remembered choice.
                            val applied = if (!state.isCurrent(ticket)) {
                                false
                            } else if (state.catalog.requiresGlobalSelection(reply)) {
                                state.choice = 0
                                false
                            } else {
                                val receipt = state.catalog.globalReceipt(reply, choice)
                                if (receipt != null) {
                                    state.choice = receipt.choice
                                    true
                                } else {
                                    false
                                }
                            }
                            retryAvailable.element = !applied
                            stateLabel.text = service.meleeReceiptMessage(reply, choice)
                            service.refreshLegendaryMeleeContentRows(rows)
                        }
                    }
                } catch (error: CancellationException) {
                    // Rethrown so that coroutine cancellation propagates instead of being reported
                    // as a connection failure.
                    throw error
                } catch (error: Exception) {
                    if (service.legendaryMeleeState.isCurrent(ticket)) {
                        retryAvailable.element = true
                        stateLabel.text = "\u8fde\u63a5\u6682\u672a\u6062\u590d\uff0c\u70b9\u51fb\u6b64\u5904\u91cd\u8bd5\uff1b\u539f\u9009\u62e9\u4fdd\u7559"
                    }
                } finally {
                    // Runs on success, failure and the early return, so a current ticket's rows
                    // are always re-enabled and redrawn.
                    if (service.legendaryMeleeState.isCurrent(ticket)) {
                        rowsEnabled.element = true
                        service.refreshLegendaryMeleeContentRows(rows)
                    }
                }
            }
}
