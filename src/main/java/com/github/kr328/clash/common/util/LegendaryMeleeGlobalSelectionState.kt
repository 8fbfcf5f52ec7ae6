package com.github.kr328.clash.common.util

/**
 * The melee picker's remembered global choice (0 = default) and the ticket of the picker that
 * may still change it; opening a new picker makes older tickets stale.
 */
class LegendaryMeleeGlobalSelectionState(val catalog: LocalLegendaryMeleeCatalog) {
    class Ticket internal constructor(val serial: Long)

    var choice = 0
    private var current: Ticket? = null
    private var serial = 0L

    fun open(): Ticket = Ticket(++serial).also { current = it }

    fun close() {
        current = null
    }

    fun isCurrent(ticket: Ticket) = current === ticket
}
