/*
 * Nests a value type pairing a serial with a key.
 */
package com.github.kr328.clash.servers

class PopupIconBinding {
    /**
     * Equal only when serial and key both match.
     */
    data class Ticket(
        val serial: Long,
        val key: String
    )
}
