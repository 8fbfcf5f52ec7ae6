package com.github.kr328.clash.core.fwq

/** The packet side of the native engine (libfwq.so), by the handle of LocalPacketEngine. */
object NativePackets {
    /** The engine's failure, or null while it runs. */
    external fun error(handle: Long): String?

    external fun notifyPhysicalNetworkLost(handle: Long)
}
