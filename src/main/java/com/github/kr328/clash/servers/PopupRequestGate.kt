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
}
