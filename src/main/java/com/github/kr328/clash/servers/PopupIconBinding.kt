/*
 * Nests a value type pairing a serial with a key.
 */
package com.github.kr328.clash.servers

class PopupIconBinding {
    var generation = 0L
    var current: Ticket? = null

    /**
     * Equal only when serial and key both match.
     */
    data class Ticket(
        val serial: Long,
        val key: String
    )
}
