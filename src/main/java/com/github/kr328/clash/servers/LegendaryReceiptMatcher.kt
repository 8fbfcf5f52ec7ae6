package com.github.kr328.clash.servers

import org.json.JSONObject

internal class LegendaryReceiptMatcher(
    private val service: WardrobeOverlayService,
    private val expectedRevision: Int?,
    private val classId: Int,
) : (JSONObject) -> Boolean {
    override fun invoke(receipt: JSONObject): Boolean {
        // Class 0 checks the melee global receipt, and any other class uses the pistol catalog. A
        // non-null result counts as a match.
        return when (classId) {
            0 -> service.legendaryMeleeCatalog.globalReceipt(receipt, expectedRevision) != null
            else -> service.legendaryPistolCatalog.receipt(receipt, expectedRevision) != null
        }
    }
}
