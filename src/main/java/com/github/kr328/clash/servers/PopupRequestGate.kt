/*
 * Nests a value type pairing a serial with a page.
 */
package com.github.kr328.clash.servers

class PopupRequestGate {
    /**
     * Equal only when serial and page both match.
     */
    data class Ticket(
        val serial: Long,
        val page: String
    )

    /** The popup request that owns the popup slot; a newer request makes older tickets stale. */
    var current: Ticket? = null
    private var serial = 0L

    fun open(page: String): Ticket = Ticket(++serial, page).also { current = it }

    fun isCurrent(ticket: Ticket) = current == ticket

    fun finish(ticket: Ticket) {
        if (current == ticket) current = null
    }
}
