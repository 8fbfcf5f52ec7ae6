package com.github.kr328.clash.servers

/** The drawing layer's data source, by the int values that OverlayRuntimeGate keeps. */
enum class OverlayDataSource(@JvmField val value: Int, @JvmField val wire: String) {
    Off(OverlayRuntimeGate.SOURCE_OFF, "off"),
    Engine(2, "engine"),
    Lua(OverlayRuntimeGate.SOURCE_LUA, "lua");

    companion object {
        @JvmStatic
        fun of(value: Int): OverlayDataSource = entries.firstOrNull { it.value == value } ?: Off
    }
}
