package com.github.kr328.clash.design.ui

/** Window insets in layout-direction terms, in pixels. */
data class Insets(
    @JvmField val start: Int,
    @JvmField val top: Int,
    @JvmField val end: Int,
    @JvmField val bottom: Int,
)
