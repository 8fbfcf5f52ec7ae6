/*
 * Builds the pistol popup list: a default entry with id 0 comes first, then one entry per catalog
 * choice in catalog order, with any blank catalog icon taken from the snapshot item that has the
 * same id.
 */
package com.github.kr328.clash.servers

@Suppress("FunctionName")
private class LegendaryPistolEntries(
    private val service: WardrobeOverlayService,
    private val itemSnapshot: List<WardrobeOverlayService.Item>,
) {
    operator fun invoke(): List<WardrobeOverlayService.PopupChoice> {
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
                        // If no item matches, the icon becomes empty rather than null; only the
                        // default entry has a null icon.
                        itemSnapshot.firstOrNull { it.id == choice.id }?.icon.orEmpty()
                    },
                )
            }
            return listOf(defaultEntry) + modernPistols
        }
}
