/*
 * Builds the pistol popup entries on the IO dispatcher and hands them to the service for display,
 * but only if the popup request ticket is still current and the overlay has not been destroyed. If
 * reading the catalog fails, the ticket is finished and a status message is set, again only while
 * the ticket is current. A stale request drops both its result and its error without any effect.
 * Cancellation is rethrown unchanged.
 */
package com.github.kr328.clash.servers

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("FunctionName")
internal class LegendaryPistolsLoad(
    private val service: WardrobeOverlayService,
    private val ticket: PopupRequestGate.Ticket,
    private val itemSnapshot: List<WardrobeOverlayService.Item>,
) {
    suspend operator fun invoke() {
                try {
                    // The catalog is read on the IO dispatcher and builds the same list shape as
                    // LegendaryPistolEntries: id 0 first, with blank icons filled from the snapshot.
                    val entries = withContext(Dispatchers.IO) {
                        val defaultEntry = WardrobeOverlayService.PopupChoice(
                            id = 0,
                            name = "\u6062\u590d\u9ed8\u8ba4",
                            icon = null,
                        )
                        val modernPistols = service.legendaryPistolCatalog.choices.map { choice ->
                            WardrobeOverlayService.PopupChoice(
                                id = choice.id,
                                name = choice.name,
                                icon = choice.icon.ifBlank {
                                    itemSnapshot.firstOrNull { it.id == choice.id }?.icon.orEmpty()
                                },
                            )
                        }
                        listOf(defaultEntry) + modernPistols
                    }
                    // This is checked after the IO block returns, because a newer popup request or
                    // overlay teardown can happen while the catalog is read.
                    if (service.popupRequests.isCurrent(ticket) && !service.overlayDestroyed) {
                        service.showLegendaryPistolsContent(entries, ticket)
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // The ticket is finished here because the success path, which passes it to
                    // showLegendaryPistolsContent, was not reached.
                    if (service.popupRequests.isCurrent(ticket)) {
                        service.popupRequests.finish(ticket)
                        service.setStatus("\u4f20\u4e16\u624b\u67aa\u76ee\u5f55\u8bfb\u53d6\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
                    }
                }
            }
}
