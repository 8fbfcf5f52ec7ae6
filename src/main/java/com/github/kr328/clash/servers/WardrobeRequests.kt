package com.github.kr328.clash.servers

import com.github.kr328.clash.servers.WardrobeOverlayService.Item
import com.github.kr328.clash.servers.WardrobeOverlayService.PopupChoice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun WardrobeOverlayService.requestCosmeticResult(
    server: ManagedServer,
    request: JSONObject,
) = cosmeticClient.request(server, request)

private suspend fun WardrobeOverlayService.requestLegendaryMeleeStatus(
    server: ManagedServer,
) = cosmeticClient.request(server, JSONObject().put("op", "legendary-melee-status"))

internal suspend fun WardrobeOverlayService.loadLegendaryMelee(
    ticket: PopupRequestGate.Ticket,
    itemSnapshot: List<Item>,
) {
    // runCatching also catches cancellation; the failure handler rethrows it and any non-Exception
    // error.
    runCatching {
        val choices = withContext(Dispatchers.IO) {
            legendaryMeleeCatalog.choices.map { choice ->
                val icon = itemSnapshot.firstOrNull {
                    // The first snapshot item matching the choice id or any source id supplies the
                    // icon; no match gives null.
                    it.id == choice.id || choice.sourceItemIds.contains(it.id)
                }?.icon
                PopupChoice(choice.id, choice.name, icon)
            }.let { listOf(PopupChoice(0, "恢复默认", null)) + it }
        }
        // A newer popup request or a destroyed overlay makes this result stale, so it is dropped.
        if (
            popupRequests.current == ticket &&
            !overlayDestroyed
        ) {
            showLegendaryMeleeContent(choices, ticket)
        }
    }.onFailure { error ->
        if (error is CancellationException || error !is Exception) throw error
        if (popupRequests.current == ticket) {
            // Release the popup slot only if this request still owns it
            if (popupRequests.current == ticket) {
                popupRequests.current = null
            }
            setStatus("传世近战目录读取失败，请重试")
        }
    }
}
