/*
 * Loads a vehicle skin catalog in one of two accepted formats, checks each model and its item ids,
 * and builds an index from item id to model id. modelFor then uses that index together with the
 * format flag to classify an item. The constructor throws on any bad entry, so a built instance
 * always has unique positive model ids, and each item belongs to exactly one model.
 */
package com.github.kr328.clash.common.util

import org.json.JSONObject

class LocalVehicleCatalog(json: JSONObject) {
    data class Model(
        val id: Int,
        val name: String,
        val icon: String,
        val symbol: String,
        val items: Set<Int>,
    )

    val referenceModels: Boolean
    val models: List<Model>
    val byItem: Map<Int, Int>

    init {
        val schema = json.getInt("schema")
        val source = json.getString("source")
        // Schema 2 with "ReferenceVehicleBase" sets referenceModels. Schema 1 with
        // "Item.ItemSubType" is the only other accepted pairing; any other combination throws.
        referenceModels = schema == 2 && source == "ReferenceVehicleBase"
        require(referenceModels || schema == 1 && source == "Item.ItemSubType")
        val values = json.getJSONArray("models")
        val ids = mutableSetOf<Int>()
        val index = mutableMapOf<Int, Int>()
        models = (0 until values.length()).map { offset ->
            val value = values.getJSONObject(offset)
            val id = value.getInt("id")
            // ids.add returns false on a repeat, so a duplicate model id fails.
            require(id > 0 && ids.add(id))
            val name = value.getString("name").trim()
            val icon = value.getString("icon")
            val symbol = value.getString("symbol")
            require(
                name.isNotEmpty() &&
                    (
                        icon.isEmpty() ||
                            icon.startsWith("wardrobe-icons/") && !icon.contains("..")
                        )
            )
            require(symbol in SYMBOLS)
            val itemValues = value.getJSONArray("items")
            val items = (0 until itemValues.length()).map(itemValues::getInt)
            // Items must be positive, unique within the model and unclaimed by other models
            require(items.isNotEmpty() && items.all { it > 0 } && items.distinct().size == items.size)
            // index is shared by all models while they are built, which is what lets put catch an
            // item already claimed by an earlier model.
            items.forEach { item -> require(index.put(item, id) == null) }
            Model(
                id = id,
                name = name,
                icon = icon,
                symbol = symbol,
                items = items.toSet(),
            )
        }
        byItem = index
    }

    /**
     * In a schema 1 catalog, an unmapped vehicle_skin gives -1 and a vehicle_paint item gives -2.
     * In a reference catalog both give null, as does any type that does not start with vehicle_.
     */
    fun modelFor(itemId: Int, itemType: String): Int? = when {
        itemType != "vehicle_skin" -> if (itemType.startsWith("vehicle_") && !referenceModels) -2 else null
        else -> byItem[itemId] ?: if (referenceModels) null else -1
    }

    companion object {
        /**
         * Every model's symbol is checked against this set at load time, so a symbol outside it
         * makes the constructor throw.
         */
        @JvmField
        val SYMBOLS = setOf(
            "car", "suv", "truck", "bus", "buggy", "motorcycle", "bicycle", "boat",
            "plane", "helicopter", "tank", "board", "horse", "deer", "train",
            "forklift", "excavator", "drone", "unknown", "parts",
        )
    }
}
