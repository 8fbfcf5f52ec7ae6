package com.github.kr328.clash.servers

import com.github.kr328.clash.common.util.LocalCatalogArtwork
import com.github.kr328.clash.common.util.LocalVehicleCatalog
import com.github.kr328.clash.common.util.ManagedRuleBundle
import java.io.BufferedReader
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun WardrobeOverlayService.loadWardrobe(releaseVersion: Ref.LongRef): List<WardrobeOverlayService.Item> {
    // A missing or unreadable rules file leaves rules null and the version 0.
    val rules = runCatching { JSONObject(filesDir.resolve("fwq/profile/active-rules.json").readText(Charsets.UTF_8)) }.getOrNull()
    releaseVersion.element = rules?.optLong("version") ?: 0L
    val base = ManagedRuleBundle.panel(this, "wardrobe.json", rules)
    val catalogArtwork = LocalCatalogArtwork(JSONObject(assets.open("wardrobe-artwork.json").bufferedReader().use(BufferedReader::readText)))
    val artworkIcons = catalogArtwork.icons
    val rawWeapons = base.optJSONArray("weapons")
    weapons = if (rawWeapons == null) emptyList() else (0 until rawWeapons.length()).map {
        val weapon = rawWeapons.getJSONArray(it)
        // Catalog artwork keyed by id takes precedence over the icon stored in the entry.
        WardrobeOverlayService.Weapon(
            weapon.getInt(0),
            weapon.getString(1),
            weapon.getInt(0).let { id -> weapon.getString(2).let { fallback -> artworkIcons[id] ?: fallback } }
        )
    }
    val vehicleCatalog = LocalVehicleCatalog(JSONObject(assets.open("vehicle-reference-models.json").bufferedReader().use(BufferedReader::readText)))
    // Unlike weapons, a missing items array throws here.
    val raw = base.getJSONArray("items")
    val clothingFamilies = LinkedHashMap<Int, MutableList<Int>>()
    val familyTwinForms = LinkedHashMap<Int, MutableList<Int>>()
    ManagedRuleBundle.panel(this, "clothing-abilities.json", rules).getJSONObject("profiles").let { profiles ->
        profiles.keys().forEach { key ->
            val profile = profiles.getJSONObject(key)
            val family = profile.optInt("family")
            // optInt gives 0 for a missing family, so such profiles join no family.
            if (family == 0) return@forEach
            clothingFamilies.getOrPut(family) { mutableListOf() } += key.toInt()
            profile.optJSONArray("twin_forms")?.let { forms ->
                repeat(forms.length()) { familyTwinForms.getOrPut(family) { mutableListOf() } += forms.getInt(it) }
            }
        }
    }
    // Every member of a family maps to the family's twin forms, but only when more than one form exists
    twinById = clothingFamilies.mapNotNull { (family, ids) ->
        val forms = familyTwinForms[family].orEmpty().distinct().filter { it in ids }.sorted()
        if (forms.size > 1) ids.map { it to forms } else null
    }.flatten().toMap()
    val equipmentGroups = ManagedRuleBundle.panel(this, "equipment-groups.json", rules)
    val childToAnchor = buildMap {
        equipmentGroups.keys().forEach { key ->
            val values = equipmentGroups.getJSONArray(key)
            // If a child id appears in several groups, the last group read wins.
            repeat(values.length()) { put(values.getInt(it).toString(), key) }
        }
    }
    // Child ids found in any equipment group are rewritten to their group's key, and duplicates
    // collapse. The rewritten set is persisted, so stored favorites only hold anchor ids
    // afterwards.
    favorites.map { childToAnchor[it] ?: it }.toSet().let { canonical ->
        favorites.clear()
        favorites += canonical
        prefs.edit().putStringSet("favorites", canonical).apply()
    }
    val anchors = ManagedRuleBundle.panel(this, "anchor-platforms.json", rules).getJSONArray("items")
    logos = (0 until anchors.length()).map {
        val item = anchors.getJSONArray(it)
        item.getInt(0) to item.getString(1)
    }
    val rawItems = (0 until raw.length()).map {
        val item = raw.getJSONArray(it)
        val subs = item.optJSONArray(5)
        WardrobeOverlayService.Item(item.getInt(0), item.getString(1), item.getString(2), item.getInt(3),
            item.getInt(0).let { id -> item.getString(4).let { fallback -> artworkIcons[id] ?: fallback } },
            if (subs == null) emptySet() else (0 until subs.length()).map(subs::getInt).toSet(), emptyList())
    }.map { item -> item.copy(twins = twinById[item.id].orEmpty()) }
    val itemsById = rawItems.associateBy { it.id }
    vehicleModelByItem = rawItems.mapNotNull { item -> vehicleCatalog.modelFor(item.id, item.category)?.let { item.id to it } }.toMap()
    val selectedModels = rawItems.mapNotNull { item -> vehicleCatalog.modelFor(item.id, item.category) }.toSet()
    val catalogModels = vehicleCatalog.models
    // With reference models, the whole catalog is shown. Otherwise only models some item maps to
    // are shown, plus the -1 and -2 catch-all models when an item uses them.
    vehicleModels = (if (vehicleCatalog.referenceModels) catalogModels else catalogModels.filter { it.id in selectedModels } + listOfNotNull(
        LocalVehicleCatalog.Model(-1, "其他载具", "", "unknown", emptySet()).takeIf { -1 in selectedModels },
        LocalVehicleCatalog.Model(-2, "载具配件", "", "parts", emptySet()).takeIf { -2 in selectedModels }
    )).map { model ->
        val icon = model.icon.ifBlank {
            // A blank model icon borrows the icon of the first listed item that exists in the item
            // list.
            model.items.asSequence().mapNotNull { itemsById[it]?.icon }.firstOrNull().orEmpty()
        }
        LocalVehicleCatalog.Model(model.id, model.name, icon, model.symbol, model.items)
    }
    // Keep clothing, a few other_cosmetics series, weapon and vehicle skins
    return rawItems.filter {
        // Series is id / 1000, so 602002123 falls in series 602002.
        it.category in setOf("coat", "pants", "shoes", "suit", "glasses", "mask", "head", "backpack_suit", "helmet_suit") ||
            (it.category == "other_cosmetics" && it.id / 1000 in setOf(602002, 602003, 602004, 602075)) ||
            it.category.startsWith("weapon_") || it.category.startsWith("vehicle_")
    }.map { item ->
        val group = equipmentGroups.optJSONArray(item.id.toString()) ?: return@map item
        // The group's third entry names the top-level item. Its icon replaces this item's icon
        // unless it is missing or empty.
        val topLevel = itemsById[group.getInt(2)]
        item.copy(name = item.name + " · 三级", icon = topLevel?.icon?.ifEmpty { null } ?: item.icon)
    }
}
